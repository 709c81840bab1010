// Stand-in (stubs/android) for the com.devlomi.record_view library, which no registry serves; see the README.
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Stand-in for the record_view library's view: shows the running time while its RecordButton is
 * held. Sliding the finger left by a third of the screen cancels; a release under a second is
 * reported as too short, otherwise as finished with the time held.
 */
public class RecordView extends TextView {
    private OnRecordListener listener;
    private long startedAt;
    private float startX;
    private boolean recording;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            setText(String.format(Locale.ROOT, "%d:%02d  ‹ влево — отмена", seconds / 60, seconds % 60));
            postDelayed(this, 1000);
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    void start(float x) {
        startX = x;
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
        setVisibility(View.VISIBLE);
        tick.run();
        if (listener != null) {
            listener.onStart();
        }
    }

    void move(float x) {
        if (recording && startX - x > getResources().getDisplayMetrics().widthPixels / 3f) {
            cancel();
        }
    }

    void cancel() {
        if (stop() && listener != null) {
            listener.onCancel();
        }
    }

    void finish() {
        long held = SystemClock.elapsedRealtime() - startedAt;
        if (stop() && listener != null) {
            if (held < 1000) {
                listener.onLessThanSecond();
            } else {
                listener.onFinish(held);
            }
        }
    }

    private boolean stop() {
        boolean was = recording;
        recording = false;
        removeCallbacks(tick);
        setVisibility(View.GONE);
        return was;
    }
}
