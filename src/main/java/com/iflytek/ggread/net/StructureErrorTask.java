/*
 * Posted by RequestManager when a response arrives but can't be used: a missing response, a
 * redirect, a body that isn't a JSON object, or one that converts to null or fails to parse. It
 * reports a -2000 error through onFailure, then rotates the shared server address to the next
 * configured domain name. The domain index wraps with the modulo, in the same way as for host
 * errors.
 */
package com.iflytek.ggread.net;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.txtydq.novel.R;

class StructureErrorTask implements Runnable {

    final ActionCallback callback;
    final RequestManager manager;

    StructureErrorTask(RequestManager manager,  ActionCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        IflyException exception = new IflyException("-2000", IflyApplication.getApp().getString(R.string.response_structure_err));
        Logging.d("RequestManager", exception.toString());
        callback.onFailure(exception);
        try {
            // //////////////////////////////////自动切换域名//////////////////////////////////
            int doMainIndex = IflytekConfigs.doMainIndex++;
            VersionInfo.setSeverAddress(IflytekConfigs.doMainName[doMainIndex % IflytekConfigs.doMainName.length], GuGuApp.getContext());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
