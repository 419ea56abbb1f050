/*
 * Writes the chapter catalog table. Each call opens its own GuGuDBHelper and closes it before
 * returning. Because both methods are synchronized on the singleton, a delete and a save can't
 * interleave.
 */
package com.iflytek.ggread.db.db_manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.db.GuGuDBHelper;
import com.iflytek.ggread.mvp.bean.Chapter;

import java.util.List;

/**
 * The chapters of each book's catalog: book id, index and name.
 */
public class ChapterCatalogManager {

	private static ChapterCatalogManager mInstance;

	public static synchronized ChapterCatalogManager getInstance() {
		if (mInstance == null) {
			mInstance = new ChapterCatalogManager();
		}
		return mInstance;
	}

	/**
	 * Removes every row for bookId; if there are none, nothing changes.
	 */
	public synchronized void deleteChapterItem(String bookId) {
		GuGuDBHelper helper = new GuGuDBHelper(GuGuApp.getContext());
		helper.getWritableDatabase().delete(GuGuDBHelper.TABLE_CHAPTER_CATALOG, "book_id = ?", new String[] {bookId});
		helper.close();
	}

	public synchronized void saveChapterCatalog(List<Chapter> chapters) {
		GuGuDBHelper helper = new GuGuDBHelper(GuGuApp.getContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		// A single transaction, so all rows commit together. An exception skips
		// setTransactionSuccessful, and endTransaction then rolls the batch back.
		db.beginTransaction();
		try {
			for (Chapter chapter : chapters) {
				ContentValues values = new ContentValues();
				// Each chapter's own book id is stored, so one list can hold chapters of several
				// books.
				values.put("book_id", chapter.getBookId());
				values.put("chapter_index", chapter.getChapterIndex());
				values.put("chapter_name", chapter.getChapterName());
				db.insert(GuGuDBHelper.TABLE_CHAPTER_CATALOG, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Closed in finally, whether the batch commits or rolls back.
			helper.close();
		}
	}
}
