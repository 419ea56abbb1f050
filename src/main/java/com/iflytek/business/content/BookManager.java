package com.iflytek.business.content;

public class BookManager {

    private static BookManager mInstance;

    public static synchronized BookManager getInstance() {
        if (mInstance == null) {
            mInstance = new BookManager();
        }
        return mInstance;
    }

    /**
     * Free when the book sets no fee chapter (none, empty or 0) or the chapter comes before it.
     */
    public boolean isChapterFree(int chapterIndex, String feeChapterIndex) {
        int fee = 0;
        try {
            fee = Integer.parseInt(feeChapterIndex);
        } catch (NumberFormatException e) {
            // no fee chapter set
        }
        return fee <= 0 || chapterIndex < fee;
    }
}
