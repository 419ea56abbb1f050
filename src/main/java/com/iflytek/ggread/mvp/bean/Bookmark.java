package com.iflytek.ggread.mvp.bean;

import java.io.Serializable;

public class Bookmark implements Serializable {

	private static final long serialVersionUID = 1L;

	public int chapterIndex;

	public String chapterName;

	/**
	 * Character offset of the mark in its chapter.
	 */
	public int position;

	/**
	 * Characters in the chapter.
	 */
	public int totalCount;

	public String bookmarkTime;
}
