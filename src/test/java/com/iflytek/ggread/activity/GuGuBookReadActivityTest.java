/*
 * Robolectric UI tests that open GuGuBookReadActivity through ReaderHost on books from the test
 * server and check the catalog, bookmarks, reading page and download button. Helpers find views,
 * build catalog rows straight from the adapter, tap chapters, set the active network on the
 * shadowed ConnectivityManager, and wait for the download tip text. The login type, the download
 * switch and the download manager outlive a single test. tearDown therefore resets the first two
 * and stops any run, and setUp removes the saved files of the three books used.
 */
package com.iflytek.ggread.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.iflytek.business.common.serverinterface.SystemInfo;
import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.business.content.download.BookDownloadManager;
import com.iflytek.business.content.download.BookDownloadTest;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.ggread.mvp.bean.Bookmark;
import com.iflytek.ggread.mvp.presenter.AudioCatalogPresenter;
import com.txtydq.novel.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GuGuBookReadActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private BookDownloadManager downloads;
	private GuGuBookReadActivity activity;

	@Before
	public void setUp() throws Exception {
		server = ReaderHost.server();
		downloads = BookDownloadManager.getInstance(app);
		for (String id : new String[] {"1001", "1002", "1003"}) {
			BookDownloadTest.clearBook(id);
		}
	}

	@After
	public void tearDown() {
		// These static values are changed by individual tests, so they go back to their defaults
		// after every test.
		SystemInfo.loginType = 0;
		IflytekConfigs.downloadSwitch[1] = false;
		// Stops any run a test started, so it cannot write files during the next test.
		downloads.stopDownload();
	}

	/** Opens the reader on a book and waits for its catalog. */
	private GuGuBookReadActivity open(String bookId, int chapter, Bookmark... bookmarks) throws Exception {
		// The bookmarks are put in an ArrayList for the intent.
		return open(ReaderHost.intent(ReaderHost.book(bookId), chapter, new ArrayList<>(Arrays.asList(bookmarks))));
	}

	private GuGuBookReadActivity open(Intent intent) throws Exception {
		activity = ReaderHost.launch(intent);
		// Waits for either the catalog or the error view, so this also serves tests where loading
		// fails.
		ReaderHost.idleUntil(() -> view(R.id.bookCatalogList).isShown() || view(R.id.error_loading).isShown());
		return activity;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private ExpandableListView catalog() {
		return (ExpandableListView) view(R.id.bookCatalogList);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private ScrollView pageScroll() {
		// Relies on the reading page's ScrollView being the first child of the content root's
		// first child.
		return (ScrollView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private String page() {
		return ((TextView) pageScroll().getChildAt(0)).getText().toString();
	}

	private TextView chapterRow(int group, int child) {
		// Builds a fresh row from the adapter instead of taking laid-out children, so rows in
		// collapsed or off-screen groups can be read too.
		View row = catalog().getExpandableListAdapter().getChildView(group, child, false, null, catalog());
		return (TextView) row.findViewById(R.id.chapterName);
	}

	private int chapterColour(int group, int child) {
		return chapterRow(group, child).getCurrentTextColor();
	}

	private void tapChapter(int group, int child) {
		// A child has a flat list position only when its group is expanded.
		catalog().expandGroup(group);
		catalog().performItemClick(null, catalog().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Lets the click's queued work run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no active network, which IflyHelper.isConnectNetwork reads as
		// offline. Any other type gives a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void tapDownload() {
		view(R.id.catalog_download_view).performClick();
	}

	private void awaitTip(int resId) throws Exception {
		ReaderHost.idleUntil(() -> text(R.id.catalog_download_tip).equals(app.getString(resId)));
	}

	@Test
	public void startShowsTheCatalogInGroupsWithTheSelectedOneExpanded() throws Exception {
		// Chapter 53 is saved, so its row should show the cached colour.
		BookDownloadTest.saveChapter("1001", 53, "x");
		open("1001", 52);
		ExpandableListAdapter adapter = catalog().getExpandableListAdapter();
		// 130 chapters in groups of fifty give three groups: 1–50, 51–100 and 101–130.
		assertEquals(3, adapter.getGroupCount());
		assertEquals("51—100", ((TextView) adapter.getGroupView(1, true, null, catalog()).findViewById(R.id.chapterName)).getText());
		// Only the group holding chapter 52, the one being read, starts expanded.
		assertTrue(catalog().isGroupExpanded(1) && !catalog().isGroupExpanded(0) && !catalog().isGroupExpanded(2));
		// Children 0, 1 and 2 of group 1 are chapters 51, 52 and 53: not cached, being read, and
		// saved before opening.
		assertEquals(app.getColor(R.color.catalog_item_state_uncached), chapterColour(1, 0));
		assertEquals(app.getColor(R.color.catalog_item_state_reading), chapterColour(1, 1));
		assertEquals(app.getColor(R.color.catalog_item_state_cached), chapterColour(1, 2));
		// With no run going, the tip shows its idle text.
		assertEquals(app.getString(R.string.catalog_download_follow_chapters), text(R.id.catalog_download_tip));
	}

	@Test
	public void bookmarksAreListedAndOpenTheReadingPage() throws Exception {
		// Two bookmarks, on chapters 3 and 52.
		open("1001", 1, ReaderHost.bookmark(3, "第3章 风起", 10, 40, "12-01"), ReaderHost.bookmark(52, "第52章 归途", 30, 0, "12-02 22:10"));
		view(R.id.bookmark).performClick();
		ListView list = (ListView) view(R.id.bookmarkList);
		assertTrue(list.isShown() && !view(R.id.no_data_button).isShown());
		View first = list.getAdapter().getView(0, null, list);
		// The first bookmark's info line shows a position percentage, while the second shows its
		// time text as given.
		assertEquals("位置: 25% ", ((TextView) first.findViewById(R.id.bookmarkInfo)).getText().toString());
		assertEquals("12-02 22:10", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.bookmarkInfo)).getText().toString());
		// One hundred lines make the page taller than the screen, so it can scroll.
		String text = String.join("\n", Collections.nCopies(100, "风起之夜。"));
		// The chapter is saved before the tap, so the page reads it from disk.
		BookDownloadTest.saveChapter("1001", 3, text);
		list.performItemClick(first, 0, 0);
		// One second of looper time lets the delayed scroll run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The page shows the chapter name, a blank line, then the text.
		assertEquals("第3章 风起\n\n" + text, page());
		Layout layout = ((TextView) pageScroll().getChildAt(0)).getLayout();
		// The top of the line holding the character ten places after the heading; the page should
		// be scrolled to exactly there, and top > 0 rules out an unscrolled page.
		int top = layout.getLineTop(layout.getLineForOffset("第3章 风起\n\n".length() + 10));
		assertTrue(top > 0 && pageScroll().getScrollY() == top);

		// Reopening with no bookmarks shows the no-data button with its no-bookmark text instead
		// of a list.
		open("1001", 1);
		view(R.id.bookmark).performClick();
		assertTrue(view(R.id.no_data_button).isShown());
		assertEquals(app.getString(R.string.catalog_no_bookmark_yet), text(R.id.no_data_button));
	}

	@Test
	public void tappedChapterOpensIfFreeElseAsksToSignInOrToOrder() throws Exception {
		open("1001", 1);
		// Group 0, child 4 is chapter 5, a free chapter.
		tapChapter(0, 4);
		String head = server.book("1001").chapters.get(4)[0] + "\n\n";
		ReaderHost.idleUntil(() -> page().equals(head + server.book("1001").text(5)));
		// Opening a free chapter for reading does not save it.
		assertFalse(downloads.isChapterCached("1001", 5));
		// With a broken address, fetching chapter 6 fails and the page shows its name followed by
		// the not-downloaded text.
		VersionInfo.setSeverAddress(server.interfaceAddress() + "broken/", null);
		tapChapter(0, 5);
		String failed = server.book("1001").chapters.get(5)[0] + "\n\n" + app.getString(R.string.chapter_not_downloaded);
		ReaderHost.idleUntil(() -> page().equals(failed));
		// Points the app back at the server for the rest of the test.
		ReaderHost.server();

		// Group 2, child 0 is chapter 101, a fee chapter. With loginType 0 the reader sends the
		// user to the login screen with a toast.
		tapChapter(2, 0);
		assertEquals(GuGuLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(app.getString(R.string.catalog_login_first), ShadowToast.getTextOfLatestToast());

		// Once loginType is 1, the next fee chapter starts no activity and asks the user to order
		// instead.
		SystemInfo.loginType = 1;
		tapChapter(2, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.chapter_order_first), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadOnWifiRunsUntilTheFollowingChaptersAreSaved() throws Exception {
		// On Wi-Fi the download starts without asking first.
		network(ConnectivityManager.TYPE_WIFI);
		// Book 1003 opened at chapter 2.
		open("1003", 2);
		tapDownload();
		awaitTip(R.string.catalog_download_complete);
		for (int index = 1; index <= 5; index++) {
			// Chapters from 2 onward are saved, and chapter 1 is not.
			assertEquals(index >= 2, downloads.isChapterCached("1003", index));
		}
		assertEquals(app.getColor(R.color.catalog_download_view_state_download_cmpl), ((TextView) view(R.id.catalog_download_tip)).getCurrentTextColor());
	}

	@Test
	public void downloadEndsOnTheRefusalWhenFeeChaptersFollow() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Opened at chapter 99: chapters 99 and 100 are free and fee chapters follow.
		open("1001", 99);
		tapDownload();
		// The refusal at the first fee chapter ends the run with the network-error toast.
		ReaderHost.idleUntil(() -> app.getString(R.string.catalog_download_net_err).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.catalog_download_follow_chapters), text(R.id.catalog_download_tip));
		assertTrue(downloads.isChapterCached("1001", 99) && downloads.isChapterCached("1001", 100));
		// Idles so the run can wind down before the manager's state is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(downloads.isDownloading());
	}

	@Test
	public void downloadButtonWarnsOfflineAsksOffWifiAndStopsARun() throws Exception {
		open("1001", 1);
		// Offline, the button only shows a toast.
		network(-1);
		tapDownload();
		assertEquals(app.getString(R.string.catalog_download_net_not_connect), ShadowToast.getTextOfLatestToast());

		// On mobile data, the button asks first.
		network(ConnectivityManager.TYPE_MOBILE);
		tapDownload();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the positive button, the tip stays at its idle text.
		assertEquals(app.getString(R.string.catalog_download_follow_chapters), text(R.id.catalog_download_tip));

		tapDownload();
		// The negative button starts the run. The loop then runs one main-looper task at a time,
		// sleeping 5 ms when the looper is idle, until the manager reports downloading or 20
		// seconds pass. It stops as early as it can so the run is still going when the button is
		// tapped again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (!downloads.isDownloading() && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
		// A second tap during a run stops it at once. The tip returns to its idle text before
		// chapter 2 is saved.
		tapDownload();
		assertFalse(downloads.isDownloading());
		awaitTip(R.string.catalog_download_follow_chapters);
		assertFalse(downloads.isChapterCached("1001", 2));
	}

	@Test
	public void switchedOffDownloadShowsTheGuide() throws Exception {
		// Index 1 of the switch turns downloads off, so the button shows the guide dialog instead.
		IflytekConfigs.downloadSwitch[1] = true;
		// The same preference file that IflySetting reads; commit writes it synchronously, before
		// the activity opens.
		app.getSharedPreferences("ifly_setting", Context.MODE_PRIVATE).edit().putString("guide_download_link", "http://guide.example/").commit();
		open("1001", 1);
		tapDownload();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(IflytekConfigs.BATCH_CONTENT, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the guide link from the preference as the data of the next
		// activity.
		assertEquals("http://guide.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void singleChapterBookDownloadsChapterByChapterUpToTheFeeChapter() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		open("1002", 1);
		tapDownload();
		// The test waits for this literal toast text, not for a string resource.
		ReaderHost.idleUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		for (int index = 1; index <= 5; index++) {
			// Chapters 1 to 5 of book 1002 are saved with the server's text.
			assertEquals(server.book("1002").text(index), downloads.getOfflineChapter("1002", index).getData());
		}
		// Chapter 6, the first fee chapter, is not saved.
		assertFalse(downloads.isChapterCached("1002", 6));
	}

	@Test
	public void errorViewReloadsAndBackHidesThePanelOrFinishes() throws Exception {
		// No server time yet either: its failure moves to the next address, so the stand-in is set again.
		Intent intent = ReaderHost.intent(ReaderHost.book("1001"), 1, new ArrayList<Bookmark>());
		// The broken address is set before opening, so loading the catalog fails.
		VersionInfo.setSeverAddress(server.interfaceAddress() + "broken/", null);
		open(intent);
		ReaderHost.idleUntil(() -> app.getString(R.string.socket_exception).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(view(R.id.error_loading).isShown());
		// The server is set again before the error view is clicked, so the reload succeeds.
		ReaderHost.server();
		view(R.id.error_loading).performClick();
		ReaderHost.idleUntil(() -> view(R.id.bookCatalogList).isShown());
		// The panel is the parent of the title view, and the title view's first child is the
		// button pressed below.
		View panel = (View) view(R.id.titleView).getParent();
		((ViewGroup) view(R.id.titleView)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// In a normal open, the press hides the panel, with one second of looper time allowed.
		assertEquals(View.GONE, panel.getVisibility());

		// putExtra changes the same intent, so this open differs only in onlyCatalog being true.
		// Here the same press finishes the activity.
		open(intent.putExtra("onlyCatalog", true));
		((ViewGroup) view(R.id.titleView)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());

	}

	@Test
	public void startWithNoBookSaysSoAndFinishes() {
		// An intent without a book; the toast appears during launch, so there is nothing to wait
		// for.
		activity = ReaderHost.launch(new Intent(app, GuGuBookReadActivity.class));
		assertEquals(app.getString(R.string.no_book_to_open), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void audioBookListsItsAudioChapters() throws Exception {
		// With the audio extra, the catalog lists audio chapters: twelve in a single group.
		open(ReaderHost.intent(ReaderHost.book("1001"), 1, new ArrayList<Bookmark>()).putExtra("audio", true));
		ExpandableListAdapter adapter = catalog().getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(12, adapter.getChildrenCount(0));
		assertEquals(server.book("1001").audios.get(11)[0], chapterRow(0, 11).getText());
		// Loading the whole chapter catalog for this activity replaces the adapter. The test waits
		// on that replacement.
		new AudioCatalogPresenter(activity).getChapterCatalogByBookId("1001");
		ReaderHost.idleUntil(() -> catalog().getExpandableListAdapter() != adapter);
		ExpandableListAdapter whole = catalog().getExpandableListAdapter();
		assertEquals(3, whole.getGroupCount());
		// Group 2, child 29 is the 130th chapter, list index 129.
		assertEquals(server.book("1001").chapters.get(129)[0], chapterRow(2, 29).getText());
	}

	@Test
	public void catalogFromAChapterOnTakesItsPlaceInTheWholeBook() throws Exception {
		open("1001", 45);
		ExpandableListAdapter whole = catalog().getExpandableListAdapter();
		// The activity is told the book has 130 chapters before a catalog that starts at chapter
		// 41 arrives.
		activity.onAudioCatalogCount(130);
		new AudioCatalogPresenter(activity).getChapterCatalogByBookIdAndIndex("1001", "41");
		ReaderHost.idleUntil(() -> catalog().getExpandableListAdapter() != whole);
		ExpandableListAdapter adapter = catalog().getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		// Chapter 41 lands at group 0, child 40, its place in the whole book, not at the head of
		// the list.
		assertEquals(server.book("1001").chapters.get(40)[0], chapterRow(0, 40).getText());
		assertEquals(server.book("1001").chapters.get(129)[0], chapterRow(2, 29).getText());
		// Group 0 stays expanded because it holds chapter 45, the one opened.
		assertTrue(catalog().isGroupExpanded(0));
	}
}
