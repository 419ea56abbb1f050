package com.iflytek.ggread.config;

import com.iflytek.util.setting.IflySetting;

public class IflytekConfigs {

    /**
     * The interface addresses to rotate through when the current one fails. The app starts on the
     * first, so the next switch takes the second.
     */
    public static String[] doMainName = {"http://api.reader.example/interface/", "http://api2.reader.example/interface/"};

    public static int doMainIndex = 1;

    /**
     * Index 1 true: batch download is switched off.
     */
    public static boolean[] downloadSwitch = new boolean[2];

    public static final String BATCH_CONTENT = "批量下载请使用完整版客户端，是否前往下载？";

    public static final String CANCLE_TEXT = "以后再说";

    /**
     * The guide to the client that can batch download; empty unless configured.
     */
    public static String getGuideDownloadLink() {
        return IflySetting.getInstance().getString("guide_download_link");
    }
}
