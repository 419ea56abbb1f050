package com.iflytek.business.content.download;

public interface IChapterDownloadListener {

    void onStart();

    /**
     * @param total        chapters in the run
     * @param up           position of this chapter in the run, from 1
     * @param chapterIndex the chapter's index
     * @param sum          unused by the downloader (always 0)
     */
    void onProgress(int total, int up, int chapterIndex, int sum);

    void onSuccess(String filename);

    void onError(int error);
}
