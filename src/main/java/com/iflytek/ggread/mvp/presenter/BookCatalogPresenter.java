/*
 * Loads a book's chapter catalog through BookModel, shows it in an IBookCatalogView, and caches
 * the chapters through the ChapterCatalogManager singleton. The callback drives the view from
 * loading to result or error, then hides loading in onFinish. Each non-null result then replaces
 * that book's stored chapters on a background thread.
 */
package com.iflytek.ggread.mvp.presenter;

import android.content.Context;

import com.iflytek.ggread.db.db_manager.ChapterCatalogManager;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.model.BookModel;
import com.iflytek.ggread.mvp.view.IBookCatalogView;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;

import java.util.List;

public class BookCatalogPresenter {

	IBookCatalogView iBookCatalogView;
	
	private BookModel bookModel;
	
	/**
	 * Shared singleton instance that holds the cached chapter rows.
	 */
	ChapterCatalogManager manager = ChapterCatalogManager.getInstance();
	
	public BookCatalogPresenter(IBookCatalogView iBookCatalogView) {
		this.iBookCatalogView = iBookCatalogView;
		bookModel = new BookModel();
	}
	
	
	/**
	 * 加载图书目录
	 * @param context
	 * @param bookId
	 * @param pageIndex
	 */
	public void loadBookCatalog(Context context,final String bookId,int pageIndex) {
		
		bookModel.loadBookCatalog(context, bookId,pageIndex, new ActionCallback<Catalog>() {
			
			@Override
			public void onStart() {
				super.onStart();
				iBookCatalogView.showBookCatalogLoadingView();
			}
			
			@Override
			public void onResponse(Catalog cat) {
				// The view is given the catalog even when it is null, but only a non-null catalog
				// is saved.
				iBookCatalogView.onBookCatalog(cat);
				
				if (cat != null) {
					saveCatalog(bookId, cat.getChapters());
				}
			}
			
			@Override
			public void onFailure(IflyException e) {
				
				iBookCatalogView.showBookCatalogErrorView();
			}
			

			@Override
			public void onFinish() {
				
				super.onFinish();
				iBookCatalogView.hideBookCatalogLoadingView();
			}
		});
	}
	
	
	/**
	 * 保存章节目录
	 * @param bookid
	 * @param chapterItems
	 */
	public void saveCatalog(String bookid,List<Chapter> chapterItems){
		// Each call starts its own thread. Two saves for the same book can therefore interleave.
		new Thread(){
			@Override
			public void run() {
				// Deleting before saving replaces the old rows. A null or empty list leaves the
				// book with no stored chapters.
				manager.deleteChapterItem(bookid);
				if (chapterItems != null && chapterItems.size() > 0) {
					manager.saveChapterCatalog(chapterItems);
				}
			};
    	}.start();
	}
}
