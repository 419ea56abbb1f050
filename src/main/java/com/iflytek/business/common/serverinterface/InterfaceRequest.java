package com.iflytek.business.common.serverinterface;

import com.iflytek.business.common.serverinterface.ServerInterface.ServerInterfaceDelegate;

/**
 * The interfaces that go through ServerInterface, each with its id (the errid of the answer).
 * The two flags that callers pass (show progress, use a cache) are not used: every request is
 * sent plainly and silently.
 */
public class InterfaceRequest {

    private static final int ID_DOWNLOAD_CATALOG = 65541;
    public static final int ID_DOWNLOAD_CHAPTER_INFO = 65542;

    public static void downloadCatalog(ServerInterface serverInterface, ServerInterfaceDelegate delegate, String query,
            boolean showProgress, boolean useCache) {
        serverInterface.request(ID_DOWNLOAD_CATALOG, "catalog", query, delegate);
    }

    public static void downloadChapterInfo(ServerInterface serverInterface, ServerInterfaceDelegate delegate, String query,
            boolean showProgress, boolean useCache) {
        serverInterface.request(ID_DOWNLOAD_CHAPTER_INFO, "downloadChapterInfo", query, delegate);
    }
}
