package com.iflytek.util.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Hands work from any thread to the main looper.
 */
public class Dispatch {

    private static Dispatch mInstance;

    public static synchronized Dispatch getInstance() {
        if (mInstance == null) {
            mInstance = new Dispatch();
        }
        return mInstance;
    }

    public void postDelayedByUIThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * Delivers msg to the listener's handleMessage on the main looper; tag is the token of the post.
     */
    public void sendMessageDelayedUiThread(final Message msg, long delayMillis, String tag, final HandleListener listener) {
        new Handler(Looper.getMainLooper()).postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.handleMessage(msg);
            }
        }, tag, SystemClock.uptimeMillis() + delayMillis);
    }
}
