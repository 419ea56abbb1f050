/*
 * Holds the base address that ServerInterface prefixes to every request URL. It starts at the
 * first doMainName entry and can be replaced at runtime. It also builds a package/version agent
 * string.
 */
package com.iflytek.business.common.serverinterface;

import android.content.Context;
import android.content.pm.PackageManager;

import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.lab.IflyApplication;

public class VersionInfo {

    /**
     * The interface address that the requests are built on.
     */
    private static String serverAddress = IflytekConfigs.doMainName[0];

    public static void setSeverAddress(String address, Context context) {
        serverAddress = address;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    /**
     * The app and its version, e.g. "com.txtydq.novel/1.0".
     */
    public static String getPluginClientAgent() {
        Context app = IflyApplication.getApp();
        try {
            // If the package's info can't be found, the result is the package name alone, with no
            // slash.
            return app.getPackageName() + "/" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return app.getPackageName();
        }
    }
}
