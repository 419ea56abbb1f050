package com.iflytek.ggread.config;

import com.iflytek.lab.util.Logging;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs the events.
 */
public class DataCollection {

    public static void collectDownLoadChapter(String bookId, String count, String type) {
        Logging.d("DataCollection", "downLoadChapter bookId=" + bookId + " count=" + count + " type=" + type);
    }
}
