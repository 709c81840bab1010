// Stand-in (stubs/android) for the com.allattentionhere.autoplayvideos library, which no registry serves; see the README.
package com.allattentionhere.autoplayvideos;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

/**
 * Stand-in for the autoplayvideos library's AAH_CustomViewHolder: a row whose AAH_VideoImage
 * plays its video URL (a downloaded copy when there is one) with the platform's player.
 */
public class AAH_CustomViewHolder extends RecyclerView.ViewHolder {
    private final AAH_VideoImage videoImage;
    private String imageUrl;
    private String videoUrl;
    private boolean looping;
    private boolean paused;
    private boolean muted;
    private boolean started;
    private MediaPlayer player;

    public AAH_CustomViewHolder(View itemView) {
        super(itemView);
        videoImage = find(itemView);
    }

    private static AAH_VideoImage find(View view) {
        if (view instanceof AAH_VideoImage) {
            return (AAH_VideoImage) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AAH_VideoImage found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setVideoUrl(String videoUrl) {
        if (videoUrl == null ? this.videoUrl != null : !videoUrl.equals(this.videoUrl)) {
            release();
        }
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public ImageView getAAH_ImageView() {
        return videoImage.imageView;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return videoImage != null && videoImage.videoView.isPlaying();
    }

    public void playVideo() {
        if (videoUrl == null || videoImage == null) {
            return;
        }
        if (!started) {
            started = true;
            File copy = AAH_CustomRecyclerView.cached(itemView.getContext(), videoUrl);
            videoImage.videoView.setOnPreparedListener(mp -> {
                player = mp;
                mp.setLooping(looping);
                setVolume();
                videoStarted();
            });
            videoImage.videoView.setOnErrorListener((mp, what, extra) -> true);
            videoImage.videoView.setVideoPath(copy.exists() ? copy.getPath() : videoUrl);
            videoImage.videoView.start();
        } else {
            videoImage.videoView.start();
            if (player != null) {
                videoStarted();
            }
        }
    }

    /** Called when the video starts playing: the picture gives way to it. */
    public void videoStarted() {
        videoImage.imageView.setVisibility(View.INVISIBLE);
    }

    public void pauseVideo() {
        if (videoImage != null && started) {
            videoImage.videoView.pause();
        }
    }

    public void muteVideo() {
        muted = true;
        setVolume();
    }

    public void unmuteVideo() {
        muted = false;
        setVolume();
    }

    private void setVolume() {
        if (player != null) {
            try {
                player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops the playback and shows the picture again. */
    void release() {
        if (videoImage != null && started) {
            videoImage.videoView.stopPlayback();
            videoImage.imageView.setVisibility(View.VISIBLE);
        }
        started = false;
        player = null;
    }
}
