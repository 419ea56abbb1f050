/*
 * Receives the outcome of one catalog download; onSuccess gets the saved file's path.
 */
package com.iflytek.business.content.download;

public interface ICatalogDownloadListener {

    void onStart();

    void onSuccess(String filename);

    void onError(int error);
}
