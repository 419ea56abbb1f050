/*
 * Process-wide mutable state kept as public static fields that other code assigns and reads
 * directly, with no locking. networkType starts at NETWORK_TYPE_NONE. The other fields stay null
 * or 0 until assigned.
 */
package com.iflytek.business.common.serverinterface;

/**
 * The user's and the device's state that every request reports in its headers.
 */
public class SystemInfo {

    public enum NetworkType {
        NETWORK_TYPE_NONE, NETWORK_TYPE_CMWAP, NETWORK_TYPE_CMNET, NETWORK_TYPE_WIFI
    }

    public static class ReadingConfigs {
        public int nd;
    }

    public static class PhoneInfo {
        public String buildManufacturer;
        public String buildModel;
        public String buildVersionRelease;
        public String buildVersionSDK;
    }

    public static String pluginChannelID;
    public static String pluginToken;
    public static String currentCid;
    public static String schemeId;
    public static String pluginUserType;
    public static String userAccount;
    public static String pluginUserlID;
    public static String imei;
    public static String imsi;
    public static String pluginPackageID;

    /**
     * 1: the user is signed in.
     */
    public static int loginType;
    public static int pluginSupportFeeType;

    /**
     * Null until assigned, like phoneInfo.
     */
    public static ReadingConfigs readingConfigs;
    public static PhoneInfo phoneInfo;
    public static NetworkType networkType = NetworkType.NETWORK_TYPE_NONE;

    public static boolean isLogin() {
        // Any other value, including the default 0, counts as signed out.
        return loginType == 1;
    }
}
