// Stand-in (stubs/android) for the com.rygelouv.audiosensei.player library, which no registry serves; see the README.
package com.rygelouv.audiosensei.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * Stand-in for the audiosensei player view: a play/pause button over a MediaPlayer for the file
 * set with setAudioTarget.
 */
public class AudioSenseiPlayerView extends LinearLayout {
    private final ImageButton button;
    private MediaPlayer player;
    private String target;

    public AudioSenseiPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a play/pause button is built here, with no seek bar or elapsed time, unlike the
        // library's player view.
        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_media_play);
        button.setOnClickListener(v -> toggle());
        addView(button);
    }

    public void setAudioTarget(String path) {
        release();
        target = path;
    }

    private void toggle() {
        if (player != null && player.isPlaying()) {
            player.pause();
            button.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(target);
                player.prepare();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                release();
                return;
            }
            player.setOnCompletionListener(mp -> button.setImageResource(android.R.drawable.ic_media_play));
        }
        player.start();
        button.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        button.setImageResource(android.R.drawable.ic_media_play);
    }
}
