package com.iflytek.ggread.mvp.view;

public interface ITimeView {

	/**
	 * The server time could not be had and none is stored yet.
	 */
	public void onFailure();
}
