/*
 * Wraps the chapter list that a catalog request returns; the list stays null until set.
 */
package com.iflytek.ggread.mvp.bean;

import java.util.List;

public class Catalog {

	private List<Chapter> chapters;

	public List<Chapter> getChapters() {
		return chapters;
	}

	public void setChapters(List<Chapter> chapters) {
		this.chapters = chapters;
	}
}
