/*
 * Contract for an animation that runs for a given duration, can be cancelled, and reports to a
 * listener.
 */
package com.ixmenia.sdk.ui.simplecropview.animation;

public interface Animation {
    void start(long duration);

    void cancel();

    void setListener(AnimationListener listener);
}
