/*
 * Fetches a book's catalog and saves it to disk. downloadCatalogList records the contentId and
 * listener, calls onStart and sends the catalog request through its own ServerInterface.
 * interfaceNotify later checks the answer's status, maps it to DownloadCatalogInfo with Gson and
 * serializes that to the catalog path built from the stored contentId. The two fields hold only
 * the most recent call, and the answer is matched to them.
 */
package com.iflytek.business.content.download;

import android.content.Context;

import com.google.gson.Gson;
import com.iflytek.business.common.serverinterface.InterfaceRequest;
import com.iflytek.business.common.serverinterface.ServerInterface;
import com.iflytek.business.common.serverinterface.ServerInterface.ServerInterfaceDelegate;
import com.iflytek.ggread.net.NetworkDelegate;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;

/**
 * Fetches a book's whole catalog and saves it where BookDownloadManager.getCatalogList reads it.
 * The listener hears onStart, then onSuccess(path) or onError with ChapterDownloader's codes
 * (1001 cancel, 1002 network, 1003 data), on the main thread.
 */
public class CatalogDownloader implements ServerInterfaceDelegate
{
    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * not used.
     */
    private static CatalogDownloader mInstance = null;
    private final ServerInterface mInterface;
    private ICatalogDownloadListener mListener;
    private String contentId;

    public CatalogDownloader(Context context)
    {
        // This object is the fallback delegate; downloadCatalogList also passes it explicitly.
        mInterface = new ServerInterface(context, this);
    }

    public static CatalogDownloader getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new CatalogDownloader(context);
        }

        return mInstance;
    }

    /**
     * Returns -1 when contentId or listener is null, else 0 once the request is sent.
     */
    int downloadCatalogList(String contentId, int startPageIndex, ICatalogDownloadListener listener)
    {
        // On this path nothing is sent and no callback is made.
        if (contentId == null || listener == null)
        {
            return -1;
        }
        // Stored before sending because the answer carries no content id; interfaceNotify builds
        // the save path from this field.
        this.contentId = contentId;
        mListener = listener;
        // onStart fires synchronously, before the request is even queued.
        mListener.onStart();
        // For example, contentId "42" and page 1 give "contentid=42&pageindex=1".
        InterfaceRequest.downloadCatalog(mInterface, this, "contentid=" + contentId + "&pageindex=" + startPageIndex, false, false);
        return 0;
    }

    /**
     * Replacing the listener redirects an answer still pending; null makes interfaceNotify drop
     * it.
     */
    void setCatalogDownloadListener(ICatalogDownloadListener listener)
    {
        mListener = listener;
    }

    /**
     * ServerInterface delivers on the main thread, so the listener hears from here directly.
     */
    @Override
    public void interfaceNotify(ServerInterface serverInterface, NetworkDelegate.NetworkState state, int operationid, int errid,
            byte[] data, int len, String url, Header[] headers)
    {
        // With no listener, the answer is discarded and nothing is written.
        if (mListener == null)
        {
            return;
        }
        switch (state)
        {
            case COMPLETE:
                // For example, contentId "42" gives <filesDir>/books/42/catalog.eg.
                String path = String.format(BookDownloadConstants.PATH_BOOK_CATALOG, contentId);
                try
                {
                    // Only len bytes are decoded as UTF-8. A status other than 1000 throws here
                    // and ends as error 1003.
                    String json = BookDownloadHelper.checkStatus(new String(data, 0, len, StandardCharsets.UTF_8));
                    // Saved with Java serialization, not as JSON, so readers must use
                    // readObjFromFile.
                    BookDownloadHelper.writeObjToFile(path, new Gson().fromJson(json, DownloadCatalogInfo.class));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure in decoding, the status check, parsing or writing ends as 1003,
                    // and onSuccess is skipped.
                    mListener.onError(1003);
                    return;
                }
                mListener.onSuccess(path);
                break;
            case ERROR:
                mListener.onError(1002);
                break;
            case CANCELED:
                mListener.onError(1001);
                break;
            // Any other state is ignored, and the listener hears nothing.
            default:
                break;
        }
    }
}
