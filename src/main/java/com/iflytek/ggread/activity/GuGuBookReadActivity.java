/*
 * The reader builds its views in code: a FrameLayout that stacks a scrollable TextView page under
 * GuGuBookCatalogView's content. onCreate reads the extras, sets up the catalog view and starts
 * loadCatalog. loadCatalog chooses the audio or the text presenter; their callbacks all pass
 * through showCatalog. Chapters picked in the catalog come back through openPendChapter or
 * enterReadingPageFromCatalog. These read the offline store first, then the server, and then
 * showPage fills the page and scrolls it. book and chapterIndex are set once in onCreate and
 * shared by all of these steps.
 */
package com.iflytek.ggread.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iflytek.business.content.download.BookDownloadManager;
import com.iflytek.business.content.download.ChapterInfo;
import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.ggread.mvp.bean.Bookmark;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.bean.GuGuBook;
import com.iflytek.ggread.mvp.presenter.AudioCatalogPresenter;
import com.iflytek.ggread.mvp.presenter.BookCatalogPresenter;
import com.iflytek.ggread.mvp.presenter.DownloadChapterPresenter;
import com.iflytek.ggread.mvp.presenter.TimePresenter;
import com.iflytek.ggread.mvp.view.IBookCatalogView;
import com.iflytek.ggread.mvp.view.ICatalogView;
import com.iflytek.ggread.mvp.view.IDownloadChapterView;
import com.iflytek.ggread.mvp.view.ITimeView;
import com.iflytek.ggread.widget.GuGuBookCatalogView;
import com.iflytek.util.ToastUtil;
import com.iflytek.view.GuGuOnReloadListener;
import com.txtydq.novel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader: a reading page under the catalog panel. Extras: "book" (GuGuBook), "chapterIndex"
 * (the selected chapter, 1 if absent), "bookmarks" (ArrayList of Bookmark), "onlyCatalog" and
 * "audio".
 */
public class GuGuBookReadActivity extends Activity implements IBookCatalogView, ICatalogView, ITimeView {

	/**
	 * Drawn above the page because its view is added to the frame after pageScroll.
	 */
	private GuGuBookCatalogView catalogView;
	private GuGuBook book;
	/**
	 * Passed to setCatalog on every catalog load, so a reload keeps the same selection.
	 */
	private int chapterIndex;
	private ScrollView pageScroll;
	private TextView pageText;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		book = (GuGuBook) intent.getSerializableExtra("book");
		chapterIndex = intent.getIntExtra("chapterIndex", 1);
		ArrayList<Bookmark> bookmarks = (ArrayList<Bookmark>) intent.getSerializableExtra("bookmarks");
		// Returning before any view is built means no other method runs with a null book.
		if (book == null) {
			ToastUtil.showToast(R.string.no_book_to_open);
			finish();
			return;
		}

