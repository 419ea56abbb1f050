/*
 * Posted by RequestManager when the server answers with a non-2xx HTTP status. It builds an
 * IflyException whose code is the status number as text and whose message is the response_err
 * string formatted with that number, logs it, and reports it through onFailure.
 */
package com.iflytek.ggread.net;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.squareup.okhttp.Response;
import com.txtydq.novel.R;

class ResponseErrorTask implements Runnable {

    final Response response;
    final ActionCallback callback;

    ResponseErrorTask(ActionCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        IflyException exception = new IflyException(String.valueOf(response.code()), IflyApplication.getApp().getString(R.string.response_err, response.code()));
        Logging.d("RequestManager", exception.toString());
        callback.onFailure(exception);
    }
}
