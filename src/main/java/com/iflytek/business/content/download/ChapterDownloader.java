/*
 * Downloads a book's purchased chapters one at a time, as a chain of callbacks on one shared
 * instance. downloadPurchasedChapters sends a paged chapter-info request through ServerInterface,
 * and interfaceNotify passes the reply to procChaptersDownloadInfo, which parses it and starts
 * downloadDataStart. downloadDataStart moves currentSize from 1 to totalSize: it skips chapters
 * whose file already exists, fetches the next info page every pageSize positions, and otherwise
 * sends an OkHttp request whose reply reaches procChaptersDownloadData. That method checks the
 * body's MD5, stores it AES-encrypted, reports progress and calls downloadDataStart again. All
 * progress is kept in instance fields, so starting a new run replaces the old one; listener codes
 * are 1001 cancel, 1002 network, 1003 data, 1004 stop and "1000" success.
 */
package com.iflytek.business.content.download;

import android.content.Context;
import android.util.Log;

import com.iflytek.business.common.serverinterface.InterfaceRequest;
import com.iflytek.business.common.serverinterface.ServerInterface;
import com.iflytek.business.common.serverinterface.ServerInterface.ServerInterfaceDelegate;
import com.iflytek.ggread.net.NetworkDelegate;
import com.iflytek.lab.util.Logging;
import com.iflytek.util.common.AESUtil;
import com.iflytek.util.common.MD5Util;
import com.iflytek.util.handler.Dispatch;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

public class ChapterDownloader implements ServerInterfaceDelegate
{
	private static final String TAG = "ChapterDownloader";
    private static ChapterDownloader mInstance = null;
    /**
     * Connect and read timeout, in seconds, for each chapter request.
     */
    private static final int TIME_OUT = 30;
    private int totalSize;                  // 章节信息文件总的章节数
    /**
     * A 1-based position across the whole run rather than a chapter number; getInfo maps it onto
     * the current page.
     */
    private int currentSize;                // 当前下载章节数
    private int startIndex;                 // 下载起始章节
    private int endIndex;                   // 下载终止章节
    private String contentId;               // 图书id
    private DownloadChapters chapters;      // 下载章节信息
    /**
     * The server's chapter number, used in the file path; it can differ from currentSize.
     */
    private int chapterIndex;               // 下载章节的index
    private int pageIndex;                  // 下载页码
    private int pageSize;                   // 页大小
    /**
     * Set false when a page arrives, so the page-boundary check in downloadDataStart does not
     * fetch the same page again.
     */
    private boolean pageFlag;               // 分页标志
    private boolean downloadFlag;           // 下载标志
    private boolean stopFlag;               // 暂停标志
    IChapterDownloadListener mListener;     // 下载监听器
	private DownloadChapterInfo currentDownloadChapterInfo;     // 当前下载的章节
	private ServerInterface mInterface;
	
	public ChapterDownloader(Context context)
    {
        mInterface = new ServerInterface(context, this);
    }

    public static ChapterDownloader getInstance(Context context)
	{
        if (mInstance == null)
	    {
            mInstance = new ChapterDownloader(context);
	    }

		return mInstance;
	}
	
	/**
	 * currentSize starts at 1 because positions are 1-based. It also clears mListener and stopFlag
	 * but leaves contentId, startIndex and endIndex, so callers set those fields and the listener
	 * around it.
	 */
	private void init()
	{
		mListener = null;
		chapters = null;
		totalSize = 0;
		currentSize = 1;
        pageIndex = 1;
        pageSize = 50;
        pageFlag = false;
        stopFlag = false;
        downloadFlag = false;
	}

	/**
	 * Unlike the success and error handlers, this calls onStart directly on the calling thread.
	 */
	final void downloadStart()
	{
	    if (mListener != null)
        {
            mListener.onStart();
        }
		downloadFlag = true;
	}
	
	/**
	 * The error callback is posted to the UI thread with no delay, while downloadFlag is cleared
	 * at once.
	 */
	private void downloadNetworkError()
	{
	    if (mListener != null)
        {
	        Dispatch.getInstance().postDelayedByUIThread(new Runnable()
            {

                public void run()
                {
                    mListener.onError(1002);
                }
            }, 0);
        }
		downloadFlag = false;
	}

    private void downloadDataError()
    {
        if (mListener != null)
        {
            Dispatch.getInstance().postDelayedByUIThread(new Runnable()
            {

                public void run()
                {
                    mListener.onError(1003);
                }
            }, 0);
        }
        downloadFlag = false;
    }
	
