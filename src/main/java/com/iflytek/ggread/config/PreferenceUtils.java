/*
 * Lazily created singleton that stores and reads long values in the app's private
 * "gugu_preference" SharedPreferences file.
 */
package com.iflytek.ggread.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

public class PreferenceUtils {

    /**
     * What getLong returns for a key never stored.
     */
    public static final long NOT_STORED = -1000L;

    private static PreferenceUtils mInstance;

    public static synchronized PreferenceUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PreferenceUtils();
        }
        return mInstance;
    }

    /**
     * Looked up on every call rather than cached in a field.
     */
    private SharedPreferences preferences() {
        return IflyApplication.getApp().getSharedPreferences("gugu_preference", Context.MODE_PRIVATE);
    }

    public long getLong(String key) {
        return preferences().getLong(key, NOT_STORED);
    }

    public void putLong(String key, long value) {
        // apply saves to disk in the background; getLong sees the new value at once.
        preferences().edit().putLong(key, value).apply();
    }
}
