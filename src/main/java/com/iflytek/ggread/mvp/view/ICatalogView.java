/*
 * Callbacks for catalog requests, covering shared start and finish hooks plus text chapter, audio
 * chapter and audio count results.
 */
package com.iflytek.ggread.mvp.view;

import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.ggread.mvp.bean.Chapter;

import java.util.List;

public interface ICatalogView {
	
	public void onCatalogStart();
	
	public void onCatalogFinish();
	
	public void onChapterCatalog(List<Chapter> chapterList);
	
	public void onAudioCatalog(List<BookAudioChapter> audioList);
	
	public void onAudioCatalogCount(int count);
}
