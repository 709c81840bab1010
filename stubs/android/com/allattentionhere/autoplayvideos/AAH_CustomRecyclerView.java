// Stand-in (stubs/android) for the com.allattentionhere.autoplayvideos library, which no registry serves; see the README.
package com.allattentionhere.autoplayvideos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the autoplayvideos library's AAH_CustomRecyclerView: on every scroll event, plays
 * the video of every row shown at least visiblePercent and pauses the others; can download the
 * videos beforehand into the cache, from where the rows then play them.
 */
public class AAH_CustomRecyclerView extends RecyclerView {
    private Activity activity;
    private boolean downloadVideos;
    private float visiblePercent = 100;

    public AAH_CustomRecyclerView(Context context) {
        this(context, null);
    }

    public AAH_CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    playAvailableVideos();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                playAvailableVideos();
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                ViewHolder holder = getChildViewHolder(view);
                if (holder instanceof AAH_CustomViewHolder) {
                    ((AAH_CustomViewHolder) holder).release();
                }
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDownloadVideos(boolean downloadVideos) {
        this.downloadVideos = downloadVideos;
    }

    public void setVisiblePercent(float visiblePercent) {
        this.visiblePercent = visiblePercent;
    }

    void playAvailableVideos() {
        Rect shown = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (!(holder instanceof AAH_CustomViewHolder) || ((AAH_CustomViewHolder) holder).getVideoUrl() == null) {
                continue;
            }
            AAH_CustomViewHolder row = (AAH_CustomViewHolder) holder;
            View view = (View) row.getAAH_ImageView().getParent();
            boolean visible = view.getHeight() > 0 && view.getLocalVisibleRect(shown)
                    && shown.height() * 100f / view.getHeight() >= visiblePercent;
            if (visible && !row.isPaused() && !row.isPlaying()) {
                row.playVideo();
            } else if (!visible && row.isPlaying()) {
                row.pauseVideo();
            }
        }
    }

    public void stopVideos() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof AAH_CustomViewHolder) {
                ((AAH_CustomViewHolder) holder).release();
            }
        }
    }

    /** Downloads the videos into the cache (when downloads are on), one after another. */
    public void preDownload(List<String> urls) {
        if (!downloadVideos || urls.isEmpty()) {
            return;
        }
        final Context context = activity != null ? activity : getContext();
        final List<String> todo = new ArrayList<>(urls);
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            for (String url : todo) {
                File copy = cached(context, url);
                if (copy.exists()) {
                    continue;
                }
                File part = new File(copy.getPath() + ".part");
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        continue;
                    }
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    part.renameTo(copy);
                } catch (Exception e) {
                    e.printStackTrace();
                    part.delete();
                }
            }
        }).start();
    }

    /** Where a video's downloaded copy is kept. */
    static File cached(Context context, String url) {
        File dir = new File(context.getCacheDir(), "aah_videos");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + ".mp4");
    }
}
