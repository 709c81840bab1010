// Stand-in (stubs/android) for the com.downloader library, which no registry serves; see the README.
package com.downloader;

/**
 * Stands in for PRDownloader's listener (the library is not served by the registry): told on the
 * main thread when a download has finished or failed.
 */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
