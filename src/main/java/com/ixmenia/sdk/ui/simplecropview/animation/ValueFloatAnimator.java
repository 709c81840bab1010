/*
 * Adapts the platform ValueAnimator to the Animation interface. A single animator running from 0
 * to 1 with the given interpolator is built once and reused by every start. This object registers
 * itself as that animator's listener, so each platform callback is forwarded to the
 * AnimationListener, with the interpolated fraction as the update value.
 */
package com.ixmenia.sdk.ui.simplecropview.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class ValueFloatAnimator implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, Animation {
    private ValueAnimator animator;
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

    public ValueFloatAnimator(Interpolator interpolator) {
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void start(long duration) {
        // A negative duration falls back to 150 ms; zero is passed through unchanged.
        if (duration < 0) {
            animator.setDuration(150);
        } else {
            animator.setDuration(duration);
        }
        animator.start();

    }

    @Override
    public void setListener(AnimationListener listener) {
        // A null listener is ignored and the current one is kept.
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        listener.onAnimationEnd();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.onAnimationEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onAnimationStart();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // getAnimatedFraction is the fraction after the interpolator has been applied.
        listener.onAnimationUpdate(animation.getAnimatedFraction());
    }
}
