/*
 * Serves a book's download features from one object. Catalog downloads, chapter downloads,
 * listener setup, stop requests and status queries go to the shared CatalogDownloader and
 * ChapterDownloader instances built from the same Context. Offline questions are answered directly
 * from local files. getCatalogList reads the cached catalog object and flags each chapter whose
 * number appears among the file names in the book's chapter directory. getDownloadChapterList
 * returns only those numbers, in ascending order, and getOfflineChapter decrypts one cached
 * chapter file with AESUtil.
 */
package com.iflytek.business.content.download;

import android.content.Context;

import com.iflytek.util.common.AESUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookDownloadManager
{
	@SuppressWarnings("unused")
	private static final String TAG = "BookDownloadManager";
    /**
     * The first group captures the decimal chapter number in a file name, e.g.
     * "chapter_12.html.eg" gives 12.
     */
    private static final String P_NAME_BOOK_CHAPTER = "chapter_(\\d+).html.eg";
	private static BookDownloadManager mInstance = null;
	private Context mContext = null;
	
	/**
	 * Creates the instance on first use; the context passed on that first call is kept, and
	 * contexts passed later are ignored.
	 */
	public static BookDownloadManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new BookDownloadManager(context);
        }

        return mInstance;
    }
	
	public BookDownloadManager(Context context)
    {
        mContext = context;
    }
	
	public int downloadCatalogList(String contentId, int startPageIndex, ICatalogDownloadListener listener)
	{
	    return CatalogDownloader.getInstance(mContext).downloadCatalogList(contentId, startPageIndex, listener);
	}
	
	public int downloadPurchasedChapters(String contentId, int startIndex, int endIndex, IChapterDownloadListener listener)
	{
	    return ChapterDownloader.getInstance(mContext).downloadPurchasedChapters(contentId, startIndex, endIndex, listener);
	}
	
	public int downloadPurchasedChapters(String contentId, int startIndex, IChapterDownloadListener listener)
    {
        return ChapterDownloader.getInstance(mContext).downloadPurchasedChapters(contentId, startIndex, listener);
    }
	
	/**
	 * Returns null when contentId is null, no catalog file exists, or reading it throws (the
	 * exception is only logged). Otherwise it returns one ChapterInfo per catalog entry, in
	 * catalog order. When the chapter directory is missing or empty the set is null, setDownload
	 * is never called, and every entry keeps ChapterInfo's default flag.
	 */
	public List<ChapterInfo> getCatalogList(String contentId)
	{
		if (contentId != null)
		{
			if (isCatalogCached(contentId))
			{
				List<ChapterInfo> returnList = null ;
				Set<Integer> set = getDownloadChapterIndex(contentId);
				DownloadCatalogInfo downloadInfo = null;
				try
                {
                    downloadInfo = (DownloadCatalogInfo) BookDownloadHelper.readObjFromFile(String.format(BookDownloadConstants.PATH_BOOK_CATALOG, contentId));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
				if (downloadInfo != null)
                {
                    List<DownloadChapterInfo> list = downloadInfo.getLists();
                    returnList = new ArrayList<ChapterInfo>();
                    for (DownloadChapterInfo info : list)
                    {
                        ChapterInfo chapterInfo = new ChapterInfo();
                        chapterInfo.setIndex(info.getChapterIndex());
                        chapterInfo.setName(info.getChapterName());
                        if (set != null)
                        {
                            // The int chapter index is autoboxed so it can be looked up in the
                            // Integer set.
                            chapterInfo.setDownload(set.contains(info.getChapterIndex()));
                        }
                        returnList.add(chapterInfo);
                    }

                    return returnList;
                }
			}
		}

		return null;
	}
	
	/**
	 * Returns null for a null contentId or a missing or empty directory; otherwise index-only
	 * entries sorted ascending. A file whose name does not match the pattern is listed with index
	 * -1.
	 */
	public List<ChapterInfo> getDownloadChapterList(String contentId)
    {
        if (contentId != null)
        {
            File path = new File(String.format(BookDownloadConstants.DIR_BOOK_CHAPTER, contentId));
            File[] files = path.listFiles();
            if (files != null && files.length > 0)
            {
                List<ChapterInfo> returnList = new ArrayList<ChapterInfo>();
                int[] indexList = getIndexs(files);
                for (int index : indexList)
                {
                    ChapterInfo chapterInfo = new ChapterInfo();
                    chapterInfo.setIndex(index);
                    returnList.add(chapterInfo);
                }

                return returnList;
            }
        }

        return null;
    }
	
	/**
	 * Returns null rather than an empty set when there are no files, which getCatalogList takes as
	 * leaving flags unset. Equal indexes collapse, so two non-matching files both giving -1 become
	 * one entry.
	 */
	private Set<Integer> getDownloadChapterIndex(String contentId)
	{
		File path = new File(String.format(BookDownloadConstants.DIR_BOOK_CHAPTER, contentId));
		File[] files = path.listFiles();
		Set<Integer> set = null;
		if (files != null && files.length > 0)
	    {
	        int[] indexList = getIndexs(files);
			// Copied to Integer[] because Arrays.asList on an int[] would give a one-element
			// List<int[]> instead of a list of numbers.
			Integer[] arr = new Integer[indexList.length];
			for(int i = 0; i < indexList.length; i++)
			{
			    arr[i] = indexList[i];
			}
			set = new HashSet<Integer>(Arrays.asList(arr));
		}
		
		return set;
	}
	
	/**
	 * find() matches anywhere in the name, so text around the match is allowed; -1 means no match.
	 */
	private int getIndex(String name)
	{
		Pattern pat = Pattern.compile(P_NAME_BOOK_CHAPTER);
        Matcher match = pat.matcher(name);
        if(match.find())
        {
            return Integer.parseInt(match.group(1));
        }
        else
        {
            return -1;
        }
	}
	
	/**
	 * Maps each file to its chapter number, then sorts the array in place by pairwise exchange,
	 * e.g. [3,1,2] becomes [1,3,2] then [1,2,3].
	 */
	private int[] getIndexs(File[] files)
    {
        int[] indexList = new int[files.length];
        int index = 0;
        for (File f : files)
        {
            String name = f.getName();
            indexList[index] = getIndex(name);
            index++;
        }
        for (int i = 0; i < indexList.length - 1; ++i)
        {
            for (int j = i + 1; j < indexList.length; ++j)
            {
                if (indexList[i] > indexList[j])
                {
                    int tmp = indexList[i];
                    indexList[i] = indexList[j];
                    indexList[j] = tmp;
                }
            }
        }
        return indexList;
    }
	
	/**
	 * Returns null when contentId is null, the file is absent, or reading throws. If reading
	 * succeeds but decryption throws, a ChapterInfo with no data is returned.
	 */
	public ChapterInfo getOfflineChapter(String contentId, int index)
	{
		ChapterInfo chapterInfo = null;
		if (contentId != null)
		{
			if (isChapterCached(contentId, index))
			{
			    try
                {
                    // Index 0 is read as chapter 1, the file isChapterCached checks.
                    String encryptString = BookDownloadHelper.readDataFromFile(String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, contentId, index == 0 ? 1 : index));
                    chapterInfo = new ChapterInfo();
                    // Uses the same key string that ChapterDownloader.procChaptersDownloadData
                    // encrypts with, so the two must stay equal.
                    String decryptString = AESUtil.decrypt("AES_KEY_PLACEHOLDER", encryptString);
                    chapterInfo.setData(decryptString);
                    // Keeps the caller's index, even when 0 was read from chapter 1's file.
                    chapterInfo.setIndex(index);
                    chapterInfo.setDownload(true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
		}
		
		return chapterInfo;
	}
	
	public List<ChapterInfo> getPurchaseChapterList(String contentId)
	{
		return null;
	}

	public boolean isCatalogCached(String contentId)
	{
		if (contentId != null)
		{
			String path = String.format(BookDownloadConstants.PATH_BOOK_CATALOG, contentId);
			return new File(path).exists();
		}

		return false;
	}
	
	/**
	 * Index 0 is treated as chapter 1; every other value, negatives included, goes into the path
	 * unchanged.
	 */
	public boolean isChapterCached(String contentId, int index)
	{
		if (contentId != null)
		{
			if (index == 0)
			{
				index = 1;
			}
			return new File(String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, contentId, index)).exists();
		}
		
		return false;
	}
	
	/**
	 * Reports only the chapter downloader's flag; catalog downloads are not counted.
	 */
	public boolean isDownloading()
	{
	    return ChapterDownloader.getInstance(mContext).isDownloading();
	}
	
	public void setCatalogDownloadListener(ICatalogDownloadListener listener)
	{
	    CatalogDownloader.getInstance(mContext).setCatalogDownloadListener(listener);
	}
	
	public void setChapterDownloadListener(IChapterDownloadListener listener)
	{
	    ChapterDownloader.getInstance(mContext).setChapterDownloadListener(listener);
	}
	
	/**
	 * Affects only the chapter downloader: it sets the stop flag, and the running chain halts at
	 * its next step.
	 */
	public void stopDownload()
	{
	    ChapterDownloader.getInstance(mContext).stopDownload();
	}
}
