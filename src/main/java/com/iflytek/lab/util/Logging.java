/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.iflytek.lab.util;

import android.util.Log;

public class Logging {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
