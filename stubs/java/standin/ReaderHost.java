package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.activity.GuGuBookReadActivity;
import com.iflytek.ggread.mvp.bean.Bookmark;
import com.iflytek.ggread.mvp.bean.GuGuBook;
import com.txtydq.novel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start: Robolectric stands in for the device. It points the app at the
 * stand-in server, launches the reader the way a launcher would (a book, a selected chapter, two
 * bookmarks) and saves what the screen shows to target/reader-start.png.
 * Run: mvn -q test -Dtest=ReaderHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderHost {

	/** Points the app at the stand-in server and returns it. */
	public static StandInServer server() throws Exception {
		StandInServer server = StandInServer.shared();
		VersionInfo.setSeverAddress(server.interfaceAddress(), RuntimeEnvironment.getApplication());
		return server;
	}

	/** The book as the shelf hands it to the reader. */
	public static GuGuBook book(String id) throws Exception {
		StandInServer.Book data = server().book(id);
		GuGuBook book = new GuGuBook();
		book.setContentID(data.id);
		book.setBookName(data.name);
		book.setFeeChapterIndex(data.feeChapterIndex);
		book.setBookSource(data.bookSource);
		return book;
	}

	public static Intent intent(GuGuBook book, int chapterIndex, ArrayList<Bookmark> bookmarks) {
		return new Intent(RuntimeEnvironment.getApplication(), GuGuBookReadActivity.class).putExtra("book", book)
				.putExtra("chapterIndex", chapterIndex).putExtra("bookmarks", bookmarks);
	}

	public static GuGuBookReadActivity launch(Intent intent) {
		return Robolectric.buildActivity(GuGuBookReadActivity.class, intent).setup().get();
	}

	/** Runs the main looper until done holds; fails after 20 seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static Bookmark bookmark(int chapterIndex, String chapterName, int position, int totalCount, String time) {
		Bookmark bookmark = new Bookmark();
		bookmark.chapterIndex = chapterIndex;
		bookmark.chapterName = chapterName;
		bookmark.position = position;
		bookmark.totalCount = totalCount;
		bookmark.bookmarkTime = time;
		return bookmark;
	}

	@Test
	public void start() throws Exception {
		ArrayList<Bookmark> bookmarks = new ArrayList<>();
		bookmarks.add(bookmark(3, "第3章 风起", 10, 40, "2026-12-01 21:30"));
		bookmarks.add(bookmark(52, "第52章 归途", 30, 40, "2026-12-02 22:10"));
		Activity activity = launch(intent(book("1001"), 3, bookmarks));
		View list = activity.findViewById(R.id.bookCatalogList);
		idleUntil(() -> list.isShown());
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/reader-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/reader-start.png");
	}
}
