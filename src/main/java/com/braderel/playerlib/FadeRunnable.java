/*
 * Describes one fade of the player's overlay controls and, when run, drives it with a
 * ValueAnimator kept on the view. Bit 1 of flags selects the controls layout, timeline and content
 * view; bit 2 selects the channel switcher and the title. run cancels any animator still held in
 * view.fadeAnimator, then starts a new one from startAlpha to endAlpha. Its update listener feeds
 * each value to applyAlpha, and its lifecycle listener sets visibility at start and end.
 */
package com.braderel.playerlib;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class FadeRunnable implements Runnable
{
    final GStreamerSurfaceView view;
    final int flags;
    final int startAlpha;
    final int endAlpha;
    final int duration;
    final boolean visible;
    private GStreamerSurfaceView.IntCombiner combiner;
    boolean showMainViews;
    boolean showPanel;
    FadeRunnable(GStreamerSurfaceView view, int flags, int startAlpha, int endAlpha, int duration, boolean visible) {
        this.view = view;
        this.flags = flags;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.duration = duration;
        this.visible = visible;

        // Example: flags 3 sets both, flags 1 only the main views, and 255 also sets both because
        // bits 1 and 2 are on.
        showMainViews = (flags & 1) != 0;
        showPanel = (flags & 2) != 0;

        // A fade-in takes the larger of the animated and current alpha, and any other fade takes
        // the smaller, so alpha only moves in the fade's direction; equal start and end alphas
        // pick min.
        combiner = startAlpha < endAlpha
            ?
            new GStreamerSurfaceView.IntCombiner() {
                @Override
                public int combine(int a, int b) {
                    return Math.max(a, b);
                }
            }
            :
            new GStreamerSurfaceView.IntCombiner() {
                @Override
                public int combine(int a, int b) {
                    return Math.min(a, b);
                }
            };
    }
    final void applyAlpha(int alpha) {
        if(showMainViews) {
            ViewGroup controlsLayout = view.mainPlayer.controlsLayout;
            // Each float alpha is scaled to 0..255, truncated, combined with the animated value
            // and divided back; a fade-out at 128 over a view at 1.0 gives min(128, 255) / 255,
            // about 0.502.
            controlsLayout.setAlpha(combiner.combine(alpha, (int)(controlsLayout.getAlpha()*255))/255.0f);
            View timeLine = view.mainPlayer.timeLine;
            timeLine.setAlpha(combiner.combine(alpha, (int)(timeLine.getAlpha()*255))/255.0f);
            View contentView = view.mainPlayer.contentView;
            contentView.setAlpha(combiner.combine(alpha, (int)(contentView.getAlpha()*255))/255.0f);
        }
        if(showPanel) {
            LinearLayout channelSwitcher = view.mainPlayer.channelSwitcher;
            channelSwitcher.setAlpha(combiner.combine(alpha, (int)(channelSwitcher.getAlpha()*255))/255.0f);
            // The title runs opposite to the combiners: on a fade-in it takes the smaller of the
            // animated and current value, on a fade-out the larger.
            int targetAlpha = startAlpha < endAlpha
                ? Math.min(alpha, (int)(255 * view.mainPlayer.titleText.getAlpha()))
                : Math.max(alpha, (int)(255 * view.mainPlayer.titleText.getAlpha()));
            // The title alpha is only touched in landscape; in portrait it keeps whatever it had.
            if(view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (view.getPlayer() == null || view.getPlayer().getCorePlayer() == null
                    || !view.getPlayer().getCorePlayer().isLive()) {
                    // Without a player or while not live, the title stays fully opaque.
                    view.mainPlayer.titleText.setAlpha(1.0f);
                } else {
                    view.mainPlayer.titleText.setAlpha(targetAlpha / 255f);
                }
            }
        }
    }
    @Override
    public void run() {
        // For a started animator, cancelling runs FadeAnimatorListener.onAnimationCancel on the
        // old run, settling its views at their end alpha before the new animator is stored.
        if(view.fadeAnimator != null)
            view.fadeAnimator.cancel();
        view.fadeAnimator = ValueAnimator.ofInt(startAlpha, endAlpha);

        // Duration is in milliseconds; callers in GStreamerSurfaceView pass 500.
        view.fadeAnimator.setDuration(duration);
        view.fadeAnimator.addListener(new FadeAnimatorListener(this));
        view.fadeAnimator.addUpdateListener(new FadeUpdateListener(this));
        view.fadeAnimator.start();
    }
}
