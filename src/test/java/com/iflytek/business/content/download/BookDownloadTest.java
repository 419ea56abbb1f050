/*
 * Robolectric tests that drive BookDownloadManager against the server returned by
 * ReaderHost.server(). A Recorder listener writes each callback down as a short string, and each
 * test waits for the last expected event before comparing the whole sequence. Before each test,
 * setUp removes the saved files of books 1001 and 1003. saveChapter writes an encrypted chapter
 * file directly, so a chapter can count as saved before a run starts. relay() puts an HTTP relay
 * in front of the server, which can rewrite links and damage one chapter's md5 header.
 */
package com.iflytek.business.content.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.util.common.AESUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

	/** What the downloaders tell their listener. */
	static class Recorder implements ICatalogDownloadListener, IChapterDownloadListener {
		/**
		 * Wrapped in a synchronized list so that additions from the listener and the reads in
		 * await do not race.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Starts true and is ANDed on every success, so a single success delivered off the main
		 * looper leaves it false.
		 */
		boolean onMainThread = true;

		public void onStart() { events.add("start"); }
		/**
		 * Recorded as "total:up:chapterIndex" and sum is dropped; for example, the first step of a
		 * run over chapters 40 to 100 gives "61:1:40".
		 */
		public void onProgress(int total, int up, int chapterIndex, int sum) { events.add(total + ":" + up + ":" + chapterIndex); }
		public void onSuccess(String filename) {
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			events.add("success " + filename);
		}
		public void onError(int error) { events.add("error " + error); }

		void await(String last) throws InterruptedException {
			// Matches by prefix, so "success" also matches the "success <path>" event. Only the
			// newest event is checked, so the call returns once that event has arrived.
			ReaderHost.idleUntil(() -> events.get(events.size() - 1).startsWith(last));
		}
	}

	private final Recorder listener = new Recorder();
	private StandInServer server;
	private BookDownloadManager manager;

	/** Removes what was downloaded of the book. */
	public static void clearBook(String id) {
		// Deletes the folder that holds the book's formatted catalog path, together with
		// everything inside it.
		deleteTree(new File(String.format(BookDownloadConstants.PATH_BOOK_CATALOG, id)).getParentFile());
	}

	private static void deleteTree(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because File.delete cannot remove a directory that still has contents.
		// The result of delete is ignored, so clearing a book that was never saved is not an
		// error.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public static void saveChapter(String id, int index, String text) throws Exception {
		// Stores the text the way the manager stores chapters: AES-encrypted with AESUtil, Base64
		// text, at the formatted chapter path. The manager then treats the chapter as already
		// downloaded.
		BookDownloadHelper.writeDataToFile(String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, id, index), AESUtil.encrypt("AES_KEY_PLACEHOLDER", text));
	}

	@Before
	public void setUp() throws Exception {
		// Besides returning the server, this call points the app back at it, undoing any address
		// that a relay or a broken-address test left behind.
		server = ReaderHost.server();
		manager = BookDownloadManager.getInstance(RuntimeEnvironment.getApplication());
		// Clearing the files stops a previous test's downloads from making chapters look cached.
		clearBook("1001");
		clearBook("1003");
	}

	@Test
	public void catalogIsSavedAndListedWithDownloadFlags() throws Exception {
		// Chapter 2 is saved beforehand, so exactly one row of the listed catalog should carry the
		// download flag.
		saveChapter("1001", 2, "x");
		// A return of 0 only means the request was accepted; start and success arrive
		// asynchronously.
		assertEquals(0, manager.downloadCatalogList("1001", 1, listener));
		listener.await("success");
		assertEquals("start", listener.events.get(0));
		// For a catalog, success reports the path of the saved catalog file.
		assertEquals("success " + String.format(BookDownloadConstants.PATH_BOOK_CATALOG, "1001"), listener.events.get(1));
		assertTrue(listener.onMainThread && manager.isCatalogCached("1001"));
		List<ChapterInfo> list = manager.getCatalogList("1001");
		// Book 1001 has 130 chapters on the server, numbered from 1.
		assertEquals(130, list.size());
		for (int i = 0; i < list.size(); i++) {
			assertEquals(i + 1, list.get(i).getIndex());
			assertEquals(server.book("1001").chapters.get(i)[0], list.get(i).getName());
			// Only position 1, which is chapter 2 and was saved above, is flagged.
			assertEquals(i == 1, list.get(i).isDownload());
		}

		// A null id is refused on the spot with -1 and no callback.
		assertEquals(-1, manager.downloadCatalogList(null, 1, listener));
		manager.downloadCatalogList("nosuch", 1, listener);
		listener.await("error");
		// The last event is checked because the events from the first download stay in the list.
		// The test expects an unknown book to be reported with code 1003.
		assertEquals("error 1003", listener.events.get(listener.events.size() - 1));
	}

	@Test
	public void freeChaptersOfTheRangeAreSavedOverTwoPages() throws Exception {
		// A chapter inside the range is saved with other text, to check that the run does not
		// overwrite it.
		saveChapter("1001", 45, "saved before");
		// No end index is given; the run is expected to stop at chapter 100, where the free
		// chapters end.
		manager.downloadPurchasedChapters("1001", 40, listener);
		// The manager reports downloading as soon as the call returns, before any event has been
		// handled.
		assertTrue(manager.isDownloading());
		listener.await("success");
		List<String> expected = new ArrayList<>();
		expected.add("start");
		// Chapters 40 to 100 are 61 steps. For example, index 40 gives "61:1:40" and index 100
		// gives "61:61:100". The already-saved chapter 45 still gets its own step.
		for (int index = 40; index <= 100; index++) {
			expected.add("61:" + (index - 39) + ":" + index);
		}
		// A chapter run reports the code 1000 rather than a file name.
		expected.add("success 1000");
		assertEquals(expected, listener.events);
		assertFalse(manager.isDownloading());
		// The earlier text of chapter 45 survives the run.
		assertEquals("saved before", manager.getOfflineChapter("1001", 45).getData());
		assertEquals(server.book("1001").text(100), manager.getOfflineChapter("1001", 100).getData());
		// Nothing past chapter 100 is saved.
		assertFalse(manager.isChapterCached("1001", 101));
	}

	/**
	 * Puts a relay between the app and the stand-in. Links to the stand-in in its answers lead to
	 * link, or back to the relay when link is null, and the md5 header of the chapter damaged
	 * ("book/index") arrives damaged.
	 */
	private HttpServer relay(String link, String damaged) throws IOException {
		String upstream = server.interfaceAddress().replace("/interface/", "");
		// Port 0 lets the system choose a free port.
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String self = "http://localhost:" + relay.getAddress().getPort();
		relay.createContext("/", ex -> {
			// Forwards the same path and query to the server, with HttpURLConnection's default
			// method.
			HttpURLConnection c = (HttpURLConnection) new URL(upstream + ex.getRequestURI()).openConnection();
			// Only the first value of each request header is passed on.
			ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
			// Every occurrence of the server's base address in the answer is replaced, so links in
			// the answer lead to the relay itself, or to link when one is given.
			byte[] body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace(upstream, link == null ? self : link).getBytes(StandardCharsets.UTF_8);
			String md5 = c.getHeaderField("md5");
			if (md5 != null) {
				// The header is damaged only when the request's chapterurl header equals damaged,
				// by replacing its first two characters with "00".
				ex.getResponseHeaders().set("md5", ex.getRequestHeaders().getFirst("chapterurl").equals(damaged) ? "00" + md5.substring(2) : md5);
			}
			// Every answer gets status 200 with its exact body length.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		relay.start();
		// From here on, every request from the app goes through the relay until
		// ReaderHost.server() is called again.
		VersionInfo.setSeverAddress(self + "/interface/", null);
		return relay;
	}

	@Test
	public void chapterWithWrongMd5IsLeftUnsavedAndTheChainGoesOn() throws Exception {
		// Chapter 3 of book 1003 gets a bad md5, and links lead back through the relay.
		HttpServer relay = relay(null, "1003/3");
		try {
			manager.downloadPurchasedChapters("1003", 1, 5, listener);
			listener.await("success");
		} finally {
			relay.stop(0);
		}
		// Position 3, after start and the events for chapters 1 and 2, is still the progress event
		// for chapter 3. The damaged chapter does not stop the chain.
		assertEquals("5:3:3", listener.events.get(3));
		// Start plus five progress events puts success at position 6.
		assertEquals("success 1000", listener.events.get(6));
		for (int index = 1; index <= 5; index++) {
			// Every chapter except the damaged one is saved.
			assertEquals(index != 3, manager.isChapterCached("1003", index));
		}
	}

	@Test
	public void failedLastChapterEndsTheRun() throws Exception {
		int closed;
		// The socket is opened and closed only to learn a port that nothing is listening on, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Chapter links in the answers now point at the closed port, so fetching the chapter
		// fails.
		HttpServer relay = relay("http://localhost:" + closed, null);
		try {
			// The range holds a single chapter, 5, which is therefore both the first and the last
			// chapter.
			manager.downloadPurchasedChapters("1003", 5, 5, listener);
			listener.await("success");
		} finally {
			relay.stop(0);
		}
		// Runs any callbacks still queued, so a late extra event would show up in the comparison
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// Even though the fetch failed, the run ends with success 1000 and no error event.
		assertEquals(Arrays.asList("start", "1:1:5", "success 1000"), listener.events);
		assertFalse(manager.isDownloading());
	}

	@Test
	public void stopMakesTheNextStepReportStopped() throws Exception {
		// This listener calls stopDownload from inside its first progress callback.
		Recorder stopping = new Recorder() {
			@Override
			public void onProgress(int total, int up, int chapterIndex, int sum) {
				super.onProgress(total, up, chapterIndex, sum);
				manager.stopDownload();
			}
		};
		manager.downloadPurchasedChapters("1001", 1, stopping);
		stopping.await("error");
		// The run covers chapters 1 to 100, so total is 100. The step after the stop reports error
		// 1004.
		assertEquals(Arrays.asList("start", "100:1:1", "error 1004"), stopping.events);
		assertFalse(manager.isDownloading());
	}

	@Test
	public void downloadedChaptersReadBack() throws Exception {
		// Book 1003 has five chapters, so a run from chapter 2 saves chapters 2 to 5.
		manager.downloadPurchasedChapters("1003", 2, listener);
		listener.await("success");
		List<ChapterInfo> saved = manager.getDownloadChapterList("1003");
		// Four chapters, listed in index order from 2.
		assertEquals(4, saved.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 2, saved.get(i).getIndex());
			assertEquals(server.book("1003").text(i + 2), manager.getOfflineChapter("1003", i + 2).getData());
		}
		// The test expects an index-0 query to answer for the chapter saved at index 1. It finds
		// nothing before that file exists, and finds it once it is saved.
		assertFalse(manager.isChapterCached("1003", 0));
		saveChapter("1003", 1, "x");
		assertTrue(manager.isChapterCached("1003", 0));
		assertEquals("x", manager.getOfflineChapter("1003", 0).getData());
	}
}
