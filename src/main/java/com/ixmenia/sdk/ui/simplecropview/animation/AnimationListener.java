/*
 * Callbacks for an animation's start, each update carrying a float value, and its end.
 */
package com.ixmenia.sdk.ui.simplecropview.animation;

public interface AnimationListener {
    void onAnimationStart();

    void onAnimationUpdate(float value);

    void onAnimationEnd();
}
