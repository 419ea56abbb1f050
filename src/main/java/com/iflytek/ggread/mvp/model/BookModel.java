/*
 * Loads a book's GuGu catalog page by page from the server and asks BookDownloadManager whether a
 * chapter is cached locally, keyed by its book id and index.
 */
package com.iflytek.ggread.mvp.model;

import android.content.Context;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.business.content.download.BookDownloadManager;
import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.parser.gugu.GuGuCatalogParser;
import com.iflytek.ggread.net.RequestManager;
import com.iflytek.lab.callback.ActionCallback;

public class BookModel {

	/**
	 * The book's GuGu catalog.
	 */
	public void loadBookCatalog(Context context, String bookId, int pageIndex, ActionCallback<Catalog> callback) {
		// The caller's callback goes straight to enqueue, so its own start, finish and failure
		// handling apply unchanged. pageIndex is sent as a decimal string.
		RequestManager.newInstance().get().url(VersionInfo.getServerAddress() + "catalog")
				.addParams("contentid", bookId)
				.addParams("pageindex", String.valueOf(pageIndex))
				.parser(GuGuCatalogParser.class)
				.enqueue(callback);
	}

	public boolean isChapterCached(Chapter chapter) {
		return BookDownloadManager.getInstance(GuGuApp.getContext()).isChapterCached(chapter.getBookId(), chapter.getChapterIndex());
	}
}
