/*
 * Robolectric tests of the catalog, audio, time and chapter-download presenters, and of two
 * catalog parsers, against the server from ReaderHost.server(). A single Recorder implements all
 * four view interfaces and writes each call down as a string. Its await waits for a request's last
 * event, then returns the events and clears them, so each request is compared on its own.
 * storedNames reads the chapter_catalog table directly to check what the catalog presenter stored.
 */
package com.iflytek.ggread.mvp.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.config.PreferenceUtils;
import com.iflytek.ggread.db.GuGuDBHelper;
import com.iflytek.ggread.db.db_manager.ChapterCatalogManager;
import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.parser.chapter.ChapterContentParser;
import com.iflytek.ggread.mvp.parser.gugu.GuGuCatalogParser;
import com.iflytek.ggread.mvp.parser.migu.MiGuCatalogParser;
import com.iflytek.ggread.mvp.view.IBookCatalogView;
import com.iflytek.ggread.mvp.view.ICatalogView;
import com.iflytek.ggread.mvp.view.IDownloadChapterView;
import com.iflytek.ggread.mvp.view.ITimeView;
import com.iflytek.ggread.net.RequestManager;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.net.AbstractParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PresenterTest {

	/** Every view the presenters drive, writing down what it is told. */
	static class Recorder implements IBookCatalogView, ICatalogView, ITimeView, IDownloadChapterView {
		/**
		 * Synchronized so that the view calls and the reads in await do not race.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void showBookCatalogLoadingView() { events.add("loading"); }
		public void hideBookCatalogLoadingView() { events.add("hidden"); }
		public void onBookCatalog(Catalog c) { events.add("catalog " + c.getChapters().size()); }
		public void showBookCatalogErrorView() { events.add("error"); }
		public void onCatalogStart() { events.add("start"); }
		public void onCatalogFinish() { events.add("finish"); }
		/**
		 * Records the size and the first chapter's index, so the list is expected to be non-empty.
		 */
		public void onChapterCatalog(List<Chapter> list) { events.add("chapters " + list.size() + " from " + list.get(0).getChapterIndex()); }
		public void onAudioCatalog(List<BookAudioChapter> list) { events.add("audio " + list.size() + " " + list.get(0).getName()); }
		public void onAudioCatalogCount(int count) { events.add("count " + count); }
		public void onFailure() { events.add("failure"); }
		public void showDownloadingView() { events.add("downloading"); }
		/**
		 * Index, name and content, separated by single spaces.
		 */
		public void showDownloadSuccessView(Chapter c) { events.add(c.getChapterIndex() + " " + c.getChapterName() + " " + c.getChapterContent()); }
		public void showDownloadErrorView() { events.add("error"); }
		public void hideDownloadingView() { events.add("hidden"); }

		/** Waits for the last event of a request, then hands over and forgets what was told. */
		List<String> await(String last) throws InterruptedException {
			// Matches the event anywhere in the list, not only at the end.
			ReaderHost.idleUntil(() -> events.contains(last));
			// The copy is taken before the clear, so the returned list keeps the events.
			List<String> told = new ArrayList<>(events);
			events.clear();
			return told;
		}
	}

	private final Recorder view = new Recorder();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = ReaderHost.server();
	}

	/** The chapter names stored for the book, in index order. */
	private List<String> storedNames(String bookId) {
		List<String> names = new ArrayList<>();
		// try-with-resources closes the cursor and the helper in reverse order. Rows come back
		// sorted by chapter index.
		try (GuGuDBHelper helper = new GuGuDBHelper(RuntimeEnvironment.getApplication());
				Cursor c = helper.getReadableDatabase().rawQuery("SELECT chapter_name FROM chapter_catalog WHERE book_id = ? ORDER BY chapter_index",
						new String[] {bookId})) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	@Test
	public void bookCatalogReachesViewAndReplacesStoredChapters() throws Exception {
		// Six rows with only a book id and a name; they outnumber the five chapters on the server,
		// so any leftover row would show up.
		Chapter stale = new Chapter();
		stale.setBookId("1003");
		stale.setChapterName("旧目录");
		ChapterCatalogManager.getInstance().saveChapterCatalog(Arrays.asList(stale, stale, stale, stale, stale, stale));
		BookCatalogPresenter presenter = new BookCatalogPresenter(view);
		presenter.loadBookCatalog(RuntimeEnvironment.getApplication(), "1003", 1);
		// The view is told loading, then a catalog of five chapters, then hidden.
		assertEquals(Arrays.asList("loading", "catalog 5", "hidden"), view.await("hidden"));
		List<String> expected = new ArrayList<>();
		for (String[] chapter : server.book("1003").chapters) {
			expected.add(chapter[0]);
		}
		// The stored names become exactly the server's five, with the old rows gone. The test
		// waits because storing can finish after the view calls.
		ReaderHost.idleUntil(() -> storedNames("1003").equals(expected));

		presenter.loadBookCatalog(RuntimeEnvironment.getApplication(), "nosuch", 1);
		// For an unknown book, the error call falls between loading and hidden.
		assertEquals(Arrays.asList("loading", "error", "hidden"), view.await("hidden"));
	}

	@Test
	public void audioCatalogRequestsReachTheirViewMethods() throws Exception {
		AudioCatalogPresenter presenter = new AudioCatalogPresenter(view);
		presenter.getAudioChapterByBookId("1001");
		// Book 1001 has twelve audio chapters.
		assertEquals(Arrays.asList("start", "audio 12 第1集 夜行", "finish"), view.await("finish"));
		presenter.getBookCatalogCounts("1001");
		// The count request reports twelve through onAudioCatalogCount.
		assertEquals(Arrays.asList("start", "count 12", "finish"), view.await("finish"));
		presenter.getChapterCatalogByBookId("1002");
		// Book 1002 has eight chapters, listed from index 1.
		assertEquals(Arrays.asList("start", "chapters 8 from 1", "finish"), view.await("finish"));
		presenter.getChapterCatalogByBookIdAndIndex("1002", "5");
		// Starting from index 5 gives chapters 5 to 8, which is four chapters.
		assertEquals(Arrays.asList("start", "chapters 4 from 5", "finish"), view.await("finish"));
	}

	@Test
	public void serverTimeGapIsStoredAndOnlyAMissingGapSwitchesTheServer() throws Exception {
		String broken = server.interfaceAddress() + "broken/";
		VersionInfo.setSeverAddress(broken, null);
		new TimePresenter(view).getServerTime();
		// With a broken address, the view is told failure.
		assertEquals(Arrays.asList("failure"), view.await("failure"));
		// That failure also moved the app to another server address.
		assertTrue(!broken.equals(VersionInfo.getServerAddress()));

		ReaderHost.server();
		new TimePresenter(view).getServerTime();
		// Waits until a gap has been stored.
		ReaderHost.idleUntil(() -> PreferenceUtils.getInstance().getLong("time_millis_gap") != -1000L);
		// The stored gap is expected within 5000 ms of zero.
		assertTrue(Math.abs(PreferenceUtils.getInstance().getLong("time_millis_gap")) < 5000);

		VersionInfo.setSeverAddress(broken, null);
		// The callback is called directly with a failure while a gap is already stored from the
		// step above.
		new TimePresenter.ServerTimeCallback(new TimePresenter(view)).onFailure(new IflyException("404", "broken"));
		// With a gap present, the address stays as it was.
		assertEquals(broken, VersionInfo.getServerAddress());
		// Nor is the view told of this failure.
		assertTrue(view.events.isEmpty());
	}

	@Test
	public void chapterDownloadIsSignedAndFeeChaptersAreRefused() throws Exception {
		DownloadChapterPresenter presenter = new DownloadChapterPresenter(view);
		// Chapter 2 of book 1002 is free, so the download succeeds.
		presenter.download("1002", 2, 1);
		// The server's entry for chapter 2 joins to "name content", so the view gets its index,
		// name and text.
		assertEquals(Arrays.asList("downloading", "2 " + String.join(" ", server.book("1002").chapters.get(1)), "hidden"), view.await("hidden"));
		// Chapter 6 is a fee chapter and is refused.
		presenter.download("1002", 6, 1);
		assertEquals(Arrays.asList("downloading", "error", "hidden"), view.await("hidden"));

		// A one-element array so the anonymous callback can write the result back.
		final String[] code = new String[1];
		// A hand-built request with a sign that does not fit its parameters. The test expects the
		// server to answer with code 4001, which reaches onFailure.
		RequestManager.newInstance().post().url(server.interfaceAddress() + "chapterContent").addParams("contentid", "1002")
				.addParams("chapterindex", "2").addParams("appid", "YOUR_APP_ID").addParams("nonce", "n").addParams("signtype", "MD5")
				.addParams("timestamp", "1").addParams("sign", "0123456789abcdef0123456789abcdef").parser(ChapterContentParser.class)
				.enqueue(new ActionCallback<Chapter>() {
					// Marks an unexpected success with a code that would fail the assertion.
					public void onResponse(Chapter chapter) { code[0] = "1000"; }
					public void onFailure(IflyException e) { code[0] = e.getCode(); }
				});
		ReaderHost.idleUntil(() -> code[0] != null);
		assertEquals("4001", code[0]);
	}

	@Test
	public void catalogParsersGiveNullWithoutListAndThrowOnNonJson() throws Exception {
		for (AbstractParser<Catalog> parser : Arrays.<AbstractParser<Catalog>>asList(new GuGuCatalogParser(), new MiGuCatalogParser())) {
			// Valid JSON holding only a status gives null from both parsers.
			assertNull(parser.parse("{\"status\":\"1000\"}"));
			try {
				// Text that is not JSON must throw JSONException; reaching fail() means it did
				// not.
				parser.parse("stand-in");
				fail();
			} catch (JSONException expected) {
			}
		}
	}
}
