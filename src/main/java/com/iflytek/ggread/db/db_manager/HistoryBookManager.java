/*
 * Stores and looks up opened books in the history-book table through GuGuDBHelper, mapping six
 * columns to and from GuGuBook fields. One lazily created instance serves all callers. Both
 * methods are synchronized on that instance, so a read and a write through this class never
 * overlap. Each call opens its own helper and closes it before returning. A save that conflicts
 * with a table constraint replaces the old row instead of failing.
 */
package com.iflytek.ggread.db.db_manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.db.GuGuDBHelper;
import com.iflytek.ggread.mvp.bean.GuGuBook;

/**
 * The books the user has opened.
 */
public class HistoryBookManager {

	private static HistoryBookManager mInstance;

	/**
	 * Synchronized and static, so two threads calling at once cannot create two instances.
	 */
	public static synchronized HistoryBookManager getInstance() {
		if (mInstance == null) {
			mInstance = new HistoryBookManager();
		}
		return mInstance;
	}

	/**
	 * The book saved under that id, or null.
	 */
	public synchronized GuGuBook getBookById(String contentId) {
		GuGuDBHelper helper = new GuGuDBHelper(GuGuApp.getContext());
		// Null columns selects all columns, and the "?" is bound to contentId rather than joined
		// into the SQL text.
		Cursor cursor = helper.getReadableDatabase().query(GuGuDBHelper.TABLE_HISTORY_BOOK, null, "content_id = ?",
				new String[] {contentId}, null, null, null);
		GuGuBook book = null;
		// Only the first matching row is read. No match leaves book null, which the caller
		// receives.
		if (cursor.moveToFirst()) {
			book = new GuGuBook();
			book.setContentID(cursor.getString(cursor.getColumnIndexOrThrow("content_id")));
			book.setBookName(cursor.getString(cursor.getColumnIndexOrThrow("book_name")));
			book.setReadType(cursor.getString(cursor.getColumnIndexOrThrow("read_type")));
			book.setItemType(cursor.getInt(cursor.getColumnIndexOrThrow("item_type")));
			book.setFeeChapterIndex(cursor.getInt(cursor.getColumnIndexOrThrow("fee_chapter_index")));
			book.setBookSource(cursor.getInt(cursor.getColumnIndexOrThrow("book_source")));
		}
		// The cursor is closed before its helper, and both are closed on every path that does not
		// throw.
		cursor.close();
		helper.close();
		return book;
	}

	public synchronized void saveHistoryBook(GuGuBook book) {
		ContentValues values = new ContentValues();
		values.put("content_id", book.getContentID());
		values.put("book_name", book.getBookName());
		values.put("read_type", book.getReadType());
		values.put("item_type", book.getItemType());
		values.put("fee_chapter_index", book.getFeeChapterIndex());
		values.put("book_source", book.getBookSource());
		// The book's fields are copied into values before the database is opened, so the
		// connection is held only for the insert.
		GuGuDBHelper helper = new GuGuDBHelper(GuGuApp.getContext());
		helper.getWritableDatabase().insertWithOnConflict(GuGuDBHelper.TABLE_HISTORY_BOOK, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		helper.close();
	}
}
