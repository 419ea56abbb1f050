/*
 * One chapter of a book: its index, name, owning book id, text and order flag.
 * ChapterContentParser fills all of these except the order flag. BookModel uses the book id and
 * the index together as the key when it checks the download cache.
 */
package com.iflytek.ggread.mvp.bean;

public class Chapter {

	private int chapterIndex;

	private String chapterName;

	private String bookId;

	private String chapterContent;

	/**
	 * true: the user has ordered (bought) this chapter.
	 */
	private boolean chapterOrder;

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterContent() {
		return chapterContent;
	}

	public void setChapterContent(String chapterContent) {
		this.chapterContent = chapterContent;
	}

	public boolean isChapterOrder() {
		return chapterOrder;
	}

	public void setChapterOrder(boolean chapterOrder) {
		this.chapterOrder = chapterOrder;
	}
}
