/*
 * A book record that can be serialized whole. HistoryBookManager saves and restores all six fields
 * as columns of the history table. A field added here is therefore kept only if it is also added
 * to both HistoryBookManager methods.
 */
package com.iflytek.ggread.mvp.bean;

import java.io.Serializable;

public class GuGuBook implements Serializable {

	/**
	 * Fixed at 1. Changing it makes forms serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String contentID;

	private String bookName;

	private String readType;

	private int itemType;

	/**
	 * The first chapter that costs; 0 when every chapter is free.
	 */
	private int feeChapterIndex;

	/**
	 * 1: the chapters come one by one through DownloadChapterPresenter.
	 */
	private int bookSource;

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getReadType() {
		return readType;
	}

	public void setReadType(String readType) {
		this.readType = readType;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getFeeChapterIndex() {
		return feeChapterIndex;
	}

	public void setFeeChapterIndex(int feeChapterIndex) {
		this.feeChapterIndex = feeChapterIndex;
	}

	public int getBookSource() {
		return bookSource;
	}

	public void setBookSource(int bookSource) {
		this.bookSource = bookSource;
	}
}
