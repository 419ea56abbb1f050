/*
 * Sends one signed POST per download call, carrying the book id, start chapter index and count.
 * The reply is parsed as a single Chapter and drives the IDownloadChapterView. The callback maps
 * onStart to showDownloadingView, the result to the success or error view, and onFinish to
 * hideDownloadingView.
 */
package com.iflytek.ggread.mvp.presenter;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.parser.chapter.ChapterContentParser;
import com.iflytek.ggread.mvp.view.IDownloadChapterView;
import com.iflytek.ggread.net.RequestManager;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;

/**
 * Downloads a chapter with its content through a signed POST.
 */
public class DownloadChapterPresenter {

	IDownloadChapterView view;

	public DownloadChapterPresenter(IDownloadChapterView view) {
		this.view = view;
	}

	public void download(String bookId, int chapterIndex, int count) {
		RequestManager.newInstance().post().url(VersionInfo.getServerAddress() + "chapterContent")
				.signature(true)
				.addParams("contentid", bookId)
				.addParams("chapterindex", String.valueOf(chapterIndex))
				.addParams("count", String.valueOf(count))
				.parser(ChapterContentParser.class)
				.enqueue(new ActionCallback<Chapter>() {

					@Override
					public void onStart() {
						super.onStart();
						view.showDownloadingView();
					}

					@Override
					public void onResponse(Chapter chapter) {
						view.showDownloadSuccessView(chapter);
					}

					@Override
					public void onFailure(IflyException e) {
						view.showDownloadErrorView();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						view.hideDownloadingView();
					}
				});
	}
}
