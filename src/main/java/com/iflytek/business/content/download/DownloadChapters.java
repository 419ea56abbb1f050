package com.iflytek.business.content.download;

import java.util.List;

/**
 * A chapter-info page: the chapters of the range that may be downloaded.
 */
public class DownloadChapters {

    private List<DownloadChapterInfo> lists;
    private int totalSize;
    private String downloadUrl;

    public List<DownloadChapterInfo> getLists() {
        return lists;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
