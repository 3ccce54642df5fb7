/*
 * Keeps the views touched by a FadeRunnable consistent at both ends of its animator's run. At
 * start, the selected groups are made visible and set to the start alpha, so the fade shows from
 * its first frame. At end or cancel, the view's fadeAnimator slot is cleared, each selected group
 * takes its final visibility from the runnable's visible flag, and the end alpha is applied.
 */
package com.braderel.playerlib;

import android.animation.Animator;
import android.view.View;

class FadeAnimatorListener implements Animator.AnimatorListener
{
    final FadeRunnable fade;
    FadeAnimatorListener(FadeRunnable fade) {
        this.fade = fade;
    }
    @Override
    public void onAnimationCancel(Animator a) {
        // Clearing the slot first means FadeRunnable.run finds nothing to cancel and stores the
        // next animator in its place.
        fade.view.fadeAnimator = null;
        if(fade.showMainViews) {
            fade.view.mainPlayer.timeLine.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
            fade.view.mainPlayer.contentView.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
        }
        if(fade.showPanel) {
            fade.view.mainPlayer.channelSwitcher.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
        }
        fade.applyAlpha(fade.endAlpha);
    }
    @Override
    public void onAnimationEnd(Animator a) {
        fade.view.fadeAnimator = null;
        if(fade.showMainViews) {
            fade.view.mainPlayer.timeLine.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
            fade.view.mainPlayer.contentView.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
        }
        if(fade.showPanel) {
            fade.view.mainPlayer.channelSwitcher.setVisibility(fade.visible ? View.VISIBLE : View.INVISIBLE);
        }
        fade.applyAlpha(fade.endAlpha);
    }
    @Override
    public void onAnimationRepeat(Animator a) {
    }
    @Override
    public void onAnimationStart(Animator a) {
        if(fade.showMainViews) {
            fade.view.mainPlayer.timeLine.setVisibility(View.VISIBLE);
            fade.view.mainPlayer.contentView.setVisibility(View.VISIBLE);
        }
        if(fade.showPanel) {
            fade.view.mainPlayer.channelSwitcher.setVisibility(View.VISIBLE);
        }
        // Through the runnable's combiner, this never lowers alpha on a fade-in or raises it on a
        // fade-out.
        fade.applyAlpha(fade.startAlpha);
    }
}
