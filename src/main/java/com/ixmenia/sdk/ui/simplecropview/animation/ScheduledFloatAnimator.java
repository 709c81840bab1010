/*
 * Drives a 0-to-1 animation value by polling the clock on a new single-thread scheduled executor
 * created by each start. start sets the duration, calls onAnimationStart on the caller's thread,
 * records the start time and schedules frameTask. Each frame maps the elapsed fraction through the
 * interpolator and reports it. The first frame past the duration reports the end and shuts the
 * executor down, so update and end callbacks arrive on the executor thread.
 */
package com.ixmenia.sdk.ui.simplecropview.animation;

import android.os.SystemClock;
import android.view.animation.Interpolator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledFloatAnimator implements Animation {
    /**
     * 1000 / 30 = 33.33, rounded to 33 ms between frames, about 30 per second.
     */
    private static final int frameIntervalMs = Math.round(1000f / 30);
    ScheduledExecutorService executor;
    long duration;
    long startTime;
    boolean running = false;
    private Interpolator interpolator;
    /**
     * No-op default, so callbacks need no null check before a listener is set.
     */
    private AnimationListener listener = new AnimationListener() {
        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationUpdate(float value) {

        }

        @Override
        public void onAnimationEnd() {

        }
    };

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // Strictly greater: with duration 150, the frames near 0, 33, 66, 99 and 132 report
            // values, and the one near 165 ends the animation.
            if (elapsed > duration) {
                running = false;
                listener.onAnimationEnd();
                executor.shutdown();
                return;
            }

            // The cap keeps interpolators that go past 1 from reporting more than 1; at elapsed
            // 132 of 150 the input is 0.88.
            float value = Math.min(interpolator.getInterpolation((float) elapsed / duration), 1f);
            listener.onAnimationUpdate(value);
        }
    };

    public ScheduledFloatAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void cancel() {
        running = false;
        executor.shutdown();
        listener.onAnimationEnd();
    }

    @Override
    public void start(long duration) {
        if (duration < 0) {
            this.duration = 150;
        } else {
            this.duration = duration;
        }
        running = true;
        listener.onAnimationStart();
        startTime = SystemClock.uptimeMillis();

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(frameTask, 0, frameIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setListener(AnimationListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }
}
