/*
 * Sends one asynchronous OkHttp GET for each interface request and hands the outcome to a delegate
 * through Dispatch. request builds the URL from VersionInfo's current server address. Both OkHttp
 * callbacks end in report, which posts a Runnable that calls the delegate. A delegate passed to
 * request takes precedence over the one given to the constructor.
 */
package com.iflytek.business.common.serverinterface;

import android.content.Context;

import com.iflytek.ggread.net.NetworkDelegate;
import com.iflytek.lab.util.Logging;
import com.iflytek.util.handler.Dispatch;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Sends the interface requests of InterfaceRequest and reports each answer to its delegate on the
 * main thread.
 */
public class ServerInterface {

    private static final String TAG = "ServerInterface";
    /**
     * Seconds, applied to both the connect timeout and the read timeout of each request's client.
     */
    private static final int TIME_OUT = 30;

    /**
     * errid carries the interface id, so one delegate can tell its answers apart; headers is null
     * on every ERROR report.
     */
    public interface ServerInterfaceDelegate {
        void interfaceNotify(ServerInterface serverInterface, NetworkDelegate.NetworkState state, int operationid, int errid,
                byte[] data, int len, String url, Header[] headers);
    }

    /**
     * Fallback delegate, used when request is called with a null delegate.
     */
    private final ServerInterfaceDelegate mDelegate;

    public ServerInterface(Context context, ServerInterfaceDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * GET of the server address + name + "?" + query. COMPLETE carries operation 0, the interface
     * id as errid, the body and its headers; a failed request or an HTTP error status is ERROR.
     */
    void request(final int interfaceId, String name, String query, ServerInterfaceDelegate delegate) {
        final ServerInterfaceDelegate target = delegate != null ? delegate : mDelegate;
        // The query is appended as given, without encoding: "catalog" with
        // "contentid=42&pageindex=1" becomes the address + "catalog?contentid=42&pageindex=1".
        final String url = VersionInfo.getServerAddress() + name + "?" + query;
        Logging.d(TAG, "[GET] " + url);
        // A new client is built for every call, so the timeouts set here apply only to this
        // request.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.setReadTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                report(target, NetworkDelegate.NetworkState.ERROR, interfaceId, null, url, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read before the status check, so an HTTP error status still passes
                // its body along with ERROR.
                byte[] body = response.body().bytes();
                if (!response.isSuccessful()) {
                    report(target, NetworkDelegate.NetworkState.ERROR, interfaceId, body, url, null);
                    return;
                }
                Headers headers = response.headers();
                // Converted to Apache Header objects because the delegate interface takes
                // org.apache.http.Header. The order and any repeated names are kept.
                Header[] array = new Header[headers.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = new BasicHeader(headers.name(i), headers.value(i));
                }
                report(target, NetworkDelegate.NetworkState.COMPLETE, interfaceId, body, url, array);
            }
        });
    }

    private void report(final ServerInterfaceDelegate target, final NetworkDelegate.NetworkState state, final int interfaceId,
            final byte[] data, final String url, final Header[] headers) {
        // The delegate is called from the posted Runnable, not from OkHttp's callback thread.
        Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
            @Override
            public void run() {
                // len is derived from data, so a network failure, which has no body, reports 0.
                // Every report, COMPLETE or ERROR, passes operation 0.
                target.interfaceNotify(ServerInterface.this, state, 0, interfaceId, data, data == null ? 0 : data.length, url, headers);
            }
        }, 0);
    }
}
