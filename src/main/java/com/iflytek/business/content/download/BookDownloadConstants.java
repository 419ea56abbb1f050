package com.iflytek.business.content.download;

import com.iflytek.lab.IflyApplication;

/**
 * Where downloaded books live: one folder a book in the app's files, holding its catalog and a
 * folder of encrypted chapter files.
 */
public class BookDownloadConstants {

    private static final String DIR_BOOKS = IflyApplication.getApp().getFilesDir().getPath() + "/books/";

    /** Catalog of a book: format with the contentId. */
    public static final String PATH_BOOK_CATALOG = DIR_BOOKS + "%s/catalog.eg";

    /** Folder of a book's chapter files: format with the contentId. */
    public static final String DIR_BOOK_CHAPTER = DIR_BOOKS + "%s/chapters";

    /** One chapter file: format with the contentId and the chapter index. */
    public static final String PATH_BOOK_CHAPTER = DIR_BOOK_CHAPTER + "/chapter_%d.html.eg";
}
