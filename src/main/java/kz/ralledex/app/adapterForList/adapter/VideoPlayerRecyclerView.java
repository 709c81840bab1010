/*
 * Whenever scrolling stops, or a row attaches while nothing plays, picks the row showing the most
 * pixels and moves one shared VideoView into that row's container. The scroll and attach listeners
 * call playVideo, which stops the previous row through stopVideo before starting the next. The
 * prepared callback then stores the MediaPlayer, so that setVolume can apply the shared muted
 * flag. mediaObjects must be the adapter's list, since holder positions index it.
 */
package kz.ralledex.app.adapterForList.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kz.ralledex.app.R;
import kz.ralledex.app.adapterForList.objected.MediaObject;

/**
 * The feed list of testLenta: plays the video of the most visible row in that row's
 * media_container with the platform's player, muted until its volume control is tapped.
 */
public class VideoPlayerRecyclerView extends RecyclerView {
    private ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    private VideoView videoView;
    private android.media.MediaPlayer player;
    /**
     * The holder now hosting videoView, or null; when set, videoView is non-null, because
     * playVideo creates the view before assigning it.
     */
    private VideoPlayerViewHolder playing;
    /**
     * One flag for all rows, so a row played later keeps the last choice.
     */
    private boolean muted = true;

    public VideoPlayerRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public VideoPlayerRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    playVideo();
                }
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (playing == null) {
                    // Posted so the check runs after layout, when the new rows have their visible
                    // sizes.
                    post(() -> playVideo());
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Only the row that hosts the video matters; other rows leaving the screen change
                // nothing.
                if (playing != null && playing.itemView == view) {
                    stopVideo();
                }
            }
        });
    }

    public void setMediaObjects(ArrayList<MediaObject> mediaObjects) {
        this.mediaObjects = mediaObjects;
    }

    /** Plays the most visible row's video; an image row stops the playing one. */
    void playVideo() {
        VideoPlayerViewHolder best = null;
        int bestHeight = 0;
        Rect shown = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // getLocalVisibleRect is false for a row fully off screen. With rows showing 300 and
            // 500 pixels the second wins, and on a tie the earlier child stays.
            if (child.getTag() instanceof VideoPlayerViewHolder && child.getLocalVisibleRect(shown) && shown.height() > bestHeight) {
                best = (VideoPlayerViewHolder) child.getTag();
                bestHeight = shown.height();
            }
        }
        if (best == null || best == playing) {
            return;
        }
        // Stopping comes before the type check, so landing on an image row ends the old video
        // without starting one.
        stopVideo();
        int position = best.getAdapterPosition();
        // NO_POSITION comes when the holder was removed or the adapter has pending updates.
        if (position == NO_POSITION || position >= mediaObjects.size() || "image".equals(mediaObjects.get(position).getType())) {
            return;
        }
        if (videoView == null) {
            videoView = new VideoView(getContext());
            videoView.setOnPreparedListener(mp -> {
                player = mp;
                mp.setLooping(true);
                setVolume();
                if (playing != null) {
                    playing.progressBar.setVisibility(GONE);
                    playing.thumbnail.setVisibility(GONE);
                }
            });
            // Returning true marks the error handled, so VideoView shows no error dialog of its
            // own.
            videoView.setOnErrorListener((mp, what, extra) -> {
                if (playing != null) {
                    playing.progressBar.setVisibility(GONE);
                }
                return true;
            });
        }
        playing = best;
        // Index 0 puts the video behind the row's other children until the prepared callback hides
        // the thumbnail.
        best.media_container.addView(videoView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        best.progressBar.setVisibility(VISIBLE);
        best.volumeControl.setVisibility(VISIBLE);
        best.volumeControl.setOnClickListener(v -> {
            muted = !muted;
            setVolume();
        });
        // player was cleared by stopVideo, so here only the icon changes; the prepared callback
        // applies the volume.
        setVolume();
        videoView.setVideoPath(mediaObjects.get(position).getMedia_url());
        videoView.start();
    }

    private void setVolume() {
        if (playing != null) {
            playing.volumeControl.setImageResource(muted ? R.drawable.ic_soundoff : R.drawable.ic_sound_on);
        }
        if (player != null) {
            try {
                // The player throws IllegalStateException in some states; it is logged and the
                // icon stays as set.
                player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopVideo() {
        if (playing == null) {
            return;
        }
        videoView.stopPlayback();
        playing.media_container.removeView(videoView);
        playing.thumbnail.setVisibility(VISIBLE);
        playing.progressBar.setVisibility(GONE);
        playing.volumeControl.setVisibility(GONE);
        // Clearing player keeps setVolume from touching the player of the stopped row.
        playing = null;
        player = null;
    }

    /** Stops and lets go of the player; the next row to play makes a new one. */
    public void releasePlayer() {
        stopVideo();
        videoView = null;
    }
}
