package com.iflytek.business.content.download;

import java.io.Serializable;

/**
 * One chapter of a chapter-info page, or of a saved catalog (index and name only).
 */
public class DownloadChapterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int chapterIndex;
    private String chapterName;
    private String sign;
    private String chapterUrl;
    private String timeStamp;

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getSign() {
        return sign;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
