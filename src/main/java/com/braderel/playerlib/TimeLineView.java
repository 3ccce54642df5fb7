/*
 * Draws a horizontal playback timeline over a window of visibleMinutes centred on the current
 * position, and turns drags, taps and pinches into new positions. setCurrentPosition is the hub:
 * it pulls buffer bounds and live state from the PlaybackController, recomputes windowStart,
 * startX, endX and remainingSeconds, and invalidates. onDraw then measures the drawable area and
 * paints ticks, base line, out-of-range stretches, position markers and marker thumbnails, in that
 * order. Pinches change scaleRatio and visibleMinutes; scrolls and taps map finger offsets to
 * clamped times and report them through OnTimeLineChangeListener. timeToX uses the width from the
 * last onDraw, so positions set before the first draw map with a zero width.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.braderel.coreplayer.PlaybackController;
import com.braderel.coreplayer.PlayerMarker;

public class TimeLineView extends View{

    private float downX;
    /**
     * X of the buffer start, or 0 when the buffer starts at or before the window's left edge.
     */
    float startX;
    /**
     * X of the current position while live, otherwise of mediaEnd.
     */
    private float endX;
    private float timelineWidth;
    private float timelineHeight;
    /**
     * Timestamp in ms at the left edge of the visible window.
     */
    private long windowStart =0;
    private long mediaEnd = 0;
    long mediaStart;
    private float currentZoom;
    private float minZoom;
    private float maxZoom;
    private float scaleStep;
    private float touchX;
    /**
     * currentPosition captured at ACTION_DOWN; scroll and tap offsets are measured from it rather
     * than accumulated.
     */
    private long downPosition;
    public int baseSpan = 3;
    private int visibleMinutes;
    private float textSize;
    private int textColor;
    private int thumbColor;
    private int highlightColor;
    private int playedColor;
    private int positionColor;
    private int endMarkerColor;
    /**
     * Zoom level, 1 to 9 when set by pinching; larger values show more minutes.
     */
    private int scaleRatio;
    private TextPaint timePaint;
    private TextPaint baseLinePaint;
    private TextPaint playedPaint;
    private TextPaint minorTickPaint;
    private TextPaint majorTickPaint;
    private TextPaint positionPaint;
    private TextPaint endMarkerPaint;
    private int leftPadding;
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;
    private Bitmap thumbnail;
    private TextPaint thumbPaint;
    private ScaleGestureDetector scaleDetector;
    private boolean multiTouch;
    private long currentPosition;
    PlaybackController player;
    /**
     * Pixel gap between the base line and the bottom of a thumbnail stalk.
     */
    private float thumbOffset;
    private boolean playing;
    private MarkerStore markerManager;
    private boolean compactLabels;
    private OnTimeLineChangeListener changeListener;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private GestureDetector gestureDetector;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 0;
        baseSpan = 3;
        visibleMinutes = baseSpan;

        textColor = getResources().getColor(R.color.mirage);
        endMarkerColor = getResources().getColor(R.color.mirage);
        positionColor = getResources().getColor(R.color.mirage);
        playedColor = getResources().getColor(R.color.mirage);
        highlightColor = getResources().getColor(R.color.mirage);
        thumbColor = getResources().getColor(R.color.mirage);

        currentZoom = 1;
        minZoom = 1;
        maxZoom = 2;
        scaleStep = 0.125f;
        scaleRatio = 1;

        leftPadding = getPaddingLeft();
        topPadding = getPaddingTop();
        rightPadding = getPaddingRight();
        bottomPadding = getPaddingBottom();
        thumbOffset = 20;
        playing = false;
        compactLabels = false;
        initView(context, attrs, 0);
    }

    private void applyColors(){
        timePaint.setTextSize(textSize);
        timePaint.setColor(textColor);
        minorTickPaint.setColor(textColor);
        majorTickPaint.setColor(textColor);
        baseLinePaint.setColor(highlightColor);
        playedPaint.setColor(playedColor);
        positionPaint.setColor(positionColor);
        thumbPaint.setColor(thumbColor);
        endMarkerPaint.setColor(endMarkerColor);
    }

    private boolean isCompactLabelsEnabled() {
        return getResources().getBoolean(R.bool.compact_labels);
    }

    private void drawBaseLine(Canvas canvas){
        canvas.drawLine(leftPadding, timelineHeight/2, timelineWidth, timelineHeight/2, baseLinePaint);
    }

    private void drawMarkers(Canvas canvas){
        // While live, only one tick is drawn, at the current position in the end-marker paint;
        // otherwise both the position and the end get a tick. Each tick reaches 28 px above and
        // below the centre line.
        float currentX = timeToX(currentPosition);
        float endMarkerX = timeToX(playing ? currentPosition : mediaEnd);
        float tickSize=28;
        if(!playing){
            canvas.drawLine(currentX, timelineHeight/2+tickSize, currentX, timelineHeight/2-tickSize, positionPaint);
            canvas.drawLine(endMarkerX, timelineHeight/2+tickSize, endMarkerX, timelineHeight/2-tickSize, endMarkerPaint);
        } else{
            canvas.drawLine(currentX, timelineHeight/2+tickSize, currentX, timelineHeight/2-tickSize, endMarkerPaint);
        }
    }


    private void drawPlayedRange(Canvas canvas){
        // Marks the part of the window before the buffer start, from the left padding up to
        // startX.
        if(mediaStart > windowStart){
            canvas.drawLine(leftPadding, timelineHeight/2, Math.abs(startX), timelineHeight/2, playedPaint);
        }
        // Marks from endX to the right edge whenever mediaEnd is not behind the current position.
        if (remainingSeconds>=0){
            canvas.drawLine(endX, timelineHeight/2, timelineWidth, timelineHeight/2, playedPaint);
        }
    }

    private void drawThumbnails(Canvas canvas){
        if(player == null){
            return;
        }
        // These locals shadow the fields and are re-read from the player on every draw.
        long mediaStart = player.getBufferMinTimestamp();
        int totalDuration = player.getTotalDuration();
        long mediaEnd = player.getLivePosition();

        for(PlayerMarker marker:markerManager.getMarkers()){
            markerManager.updateTimestamps(marker, mediaStart, totalDuration);
            // A marker is drawn only if it is not deleted, lies after both the buffer start and
            // the window start, lies before the window end, and does not pass the live position.
            if(marker.isDeleted() || marker.getPosition() <=mediaStart ||
                    marker.getPosition() <= windowStart ||
                    marker.getPosition() >= windowStart + visibleMinutes * 60 * 1000 ||
                    marker.getPosition() > mediaEnd){
                continue;
            }
            float x = timeToX(marker.getPosition());
            // The last drawn bitmap stays in the field; onSingleTapUp uses its width to size the
            // snap range.
            thumbnail = markerManager.getBitmapFor(marker);
            // Places the bitmap above the line, clamped to the top. Example: timelineHeight 200,
            // bitmap height 60, offset 20 gives thumbY 20, and the stalk runs from y 120 up to 80.
            float thumbY = Math.max(0, timelineHeight / 2 - (thumbnail.getHeight() + thumbOffset));
            canvas.drawLine(x, timelineHeight / 2+thumbOffset, x, thumbY+thumbnail.getHeight(), thumbPaint);
            canvas.drawBitmap(thumbnail, (float) (x - thumbnail.getWidth()/2.0), thumbY, thumbPaint);
        }
    }

    /**
     * Only label, x, y and inPlayedRange are used; the text is centred at x on the bottom edge.
     */
    private void drawTimeLabel(Canvas canvas, float y, String label, float x, float tickIn, float tickOut, float offset, boolean inPlayedRange){
        timePaint.setColor(inPlayedRange? highlightColor:playedColor);
        canvas.drawText(label, x, y, timePaint);
    }

    private void drawTicks(Canvas canvas){
        long durationMs = visibleMinutes *60*1000L;
        // Rounds windowStart up to the next whole second so ticks fall on second boundaries.
        // Example: windowStart 61,400 gives startMs 62,000, shifted right by 600 ms worth of
        // width.
        long startMs = (long)Math.ceil(windowStart/1000.0)*1000;
        float startTickOffset = (float) ((startMs-windowStart)*(timelineWidth/ durationMs));
        // One candidate per second of the window, so a 3-minute window loops 180 times.
        for (int i=0;i<visibleMinutes*60; i++){
            long msInterval = (long) i*1000+startMs;
            // min1 is true on multiples of 60,000 ms, min10 on multiples of 600,000, and min20 on
            // multiples of 1,200,000. sec10 is true on multiples of 10,000 that are not whole
            // minutes.
            boolean min1  = (msInterval % (1 * 60 * 1000) == 0);
            boolean min10 = min1 && (msInterval % (10 * 60 * 1000) == 0);
            boolean min20 = min10 && (msInterval % (20 * 60 * 1000) == 0);
            boolean sec10 = !min1 && (msInterval % (10 * 1000) == 0);

            boolean drawLabel;
            boolean drawTick;
            float scaleFactor = timelineWidth*(i/(float)(visibleMinutes *60));
            // The loop does not stop at the window end, so the last candidate sits one second
            // short of the right edge plus startTickOffset.
            float msX =leftPadding+startTickOffset+scaleFactor;
            // inPlayedRange means the tick lies within the played range between startX and endX.
            boolean inPlayedRange = (msX<=endX && msX>=startX);

            float tickSize = 14;
            boolean longScale = false;
            boolean medScale = false;

            // Coarser label spacing as the zoom level grows
            if(!compactLabels &&scaleRatio > 6){
                longScale = true;
            }else if(scaleRatio > 3){
                medScale = true;
            }
            if(longScale){
                tickSize = min20? 20:(min1? 14:8);
            }else if (medScale){
                tickSize = min10? 20:(min1? 14:8);
            } else{
                tickSize = min1? 20:(sec10? 14:8);
            }


            // Labels go on 20-minute marks at long scale, on 10-minute marks at medium scale, and
            // on every minute otherwise.
            drawLabel = (longScale&&min20)||(medScale&&min10)||(!longScale&&!medScale&&min1);
            if(drawLabel){
                String label = com.braderel.coreplayer.PlayerUtils.formatTime(msInterval);
                drawTimeLabel(canvas, timelineHeight, label, msX, timelineHeight / 2 + tickSize, msX, timelineHeight / 2 - tickSize, inPlayedRange);
            }

            // Whole minutes always get a tick; 10-second ticks appear only at the finest scale.
            drawTick = (medScale && min10) ||(longScale &&min20)||(!longScale&&!medScale&&sec10)||min1;
            if(drawTick){
                // Ticks outside the range use playedPaint; inside it, whole minutes use
                // majorTickPaint and other ticks use minorTickPaint.
                Paint tickPaint = !inPlayedRange ? playedPaint : (min1 ? majorTickPaint : minorTickPaint);
                canvas.drawLine(msX, timelineHeight / 2 + tickSize, msX, timelineHeight / 2 - tickSize,  tickPaint);
            }
        }
    }


    private long timeAtOffset(float offset){
        // offset is a fraction of the width. Example: a 3-minute window and an offset of 0.25 add
        // 45,000 ms to downPosition. The result is clamped to the buffer, whose bounds are
        // refreshed from the player when one is attached.
        long time = downPosition + (long)( visibleMinutes*60*1000*(offset));
        if(player != null) {
            mediaStart = player.getBufferMinTimestamp();
            mediaEnd = player.getLivePosition();
        }
        return Math.min(Math.max(time, mediaStart), mediaEnd);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle){
        touchX = 500;
        gestureDetector = new GestureDetector(context, new TimeLineView.GestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new TimeLineView.ScaleListener(this));
        // With long-press off, holding a finger still before dragging does not stop
        // GestureDetector from delivering onScroll.
        gestureDetector.setIsLongpressEnabled(false);
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TimeLineView, defStyle, 0);

        textSize = a.getDimension(R.styleable.TimeLineView_textSize, textSize);
        // Both fields take the attribute, so zoom level 1 shows baseSpan minutes.
        visibleMinutes = baseSpan= a.getInteger(R.styleable.TimeLineView_baseSpan, baseSpan);
        textColor = a.getColor(R.styleable.TimeLineView_textColor, textColor);
        endMarkerColor = a.getColor(R.styleable.TimeLineView_endMarkerColor, endMarkerColor);
        positionColor = a.getColor(R.styleable.TimeLineView_positionColor, positionColor);
        playedColor = a.getColor(R.styleable.TimeLineView_playedColor, playedColor);
        highlightColor = a.getColor(R.styleable.TimeLineView_highlightColor, highlightColor);
        thumbColor = a.getColor(R.styleable.TimeLineView_thumbColor, thumbColor);

        a.recycle();

        timePaint = new TextPaint();
        timePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextAlign(Paint.Align.CENTER);

        baseLinePaint = new TextPaint();
        baseLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        baseLinePaint.setTextAlign(Paint.Align.LEFT);

        thumbPaint = new TextPaint();
        thumbPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setTextAlign(Paint.Align.LEFT);

        playedPaint = new TextPaint();
        playedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        playedPaint.setTextAlign(Paint.Align.LEFT);

        minorTickPaint = new TextPaint();
        minorTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        minorTickPaint.setTextAlign(Paint.Align.LEFT);

        majorTickPaint = new TextPaint();
        majorTickPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        majorTickPaint.setTextAlign(Paint.Align.LEFT);

        positionPaint = new TextPaint();
        positionPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        positionPaint.setTextAlign(Paint.Align.LEFT);

        endMarkerPaint = new TextPaint();
        endMarkerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        endMarkerPaint.setTextAlign(Paint.Align.LEFT);

        minorTickPaint.setStrokeWidth(1.8f);
        baseLinePaint.setStrokeWidth(2);
        playedPaint.setStrokeWidth(2);
        majorTickPaint.setStrokeWidth(1.3f);

        endMarkerPaint.setStrokeWidth(4.6f);
        positionPaint.setStrokeWidth(4.6f);
        thumbPaint.setStrokeWidth(4.6f);

        // Read from a boolean resource, so it can differ per device configuration.
        compactLabels = isCompactLabelsEnabled();
        // Must follow paint creation, because it sets colours on every paint.
        applyColors();
    }

    public int getScaleRatio(){
        return scaleRatio;
    }

    public float timeToFraction(long time){
        float windowDuration = visibleMinutes*60*1000.0f;
        // 0 at windowStart and 1 at the window end; times outside the window give values outside
        // that range.
        return (time- windowStart)/windowDuration;
    }

    public float timeToX(long time) {
        float fractionW = timeToFraction(time);
        // Example: a 3-minute window and a time 90,000 ms past windowStart give fraction 0.5, so x
        // is half the width plus leftPadding.
        return fractionW*timelineWidth+leftPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Padding was captured in the constructor, so later padding changes do not move the
        // drawing.
        timelineWidth = getWidth() - leftPadding - rightPadding;
        timelineHeight =  getHeight() - topPadding - bottomPadding;
        drawTicks(canvas);
        drawBaseLine(canvas);
        drawPlayedRange(canvas);
        drawMarkers(canvas);
        drawThumbnails(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = scaleDetector.onTouchEvent(event);
        // Bitwise | instead of || so every detector and the superclass always receive the event.
        retVal = gestureDetector.onTouchEvent(event) | retVal;
        retVal = super.onTouchEvent(event) | retVal;
        int pointerIndex;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchX = event.getX();
                downX =  touchX;
                activePointerId = event.getPointerId(0);
                // Snapshot so each onScroll offsets from the drag start instead of from the
                // position it last set.
                downPosition = currentPosition;
                if(changeListener!=null){
                    changeListener.onDragStarted(this);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                multiTouch = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                multiTouch = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                touchX = event.getX();
                if(changeListener!=null){
                    changeListener.onDragEnded(this);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Finds the pointer that lifted; if it was the active one, tracking moves to the
                // other pointer. downX is left unchanged.
                pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    touchX = event.getX(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
        }
        return retVal;
    }

    long remainingSeconds;

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
        if(player != null) {
            this.mediaStart = player.getBufferMinTimestamp();
            this.mediaEnd = player.getLivePosition();
            this.playing = player.isLive();
        }
        // Integer division, so 1,999 ms left gives 1 second.
        remainingSeconds = (mediaEnd-this.currentPosition)/1000;
        // The visible window is centred on the current position, before the ends are placed in it
        windowStart = this.currentPosition - visibleMinutes * 30 * 1000L;
        endX = timeToX(playing ? this.currentPosition : mediaEnd);
        startX = timeToX(mediaStart);
        if(mediaStart <= windowStart){
            startX = 0;
        }
        invalidate();
    }

    public void setMarkerStore(MarkerStore markerManager) {
        this.markerManager = markerManager;
    }

    public void setOnTimeLineViewChangeListener(TimeLineView.OnTimeLineChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setScaleRatio(int scaleRatio) {
        this.scaleRatio = scaleRatio;
        // With baseSpan 3, ratios 1 to 9 give 3, 3, 9, 27, 60, 75, 90, 105 and 120 minutes; the
        // power curve applies until the 15-minute-per-step cap takes over.
        visibleMinutes = scaleRatio==1? baseSpan:(int) Math.min((scaleRatio-1)*15, Math.pow(baseSpan, scaleRatio-1));
    }

    public interface OnTimeLineChangeListener {
        void onPositionChanged(TimeLineView timeLineView, long position);
        void onDragEnded(TimeLineView timeLineView);

        void onDragStarted(TimeLineView timeLineView);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Passed to listener callbacks as the source view.
         */
        TimeLineView owner;

        public GestureListener(TimeLineView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true for the down event lets GestureDetector go on to report scrolls and
            // taps for this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(!multiTouch) {
                float secondX = e2.getX();
                // Positive when the finger moves left, so dragging left moves forward in time.
                // Example: a 250 px drag on a 1,000 px width in a 3-minute window adds 45 s.
                float offset = (downX - secondX) / timelineWidth;
                long pos = timeAtOffset(offset);
                if(changeListener != null){
                    changeListener.onPositionChanged(owner, pos);
                }
                // The listener hears the new position before the view applies it.
                setCurrentPosition(pos);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Measured from the view's centre, where the current position sits, using the x where the
        // finger went down.
        float offset = (downX-timelineWidth*0.5f) / timelineWidth;
        long pos = timeAtOffset(offset);
        long snapPosition = 0;
        if (thumbnail != null) {
            // Snap to a marker lying within one thumbnail width of the tap
            long startPos = timeAtOffset(offset-thumbnail.getWidth()/timelineWidth);
            long endPos = timeAtOffset(offset+thumbnail.getWidth()/timelineWidth);
            snapPosition = markerManager.findNearestInRange(startPos,endPos,pos);
        }


        // A positive result from the store is used as the snap target; otherwise the tapped time
        // is used.
        if(snapPosition > 0){
            setCurrentPosition(snapPosition);
        } else{
            setCurrentPosition(pos);
        }

        if(changeListener != null){
            // Reports the position just applied, so a snapped time is reported rather than the raw
            // tap time.
            changeListener.onPositionChanged(owner, currentPosition);
        }
        return true;
    }
}

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Each pinch event adds its scale change to the zoom, which is clamped to 1..2.
                currentZoom += scaleFactor - 1.0f;
                currentZoom = Math.min(maxZoom, Math.max(currentZoom, minZoom));
                // Example: zoom 2 gives ratio 1; zoom 1.5 gives floor(4)+1 = 5, which is 60
                // minutes; zoom 1 gives 9. Pinching outward raises the zoom and narrows the
                // window.
                scaleRatio = (int) (Math.floor((2-currentZoom)/scaleStep)+1);
                visibleMinutes = scaleRatio==1? baseSpan:(int) Math.min((scaleRatio-1)*15, Math.pow(baseSpan, scaleRatio-1));

                // Recentres the window and recomputes the range ends for the new span.
                setCurrentPosition(currentPosition);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }

            /**
             * The argument is not kept; the inner class reads the outer view's fields directly.
             */
            public ScaleListener(TimeLineView timeLineView) {
            }
        }



}