		pageText = new TextView(this);
		// 16dp converted to pixels for the screen: at density 2 this is 32px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		pageText.setPadding(padding, padding, padding, padding);
		pageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// A tap on the page brings the catalog back.
		pageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				catalogView.show();
			}
		});
		pageScroll = new ScrollView(this);
		pageScroll.addView(pageText);
		catalogView = new GuGuBookCatalogView(this);
		FrameLayout root = new FrameLayout(this);
		root.addView(pageScroll);
		// Added second, so the catalog covers the page until hide() is called.
		root.addView(catalogView.contentView);
		setContentView(root);

		catalogView.setBook(book);
		catalogView.setBookId(book.getContentID());
		catalogView.setBookName(book.getBookName());
		catalogView.setFeeChapterIndex(String.valueOf(book.getFeeChapterIndex()));
		catalogView.setSelectedChapter(chapterIndex);
		// An absent extra becomes an empty list rather than null.
		catalogView.setBookmarks(bookmarks == null ? new ArrayList<Bookmark>() : bookmarks);
		catalogView.setOnlyViewCatalogFlag(intent.getBooleanExtra("onlyCatalog", false));
		catalogView.setOnReloadListener(new GuGuOnReloadListener() {
			@Override
			public void onClickReload() {
				// Reload repeats the same source choice, because loadCatalog reads the "audio"
				// extra again.
				loadCatalog();
			}
		});
		loadCatalog();
		new TimePresenter(this).getServerTime();
	}

	private void loadCatalog() {
		if (getIntent().getBooleanExtra("audio", false)) {
			// Two separate requests: the chapter count and the chapter list each arrive through
			// their own callback.
			AudioCatalogPresenter presenter = new AudioCatalogPresenter(this);
			presenter.getBookCatalogCounts(book.getContentID());
			presenter.getAudioChapterByBookId(book.getContentID());
		} else {
			// Text catalogs are requested from page 1.
			new BookCatalogPresenter(this).loadBookCatalog(this, book.getContentID(), 1);
		}
	}

	private void showCatalog(List<Chapter> chapters) {
		// A null list (failed or missing) shows the error view; an empty list is still shown as a
		// catalog.
		if (chapters == null) {
			catalogView.showErrorView();
			return;
		}
		// Text and audio chapters are both wrapped in a new Catalog, so setCatalog sees a single
		// shape.
		Catalog catalog = new Catalog();
		catalog.setChapters(chapters);
		catalogView.setCatalog(catalog, chapterIndex);
		catalogView.updateViewWithData();
	}

	@Override
	public void showBookCatalogLoadingView() {
		catalogView.showLoadingView();
	}

	@Override
	public void hideBookCatalogLoadingView() {
		catalogView.hideLoadingView();
	}

	@Override
	public void onBookCatalog(Catalog catalog) {
		showCatalog(catalog == null ? null : catalog.getChapters());
	}

	@Override
	public void showBookCatalogErrorView() {
		catalogView.showErrorView();
	}

	@Override
	public void onCatalogStart() {
		catalogView.showLoadingView();
	}

	@Override
	public void onCatalogFinish() {
		catalogView.hideLoadingView();
	}

	@Override
	public void onChapterCatalog(List<Chapter> chapterList) {
		showCatalog(chapterList);
	}

	/**
	 * Each audio chapter is listed as a chapter of the same index and name.
	 */
	@Override
	public void onAudioCatalog(List<BookAudioChapter> audioList) {
		// Stays null when audioList is null, so showCatalog shows the error view.
		List<Chapter> chapters = null;
		if (audioList != null) {
			chapters = new ArrayList<Chapter>();
			for (BookAudioChapter audio : audioList) {
				Chapter chapter = new Chapter();
				chapter.setChapterIndex(audio.getIndex());
				chapter.setChapterName(audio.getName());
				// Only the index and name are read from each audio entry; the book id comes from
				// the current book.
				chapter.setBookId(book.getContentID());
				chapters.add(chapter);
			}
		}
		showCatalog(chapters);
	}

	@Override
	public void onAudioCatalogCount(int count) {
		catalogView.setTotalChapterSize(count);
	}

	@Override
	public void onFailure() {
		ToastUtil.showToast(R.string.socket_exception);
	}

	/**
	 * A chapter that costs opens only once it is ordered.
	 */
	public void openPendChapter(Chapter chapter) {
		// An ordered chapter opens at its start (position 0); otherwise only a toast is shown.
		if (chapter.isChapterOrder()) {
			enterReadingPageFromCatalog(chapter, 0);
		} else {
			ToastUtil.showToast(R.string.chapter_order_first);
		}
	}

	/**
	 * Hides the catalog and shows the chapter's text, scrolled to the character at position: a
	 * downloaded chapter from the offline store, any other from the server.
	 */
	public void enterReadingPageFromCatalog(final Chapter chapter, final int position) {
		// The catalog is hidden before the text arrives; tapping the page shows it again.
		catalogView.hide();
		ChapterInfo info = BookDownloadManager.getInstance(this).getOfflineChapter(book.getContentID(), chapter.getChapterIndex());
		// An entry with null data counts as not downloaded and falls through to the server.
		if (info != null && info.getData() != null) {
			showPage(chapter, info.getData(), position);
			return;
		}
		new DownloadChapterPresenter(new IDownloadChapterView() {
			@Override
			public void showDownloadingView() {
			}

			@Override
			public void showDownloadSuccessView(Chapter online) {
				showPage(chapter, online.getChapterContent(), position);
			}

			@Override
			public void showDownloadErrorView() {
				// On failure the page shows a placeholder text instead of keeping the previous
				// chapter's text.
				showPage(chapter, getString(R.string.chapter_not_downloaded), position);
			}

			@Override
			public void hideDownloadingView() {
			}
		}).download(book.getContentID(), chapter.getChapterIndex(), 1);
	}

	private void showPage(Chapter chapter, String text, final int position) {
		// The heading shifts every offset: the name "Ch 1" gives a 6-character head, so position
		// 10 scrolls to offset 16.
		final String head = chapter.getChapterName() + "\n\n";
		pageText.setText(head + text);
		// Deferred until the text has been laid out; if getLayout is still null when the Runnable
		// runs, the page stays where it is.
		pageText.post(new Runnable() {
			@Override
			public void run() {
				Layout layout = pageText.getLayout();
				if (layout != null) {
					pageScroll.scrollTo(0, layout.getLineTop(layout.getLineForOffset(head.length() + position)));
				}
			}
		});
	}

	public void finishReadingActivity() {
		finish();
	}
}
