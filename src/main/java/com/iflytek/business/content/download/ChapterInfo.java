/*
 * Plain holder for one chapter's index, name, text and downloaded flag, with a getter and a setter
 * for each field.
 */
package com.iflytek.business.content.download;

public class ChapterInfo {

    private int index;
    private String name;
    /**
     * The chapter text. GuGuBookReadActivity treats null as not available offline and fetches the
     * chapter instead.
     */
    private String data;
    private boolean download;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}
