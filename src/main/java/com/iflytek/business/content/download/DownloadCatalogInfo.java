/*
 * Holds the list that Gson fills from the answer's "lists" array.
 */
package com.iflytek.business.content.download;

import java.io.Serializable;
import java.util.List;

/**
 * A book's catalog as CatalogDownloader saves it.
 */
public class DownloadCatalogInfo implements Serializable {

    /**
     * Fixed so that saved catalogs stay readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private List<DownloadChapterInfo> lists;

    public List<DownloadChapterInfo> getLists() {
        return lists;
    }
}
