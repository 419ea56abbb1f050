/*
 * One audio chapter as BookAudioChapterParser fills it: index, name, and the audio URL taken from
 * the "url" key.
 */
package com.iflytek.ggread.mvp.bean;

public class BookAudioChapter {

	private int index;

	private String name;

	private String audioUrl;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
}
