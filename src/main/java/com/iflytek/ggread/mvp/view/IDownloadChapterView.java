/*
 * Receives DownloadChapterPresenter's calls: the two loading methods from the request's start and
 * finish, and either success or error for the result.
 */
package com.iflytek.ggread.mvp.view;

import com.iflytek.ggread.mvp.bean.Chapter;

public interface IDownloadChapterView {

	public void showDownloadingView();

	/**
	 * The chapter comes with its content.
	 */
	public void showDownloadSuccessView(Chapter chapter);

	public void showDownloadErrorView();

	public void hideDownloadingView();
}
