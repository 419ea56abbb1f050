/*
 * Reads app and network state: the application's package name, and whether the active network from
 * ConnectivityManager is connected at all or connected over Wi-Fi. Both network checks go through
 * activeNetwork. A missing ConnectivityManager and a null active network both count as not
 * connected.
 */
package com.iflytek.util.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.lab.IflyApplication;

public class IflyHelper {

    public static String getPackageName() {
        return IflyApplication.getApp().getPackageName();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnectNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
