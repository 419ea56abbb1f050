/*
 * Sends catalog requests for a content id to AudioCatalogModel and passes the results to an
 * ICatalogView. Each request method gives the model a fresh BookAudioChapterCallBack that forwards
 * start and finish to the view. Each callback relays only the one result kind that request
 * produces and leaves the other result callbacks empty. Start and finish from every request go to
 * the same view hooks, so overlapping requests share one loading state.
 */
package com.iflytek.ggread.mvp.presenter;

import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.model.AudioCatalogModel;
import com.iflytek.ggread.mvp.model.AudioCatalogModel.BookAudioChapterCallBack;
import com.iflytek.ggread.mvp.view.ICatalogView;

import java.util.List;

public class AudioCatalogPresenter {
	
	/**
	 * Created in the constructor and used for all four requests.
	 */
	AudioCatalogModel model;
	
	/**
	 * Receives every callback; the presenter never checks it for null.
	 */
	ICatalogView view;
	
	public AudioCatalogPresenter(ICatalogView view) {
		this.view = view;
		model = new AudioCatalogModel();
	}
	
	
	/**
	 * Only onBookAudioChapter reaches the view, as onAudioCatalog with the model's list unchanged.
	 */
	public void getAudioChapterByBookId(String contentId) {
		
		model.getAudioByBookId(contentId,new BookAudioChapterCallBack() {
			
			@Override
			public void onStart() {
				view.onCatalogStart();
			}
			
			@Override
			public void onFinish() {
				
				view.onCatalogFinish();
			}
			
			@Override
			public void onBookAudioChapter(List<BookAudioChapter> bac) {
				view.onAudioCatalog(bac);
			}

			@Override
			public void OnChapterCatalog(List<Chapter> catalog) {
				
			}	
			
			@Override
			public void onAudioChapterCount(int count) {
				
			}
			
			@Override
			public void onChapterCount(int count) {
				
			}
		});
	}
	
	
	/**
	 * Only onAudioChapterCount is relayed, as onAudioCatalogCount; a chapter count reported
	 * through onChapterCount is dropped.
	 */
	public void getBookCatalogCounts(String contentId) {
		
		model.getBookCatalogCounts(contentId,new BookAudioChapterCallBack() {
			
			@Override
			public void onStart() {
				view.onCatalogStart();
			}
			
			@Override
			public void onFinish() {
				
				view.onCatalogFinish();
			}
			
			@Override
			public void onBookAudioChapter(List<BookAudioChapter> bac) {
			}

			@Override
			public void OnChapterCatalog(List<Chapter> catalog) {
				
			}	
			
			@Override
			public void onAudioChapterCount(int count) {
				view.onAudioCatalogCount(count);
			}
			
			@Override
			public void onChapterCount(int count) {
				
			}
		});
	
	}
	
	
	
	/**
	 * Forwards the chapter list from OnChapterCatalog to onChapterCatalog; audio results are
	 * ignored.
	 */
	public void getChapterCatalogByBookId(String contentId) {
		
		model.getChapteCatalogByBookId(contentId,new BookAudioChapterCallBack() {
			
			@Override
			public void onStart() {
				view.onCatalogStart();
			}
			
			@Override
			public void onFinish() {
				
				view.onCatalogFinish();
			}
			
			@Override
			public void onBookAudioChapter(List<BookAudioChapter> bac) {
				
			}

			@Override
			public void OnChapterCatalog(List<Chapter> catalog) {
				
				view.onChapterCatalog(catalog);
			}
			
			@Override
			public void onAudioChapterCount(int count) {
				
			}
			
			@Override
			public void onChapterCount(int count) {
				
			}
		});
	}
	
	
	
	/**
	 * Like getChapterCatalogByBookId, but also passes chapterIndex to the model, and its result
	 * reaches the same onChapterCatalog hook.
	 */
	public void getChapterCatalogByBookIdAndIndex(String contentId,String chapterIndex) {
		
		model.getChapteCatalogByBookIdAndIndex(contentId,chapterIndex,new BookAudioChapterCallBack() {
			
			@Override
			public void onStart() {
				view.onCatalogStart();
			}
			
			@Override
			public void onFinish() {
				
				view.onCatalogFinish();
			}
			
			@Override
			public void onBookAudioChapter(List<BookAudioChapter> bac) {
				
			}

			@Override
			public void OnChapterCatalog(List<Chapter> catalog) {
				
				view.onChapterCatalog(catalog);
			}
			
			@Override
			public void onAudioChapterCount(int count) {
				
			}
			
			@Override
			public void onChapterCount(int count) {
				
			}
		});
	}
	
	
}
