/*
 * Lazily creates one instance that reads string settings from the application's private
 * "ifly_setting" preferences, with a missing key reading as empty.
 */
package com.iflytek.util.setting;

import android.content.Context;

import com.iflytek.lab.IflyApplication;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class IflySetting {

    private static IflySetting mInstance;

    public static synchronized IflySetting getInstance() {
        if (mInstance == null) {
            mInstance = new IflySetting();
        }
        return mInstance;
    }

    public String getString(String key) {
        return IflyApplication.getApp().getSharedPreferences("ifly_setting", Context.MODE_PRIVATE).getString(key, "");
    }
}
