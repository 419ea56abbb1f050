package com.iflytek.view;

/**
 * Asked to load again after a network error.
 */
public interface GuGuOnReloadListener {

	void onClickReload();
}
