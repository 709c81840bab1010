// Stand-in (stubs/android) for the com.downloader library, which no registry serves; see the README.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Stands in for PRDownloader (not served by the registry): download(url, dirPath, fileName)
 * .build().start(listener) fetches the URL with OkHttp into dirPath/fileName and tells the
 * listener on the main thread.
 */
public final class PRDownloader {
    private static final OkHttpClient client = new OkHttpClient();

    private PRDownloader() {
    }

    public static Download download(String url, String dirPath, String fileName) {
        return new Download(url, new File(dirPath, fileName));
    }

    public static final class Download {
        private final String url;
        private final File file;

        Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public Download build() {
            return this;
        }

        /**
         * start here returns nothing and gives no download id, unlike PRDownloader, whose start
         * returns an int id that can be used to pause, resume or cancel that download.
         */
        public void start(final OnDownloadListener listener) {
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    tell(listener, new Error(e.toString()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        file.getParentFile().mkdirs();
                        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                            sink.writeAll(response.body().source());
                        }
                        tell(listener, null);
                    } catch (IOException e) {
                        tell(listener, new Error(e.toString()));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }

    private static void tell(final OnDownloadListener listener, final Error error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(error);
                }
            }
        });
    }
}
