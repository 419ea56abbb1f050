/*
 * Sends GET requests for a book's audio chapters, chapter counts and MiGu catalog to paths under
 * the server address, each carrying the book id as "contentid". Each request's callback extends
 * ModelCallback, which passes start and finish straight to the caller's BookAudioChapterCallBack
 * and turns failure into onResponse(null). Each subclass then forwards the parsed result to one
 * callback method. A list or catalog failure therefore reaches the caller as null, while a count
 * failure sends no count at all.
 */
package com.iflytek.ggread.mvp.model;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.parser.audio.BookAudioChapterParser;
import com.iflytek.ggread.mvp.parser.audio.CatalogCountParser;
import com.iflytek.ggread.mvp.parser.migu.MiGuCatalogParser;
import com.iflytek.ggread.net.RequestManager;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;

import java.util.List;

/**
 * Audio chapters, counts and the MiGu catalog of a book. A failed list request hands its callback
 * null.
 */
public class AudioCatalogModel {

	private static final String TAG = "AudioCatalogModel";

	/**
	 * A caller implements this interface once. Each request uses onStart, onFinish and only one of
	 * the other four methods.
	 */
	public interface BookAudioChapterCallBack {

		void onStart();

		void onFinish();

		void onBookAudioChapter(List<BookAudioChapter> bac);

		void OnChapterCatalog(List<Chapter> catalog);

		void onAudioChapterCount(int count);

		void onChapterCount(int count);
	}

	/**
	 * Forwards start and finish; a failure is logged and hands onResponse null.
	 */
	private abstract static class ModelCallback<T> extends ActionCallback<T> {

		final BookAudioChapterCallBack callBack;

		ModelCallback(BookAudioChapterCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		public void onStart() {
			callBack.onStart();
		}

		@Override
		public void onFinish() {
			callBack.onFinish();
		}

		@Override
		public void onFailure(IflyException exception) {
			Logging.d(TAG, exception.toString());
			// Routing failure through onResponse lets each request's own null handling decide what
			// the caller sees.
			onResponse(null);
		}
	}

	private RequestManager request(String name, String contentId) {
		// The shared part of every request: GET, the named path appended to the server address,
		// and the book id.
		return RequestManager.newInstance().get().url(VersionInfo.getServerAddress() + name).addParams("contentid", contentId);
	}

	public void getAudioByBookId(String contentId, BookAudioChapterCallBack callBack) {
		request("audioChapters", contentId).parser(BookAudioChapterParser.class)
				.enqueue(new ModelCallback<List<BookAudioChapter>>(callBack) {
					@Override
					public void onResponse(List<BookAudioChapter> list) {
						callBack.onBookAudioChapter(list);
					}
				});
	}

	/**
	 * Hands on both counts: audio chapters, then text chapters.
	 */
	public void getBookCatalogCounts(String contentId, BookAudioChapterCallBack callBack) {
		request("catalogCounts", contentId).parser(CatalogCountParser.class)
				.enqueue(new ModelCallback<int[]>(callBack) {
					@Override
					public void onResponse(int[] counts) {
						// A failed request arrives here as null, and then neither count callback
						// runs. Index 0 is the audio count and 1 the text count, in
						// CatalogCountParser's order.
						if (counts != null) {
							callBack.onAudioChapterCount(counts[0]);
							callBack.onChapterCount(counts[1]);
						}
					}
				});
	}

	public void getChapteCatalogByBookId(String contentId, BookAudioChapterCallBack callBack) {
		enqueueMiGuCatalog(request("miguCatalog", contentId), callBack);
	}

	/**
	 * The MiGu catalog from chapterIndex on.
	 */
	public void getChapteCatalogByBookIdAndIndex(String contentId, String chapterIndex, BookAudioChapterCallBack callBack) {
		// The same request as the full catalog plus one parameter, the start index passed as a
		// string.
		enqueueMiGuCatalog(request("miguCatalog", contentId).addParams("chapterindex", chapterIndex), callBack);
	}

	private void enqueueMiGuCatalog(RequestManager request, BookAudioChapterCallBack callBack) {
		request.parser(MiGuCatalogParser.class).enqueue(new ModelCallback<Catalog>(callBack) {
			@Override
			public void onResponse(Catalog catalog) {
				// A null catalog, as after a failure, reaches the caller as a null list.
				callBack.OnChapterCatalog(catalog == null ? null : catalog.getChapters());
			}
		});
	}
}
