/*
 * Callbacks a book catalog screen implements for loading, result and error states.
 */
package com.iflytek.ggread.mvp.view;

import com.iflytek.ggread.mvp.bean.Catalog;

public interface IBookCatalogView {
	
	public void showBookCatalogLoadingView();
	
	public void hideBookCatalogLoadingView();
	
	public void onBookCatalog(Catalog catalog);
	
	public void showBookCatalogErrorView();
}
