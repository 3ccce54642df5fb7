/*
 * Forwards each animated integer alpha from a fade's ValueAnimator to FadeRunnable.applyAlpha,
 * once per animation frame.
 */
package com.braderel.playerlib;

import android.animation.ValueAnimator;

class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final FadeRunnable fade;
    FadeUpdateListener(FadeRunnable fade) {
        this.fade = fade;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator a) {
        int alpha = (Integer)a.getAnimatedValue();
        fade.applyAlpha(alpha);
    }
}
