/*
 * SQLite helper for gugu_read.db at version 1. onCreate runs only when the file is first created
 * and makes both tables.
 */
package com.iflytek.ggread.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: each book's chapter catalog and the books the user has opened.
 */
public class GuGuDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_CHAPTER_CATALOG = "chapter_catalog";
	public static final String TABLE_HISTORY_BOOK = "history_book";

	public GuGuDBHelper(Context context) {
		super(context, "gugu_read.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key here, so the same book and index can be stored twice; a book's rows
		// accumulate unless deleteChapterItem clears them first.
		db.execSQL("CREATE TABLE " + TABLE_CHAPTER_CATALOG
				+ " (book_id TEXT NOT NULL, chapter_index INTEGER NOT NULL, chapter_name TEXT)");
		// content_id is the primary key, so each book has at most one history row.
		db.execSQL("CREATE TABLE " + TABLE_HISTORY_BOOK + " (content_id TEXT PRIMARY KEY, book_name TEXT, read_type TEXT,"
				+ " item_type INTEGER, fee_chapter_index INTEGER, book_source INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
