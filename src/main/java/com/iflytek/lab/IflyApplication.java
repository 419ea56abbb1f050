package com.iflytek.lab;

import android.app.Application;

/**
 * The framework's application: keeps the running instance so that helpers without a context can
 * reach strings, preferences and system services.
 */
public class IflyApplication extends Application {

    private static IflyApplication mApp;

    public static IflyApplication getApp() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
    }
}
