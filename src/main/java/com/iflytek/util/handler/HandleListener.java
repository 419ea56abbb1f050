/*
 * Receives messages, and states which thread mode it wants; UI_THREAD is the only mode.
 */
package com.iflytek.util.handler;

import android.os.Message;

public interface HandleListener {

    enum Mode {
        UI_THREAD
    }

    Mode getMode();

    void handleMessage(Message msg);
}
