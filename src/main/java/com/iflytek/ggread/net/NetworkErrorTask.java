/*
 * Posted by RequestManager through Dispatch when a request fails with an IOException. If the host
 * can't be resolved or reached, it first rotates the shared server address to the next configured
 * domain name. It then maps the error through the manager's getException and calls onFailure
 * followed by onFinish.
 */
package com.iflytek.ggread.net;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

class NetworkErrorTask implements Runnable {

    final IOException error;
    final RequestManager manager;
    final ActionCallback callback;

    NetworkErrorTask(RequestManager manager, ActionCallback callback, IOException error) {
        this.manager = manager;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            // Only these two errors switch domains. The shared index grows on each switch and the
            // modulo wraps it, so with three names the indices 0, 1, 2, 3 pick entries 0, 1, 2, 0.
            if (error instanceof UnknownHostException || error instanceof NoRouteToHostException) {
                // //////////////////////////////////自动切换域名//////////////////////////////////
                int doMainIndex = IflytekConfigs.doMainIndex++;
                VersionInfo.setSeverAddress(IflytekConfigs.doMainName[doMainIndex % IflytekConfigs.doMainName.length], GuGuApp.getContext());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // NoRouteToHostException is a SocketException and gets -1001, while UnknownHostException
        // falls through to -9999.
        IflyException exception = manager.getException(error);

        Logging.d("RequestManager", exception.toString());
        callback.onFailure(exception);
        callback.onFinish();
    }
}