	/**
	 * Copies the listener into a local so the posted 1001 still reaches the old listener after
	 * init clears it and a new one is installed.
	 */
	private void downloadCancel()
    {
        final IChapterDownloadListener listener = mListener;
        if (listener != null)
        {
            Dispatch.getInstance().postDelayedByUIThread(new Runnable()
            {

                public void run()
                {
                    listener.onError(1001);
                }
            }, 0);
        }
        downloadFlag = false;
    }
	
	/**
	 * Calls onError directly on the current thread, which can be the OkHttp callback thread.
	 */
	private void downloadStop()
    {
        if (mListener != null)
        {
            mListener.onError(1004);
        }
        downloadFlag = false;
    }

	private void downloadSuccess()
	{
		if (mListener != null)
		{
		    Dispatch.getInstance().postDelayedByUIThread(new Runnable()
            {

                public void run()
                {
                    mListener.onSuccess("1000");
                }
            }, 0);
        }
		downloadFlag = false;
	}
	
	/**
	 * Unlike BookDownloadManager.isChapterCached, this does not map index 0 to 1.
	 */
	private boolean isChapterCached(String contentId, int index)
	{
	    if (contentId != null)
	    {
	        return new File(String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, contentId, index)).exists();
	    }
	    
	    return false;
	}

	/**
	 * Returns -1 with no change when contentId or listener is null, and 0 once the info request is
	 * sent. The order matters: downloadCancel must notify the previous listener before init clears
	 * it, and the fields must be set before downloadChapterInfoStart builds the query from them.
	 */
	int downloadPurchasedChapters(String contentId, int startIndex, int endIndex, IChapterDownloadListener listener)
	{
	    int status = -1;
		
	    if (contentId == null || listener == null)
	    {
	        return status;
	    }

	    downloadCancel();
	    this.contentId = contentId;
	    this.startIndex = startIndex;
	    this.endIndex = endIndex;
	    init();
		mListener = listener;
		downloadStart();
		
		downloadChapterInfoStart();
		
		status = 0;
		return status;
	}
	
	int downloadPurchasedChapters(String contentId, int startIndex, IChapterDownloadListener listener)
	{
		// An endIndex of 0 means no upper bound, and the query then omits endchapterindex.
		return downloadPurchasedChapters(contentId, startIndex, 0, listener);
	}

	private void downloadChapterInfoStart()
	{
	    // For example, contentId "b1" with startIndex 5 on the first page gives
	    // "contentid=b1&startchapterindex=5&pageindex=1&pagesize=50", followed by
	    // "&endchapterindex=20" when endIndex is 20.
	    String addr = String.format("contentid=%s&startchapterindex=%d&pageindex=%d&pagesize=%d", contentId, startIndex, pageIndex, pageSize);
	    if (endIndex != 0)
		{
	        addr += "&endchapterindex=" + endIndex;
		}
	    // The reply comes back through interfaceNotify with errid ID_DOWNLOAD_CHAPTER_INFO.
	    InterfaceRequest.downloadChapterInfo(mInterface, this, addr, false, false);
	}

    /**
     * When getInfo finds no entry, chapterIndex keeps its previous value.
     */
    private void setChapterIndex()
    {
        currentDownloadChapterInfo = getInfo();
        if (currentDownloadChapterInfo != null)
        {
            chapterIndex = currentDownloadChapterInfo.getChapterIndex();
        }
    }
	
	/**
	 * Requires chapters to be non-null. With pageSize 50, currentSize 1 maps to slot 0, 50 to 49,
	 * 51 to 0 and 100 to 49; it returns null when the page list is shorter.
	 */
	private DownloadChapterInfo getInfo()
	{
		List<DownloadChapterInfo> list = chapters.getLists();
		int arrayIndex = currentSize % pageSize == 0 ? pageSize - 1 : currentSize % pageSize - 1;
		if (list != null && list.size() > arrayIndex)
		{
			return list.get(arrayIndex);
		}
		
		return null;
	}
	
	/**
	 * Returns null when there is no info entry, which downloadData reports as data error 1003.
	 */
	private Map<String, String> setRequestHeader(DownloadChapterInfo info)
    {
        if (info != null)
        {
            Map<String, String> header = new HashMap<String, String>();
            header.put("sign", info.getSign());
            header.put("chapterurl", info.getChapterUrl());
            header.put("timestamp", info.getTimeStamp());
            return header;
        }
        return null;
    }
	
	private void downloadDataStart()
	{
	    // A stop takes effect only while chapters remain; once the last position is reached the
	    // run finishes normally.
	    if (stopFlag && currentSize < totalSize)
		{
	        downloadStop();
	        return;
		}
	    
	    // 防止请求空页面
	    if (currentSize == 1 && totalSize == 0)
        {
            downloadSuccess();
            return;
        }
		
		// Each pass handles one position. The loop continues only after a cached chapter is
		// skipped, and otherwise breaks once asynchronous work has started.
		while(true)
		{
		    setChapterIndex();
		    
            // 每50个章节下载一次章节信息
		    if (pageFlag && currentSize != 1 && currentSize % pageSize == 1)
	        {
	            // Reached at positions 51, 101 and so on. With totalSize 120 and pageSize 50 there
	            // are ceil(2.4) = 3 pages, so pages 2 and 3 are requested. The new page's reply
	            // resets pageFlag, so re-entering at the same position passes this check.
	            pageIndex++;
	            if (pageIndex <= ((int)Math.ceil((double)totalSize / pageSize)))
	            {
	                // The previous page is dropped until procChaptersDownloadInfo parses the new
	                // one.
	                chapters = null;
	                downloadChapterInfoStart();
	            }
	            
	            break;
	        }
	        else
		    {
		        // Set after the first pass, so the boundary check applies from the following
		        // positions on.
		        pageFlag = true;
		    }
		    
		    // 下载成功
	        if (currentSize > totalSize)
	        {
	            downloadSuccess();
	            break;
	        }
			
	        // 已下载，跳过
		    if (isChapterCached(contentId, chapterIndex))
        	{
		        // Reports the cached chapter as progress exactly as a download would be reported.
		        mListener.onProgress(totalSize, currentSize, chapterIndex, 0);
        		if (currentSize == totalSize)
        		{
        			downloadSuccess();
        			break;
        		}
        		currentSize++;
        		continue;
        	}
		    
	        // 章节下载
		    downloadData();

	        // Stops here and waits for the asynchronous reply to continue the chain.
	        break;
		}
	}

    /**
     * Returns without action when the file already exists or no page is loaded.
     */
    private void downloadData()
    {
        if (isChapterCached(contentId, chapterIndex))
        {
            return;
        }

        if (chapters != null)
        {
            Map<String, String> map = setRequestHeader(currentDownloadChapterInfo);
            if (map != null)
            {
                downloadChapterContent(chapters.getDownloadUrl(), map);
            }
            else
            {
                downloadDataError();
            }
        }

    }

    /**
     * Headers come from the chapter info entry; only the URL and header names are logged, not the
     * values. A new client is built for each request and retries on connection failure.
     */
    private void downloadChapterContent(final String url, Map<String, String> requestMap)
    {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        for (String name : requestMap.keySet())
        {
            builder.addHeader(name, requestMap.get(name));
        }
        Request request = builder.build();

        Headers header = request.headers();
        Logging.d(TAG, "[URL] " + url);
        for (int i = 0; i < header.size(); i++)
        {
            String name = header.name(i);
            Logging.d(TAG, "[REQUEST Header] " + name);
        }

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.setRetryOnConnectionFailure(true);
        client.setReadTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onResponse(Response response)
            {
                try
                {
                    // The body is read before the status is checked, so it is consumed in every
                    // case.
                    final String content = response.body().string();
                    Logging.d(TAG, "[REQUEST SUCCESS] URL:" + url);
                    final String md5 = response.header("md5");
                    // On success the result is handled on OkHttp's callback thread, while the
                    // failure and exception paths post it to the UI thread.
                    if (response.isSuccessful())
                    {
                        if (null != md5)
                        {
                            procChaptersDownloadData(content, md5);
                        }
                        else
                        {
                            // Without an md5 header, empty text is passed, so the chapter counts
                            // as done but no file is written.
                            procChaptersDownloadData("", md5);
                        }
                    }
                    else
                    {
                        Dispatch.getInstance().postDelayedByUIThread(
                                new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        procChaptersDownloadData("", "");
                                    }
                                }, 0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Dispatch.getInstance().postDelayedByUIThread(
                            new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    procChaptersDownloadData("", "");
                                }
                            }, 0);
                }

            }

            @Override
            public void onFailure(Request request, IOException e)
            {
                // 接口请求错误跳转下一章
                e.printStackTrace();
                // Runs directly on the callback thread, with nothing written for this chapter.
                procChaptersDownloadData("", "");
                // Posted after the chain has already advanced, so while the run goes on it calls
                // onStart for the next chapter; a run that has ended stays ended.
                Dispatch.getInstance().postDelayedByUIThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (downloadFlag)
                        {
                            downloadStart();
                        }
                    }
                }, 0);
                Logging.d(TAG, "[REQUEST ERROR]   URL:" + url);
            }
        });
    }
	
	/**
	 * Only operationid 0 is handled on COMPLETE, and errid identifies the request. txt stays null
	 * when the data is empty or UTF-8 decoding throws.
	 */
	@Override
	public void interfaceNotify(ServerInterface serverInterface,
            NetworkDelegate.NetworkState state, int operationid, int errid, byte[] data, int len,
            String url, Header[] headers)
    {
        switch (state)
        {
            case COMPLETE:
                String txt = null;
                if (operationid == 0)
                {
                    if (data != null && len > 0)
                    {
                        try
                        {
                            txt = new String(data, "UTF-8");
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    switch (errid)
                    {
                        case InterfaceRequest.ID_DOWNLOAD_CHAPTER_INFO:
                            if(null != txt)
                            {
                                procChaptersDownloadInfo(txt);
                            }
                            else
                            {
                                downloadNetworkError();
                            }
                            break;
                        case 65543:  // 下载章节
                            // A ServerInterface chapter reply needs both a body and an md5 header;
                            // if either is missing, the result is network error 1002.
                            if(null != txt)
                            {
                                String md5 = BookDownloadHelper.getHeaderValue(headers, "md5");
                                if (null != md5)
                                {
                                    procChaptersDownloadData(txt, md5);
                                }
                                else
                                {
                                    downloadNetworkError();
                                }
                            }
                            else
                            {
                                downloadNetworkError();
                            }
                            break;
                        default:
                            break;
                    }

                }
                break;
            case ERROR:
                downloadNetworkError();
                break;
            case CANCELED:
                // A cancelled request is reported as 1001.
                downloadCancel();
                break;
            default:
                break;
        }
    }
    
    /**
     * If parsing throws, chapters stays null because init or the page refetch cleared it, so only
     * the 1003 error follows.
     */
    private void procChaptersDownloadInfo(String txt)
    {
        // 解析章节json
        try
        {
            chapters = BookDownloadHelper.parseJsonChapters(txt);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            downloadDataError();
        }
        if (chapters != null)
        {
            // Each page carries the total chapter count for the whole run.
            totalSize = chapters.getTotalSize();
            // Cleared so the boundary check does not fire again for the position that requested
            // this page.
            pageFlag = false;
            downloadDataStart();
        }
    }
    
    /**
     * Reached from the OkHttp callback and from interfaceNotify. A file is written only when the
     * text is non-empty and its MD5 equals the header; otherwise the chapter is skipped, but
     * progress is still reported and the chain advances. Save errors are logged and ignored. With
     * totalSize 3, position 3 ends in downloadSuccess and earlier positions move on.
     */
    final void procChaptersDownloadData(String txt, String md5)
    {
        // Recomputes chapterIndex from currentSize so the file name matches the chapter just
        // fetched.
        setChapterIndex();
        // MD5校验,写入文件
        try
        {
            if (!"".equals(txt) && MD5Util.getMD5(txt).equals(md5))
            {
                // Must use the same key that BookDownloadManager.getOfflineChapter decrypts with.
                String encryptString = AESUtil.encrypt("AES_KEY_PLACEHOLDER", txt);
                BookDownloadHelper.writeDataToFile(String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, contentId, chapterIndex), encryptString);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Requires a non-null mListener and is called on whichever thread delivered the reply.
        mListener.onProgress(totalSize, currentSize, chapterIndex, 0);
        if (currentSize == totalSize)
        {
            downloadSuccess();
        }
        else
        {
            currentSize++;
            downloadDataStart();
        }
    }
    
    boolean isDownloading()
	{
		// Returns true from downloadStart until success, error, cancel or stop.
		return downloadFlag;
	}
	
	/**
	 * 监听器设置
	 * 
	 * @param listener
	 */
	void setChapterDownloadListener(IChapterDownloadListener listener)
	{
		// Posted success and error callbacks read mListener when they run, so they reach whichever
		// listener is set at that moment.
		mListener = listener;
	}
	
	/**
	 * 暂停下载
	 */
	void stopDownload()
	{
	    // The request already in flight is not cancelled. The next downloadDataStart sees the flag
	    // and reports 1004 if chapters remain, and only init clears it.
	    stopFlag = true;
	    downloadFlag = false;
	}
	
}
