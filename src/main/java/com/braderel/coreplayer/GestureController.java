/*
 * Turns one-finger horizontal drags on the player view into seeks. The first onScroll of a touch
 * sequence pauses playback by setting speed 0, and saves the start position and the previous
 * speed. Later onScroll calls seek by the drag distance times scrollStep. handleTouch restores the
 * saved speed when the finger lifts or the gesture is cancelled. Callers must route every
 * MotionEvent through handleTouch so that this up/cancel handling runs before the GestureDetector
 * sees the event. Drags are ignored while the player's zoom is not exactly 1.0.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    GestureDetector detector;
    PlaybackController player;
    /**
     * Down time of the gesture whose first scroll has already been handled; a different down time
     * marks a new drag.
     */
    private long lastDownTime = 0;
    private boolean scrolling = false;
    private int savedSpeed = 0;
    /**
     * Milliseconds of seek per pixel of horizontal drag.
     */
    private int scrollStep = 5;
    private long savedPosition = 0;

    public GestureController(Context context, PlaybackController player) {
        super();
        // The detector's timed messages, such as long press and tap confirmation, run on the main
        // looper whatever thread builds this object.
        Handler handler = new Handler(context.getMainLooper());
        detector = new GestureDetector(context, this, handler);
        this.player = player;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null)
            return false;

        // While zoomed, a drag neither pauses nor seeks.
        if (this.player.getZoom() != 1.0) {
            return false;
        }

        // The first onScroll of a drag only pauses playback and consumes the event; its distance
        // is not applied as a seek.
        boolean newScroll = e1.getDownTime() != lastDownTime;

        if (newScroll) {
            this.lastDownTime = e1.getDownTime();
            beginScroll();
            return true;
        }

        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
            return false;
        }

        // distanceX is the previous x minus the current x, so a drag to the right seeks forward:
        // with scrollStep 5, moving 12 pixels right gives distanceX -12 and an offset of +60 ms.
        this.player.seekWithOffset((int)(-1 * distanceX * this.scrollStep), true, false, PlaybackController.TimeBase.Offset_ms);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    // Pauses playback while scrolling and remembers the speed to restore.
    private void beginScroll() {
        // If a new drag begins before endScroll has run, this guard keeps the speed saved by the
        // first drag instead of overwriting it with the paused 0.
        if (this.scrolling)
            return;

        this.scrolling = true;
        // Start position of the drag, which callers read through getSavedPosition.
        this.savedPosition = this.player.getCurrentPosition();

        this.savedSpeed = this.player.getSpeed();

        this.player.setSpeed(0);
    }

    private void endScroll() {
        if (!this.scrolling)
            return;

        this.scrolling = false;

        // Resumes at the speed read in beginScroll, not at a fixed default.
        this.player.setSpeed(this.savedSpeed);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Double taps are consumed but trigger nothing.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    public long getSavedPosition() {
        return this.savedPosition;
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    public boolean handleTouch(MotionEvent event) {

        // The scroll ends before the event reaches the detector, so playback resumes on the same
        // up or cancel event that finishes the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL :
            case MotionEvent.ACTION_UP : {
                if (this.scrolling) {
                    this.endScroll();
                }
                break;
            }
        }

        return this.detector.onTouchEvent(event);
    }

    /**
     * Takes effect on the next onScroll. No range check is made, so 0 turns drag seeking off and a
     * negative value reverses its direction.
     */
    public void setScrollStep(int step) {
        this.scrollStep = step;
    }
}
