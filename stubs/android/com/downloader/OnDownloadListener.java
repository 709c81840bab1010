package com.downloader;

/**
 * Stands in for PRDownloader's listener (the library is not served by the registry): told on the
 * main thread when a download has finished or failed.
 */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
