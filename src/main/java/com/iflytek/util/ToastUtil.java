/*
 * Shows short toasts on the application context, either from a string resource id or from plain
 * text.
 */
package com.iflytek.util;

import android.widget.Toast;

import com.iflytek.lab.IflyApplication;

public class ToastUtil {

    public static void showToast(int resId) {
        showToast(IflyApplication.getApp().getString(resId));
    }

    public static void showToast(String text) {
        Toast.makeText(IflyApplication.getApp(), text, Toast.LENGTH_SHORT).show();
    }
}
