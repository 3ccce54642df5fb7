/*
 * Renders either a channel tile or the main video surface, and turns touches on it into player
 * actions. hasNoChannel splits the roles. With a channel from attach, onDraw draws a
 * self-shrinking title and a tinted icon, and lifting a finger selects that channel. Without one,
 * the view is the video surface: it draws status text and subtitles, pinch and drag zoom and pan
 * the core player, a double tap resets zoom and toggles fullscreen, and a single tap fades the
 * overlay in or out. Until attach supplies mainPlayer, getPlayer returns null, so onDraw draws
 * nothing and touches are refused.
 */
package com.braderel.playerlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.braderel.coreplayer.GestureController;
import com.braderel.coreplayer.MediaSource;
import com.braderel.coreplayer.PlaybackController;

public class GStreamerSurfaceView extends SurfaceView implements PlaybackController.OverlayCallback
{
    private static final String TAG = GStreamerSurfaceView.class.getSimpleName();
    /**
     * Replaced in init by a handler on the context's main looper; it carries only
     * hideControlsRunnable.
     */
    private Handler mainHandler;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Pointer whose position drives drag panning; reset on up or cancel and handed to another
     * pointer when it lifts.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Set in onMeasure only for the video surface; clampOffsets bounds panning with it.
     */
    private float contentWidth = 0;
    private float contentHeight = 0;
    /**
     * Ratio of view pixels to video pixels, set in onMeasure; applyPan divides pan by it.
     */
    private float zoomScale = 1.0f;
    private float panX = 0;
    private float panY = 0;
    /**
     * offsetX/offsetY hold the clamped drag step, which clampOffsets copies into panX/panY for
     * applyPan.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * -1 means no pinch focus has been captured yet for the current pinch.
     */
    private float pivotX = -1;
    private float pivotY = -1;
    private float focusX;
    private float focusY;
    /**
     * True when attach got no channel, which makes this view the video surface rather than a tile.
     */
    private boolean hasNoChannel = false;
    private Paint filterPaint = new Paint();
    private String buttonTitle = null;
    /**
     * Reset to the resource size by setButtonTitle; onDraw may lower it to make the title fit.
     */
    private int buttonTextSize = 0;
    private int fixedWidth = 0;
    private int defaultTextSize = 34;
    private String subtitleText = null;
    /**
     * Set once a pinch scales and cleared on the next ACTION_DOWN; onScroll checks it.
     */
    boolean isScaling = false;
    MainPlayer mainPlayer;
    private Drawable backgroundImage;
    private MediaSource channel;
    private Bitmap backgroundBitmap = null, iconBitmap = null;
    private Paint drawPaint = new Paint();
    private TextPaint titlePaint = new TextPaint();
    GestureController touchHandler;
    /**
     * When nonzero, replaces the width-based tile height in onMeasure.
     */
    private int fixedHeight = 0;
    protected boolean channelIsFile = false;
    /**
     * The last measured size; onDraw uses measuredWidth to center the icon and to fit subtitle
     * lines.
     */
    public int measuredWidth;
    public int measuredHeight;
    protected Rect textBounds = new Rect();
    private boolean attached;
    public GStreamerSurfaceView(Context context, int fixedWidth, float ratio) {
        super(context);
        mainHandler = new Handler();
        attached = false;
        this.fixedWidth = fixedWidth;
        // The ratio argument is truncated and stored as a fixed pixel height; 0 keeps the 0.625
        // width-based height.
        fixedHeight = (int)ratio;
        init(context);
    }

    private float touchX, touchY;

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainHandler = new Handler();
        attached = false;

        init(context);
    }


    /**
     * Holds one SRC_IN color filter and rebuilds it only when the requested color changes, so
     * frames drawn in the same color reuse one object. The null check forces a build on the first
     * call, whatever the color.
     */
    private class ColorFilterCache
    {
        PorterDuffColorFilter filter;
        int filterColor;
        public PorterDuffColorFilter colorFilterFor(int color) {
            if(color != filterColor || filter == null) {
                filterColor = color;
                filter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
            }
            return filter;
        }
    }

    /**
     * Per-view draw caches: two color-filter caches, two StaticLayout caches, and a rect and line
     * list reused for subtitles, so onDraw allocates little per frame.
     */
    private class TextLayouts
    {
        ColorFilterCache selectedFilters = new ColorFilterCache();
        ColorFilterCache normalFilters = new ColorFilterCache();

        /**
         * Rebuilds its StaticLayout only when the text, width or size differs from the last call.
         * The layout takes its size from titlePaint, so callers must set that paint to the same
         * size first. A null text throws, since equals is called on it.
         */
        private class TextLayoutHolder
        {
            public String text;
            public StaticLayout layout;
            public int layoutWidth;
            public int layoutTextSize;
            public StaticLayout getLayout(String text, int layoutWidth, int layoutTextSize) {
                if(!text.equals(this.text) || layoutWidth != this.layoutWidth || layoutTextSize != this.layoutTextSize) {
                    layout = new StaticLayout(text, titlePaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
                    this.text = text;
                    this.layoutWidth = layoutWidth;
                    this.layoutTextSize = layoutTextSize;
                }
                return layout;
            }
        }
        TextLayoutHolder overlayTextHolder = new TextLayoutHolder();
        TextLayoutHolder buttonTitleHolder = new TextLayoutHolder();

        public StaticLayout overlayTextLayout(String text, int layoutWidth, int layoutTextSize) {
            return overlayTextHolder.getLayout(text, layoutWidth, layoutTextSize);
        }
        public StaticLayout buttonTitleLayout(String text, int layoutWidth, int layoutTextSize) {
            return buttonTitleHolder.getLayout(text, layoutWidth, layoutTextSize);
        }
        RectF backgroundRect = new RectF();
        List<String> lines = new ArrayList<>();
    }

    private TextLayouts layouts = new TextLayouts();

    /**
     * Bounds the pan to half the extra size the zoom adds. At zoom 2 on a 1000-pixel-wide surface,
     * maxX = (2000 − 1000) / 2 = 500, so offsetX stays within ±500.
     */
    private void clampOffsets() {
        float maxX = (float)(contentWidth * getPlayer().getCorePlayer().getZoom() - contentWidth) / 2;
        float maxY = (float)(contentHeight * getPlayer().getCorePlayer().getZoom() - contentHeight) / 2;
        if (offsetX > maxX) offsetX = maxX;
        if (offsetX < -maxX) offsetX = -maxX;
        if (offsetY > maxY) offsetY = maxY;
        else if (offsetY < -maxY) offsetY = -maxY;
        panX = offsetX;
        panY = offsetY;
    }

    /**
     * setWillNotDraw(false) is needed because SurfaceView skips onDraw by default. Long press is
     * off so a held finger never reaches onLongPress.
     */
    private void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener());
        gestureDetector = new GestureDetector(context, new TapGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override // PlaybackController.OverlayCallback
    public String getText() {
        // Formats the channel title into a string resource; it needs a channel, so it only works
        // for a tile.
        return getResources().getString(TextIds.channelTitleFormat, channel.getTitle());
    }

    @Override
    public void onDismiss() {
        // Redecodes the bitmaps for the channel's current state before redrawing.
        updateBitmaps();
        invalidate();
    }

    public void setSubtitle(String text) {
        subtitleText = text;
    }

    protected interface IntCombiner
    {
        int combine(int a, int b);
    }
    
    /**
     * mainPlayer must be assigned first, since the GestureController is built from getPlayer(),
     * which reads it. A null channel marks this view as the video surface.
     */
    public void attach(MainPlayer player, MediaSource channel) {
        mainPlayer = player;
        touchHandler = new GestureController(getContext(), getPlayer().getCorePlayer());
        hasNoChannel = (channel == null);
        this.channel = channel;
        updateBitmaps();
    }

    /**
     * Logs and returns null when mainPlayer or its player is missing. Callers that do not check,
     * such as resetZoom and applyPan, need attach to have run.
     */
    public SponsorInfo getPlayer() {
        if(mainPlayer == null) {
            Log.e(TAG, "mMainPlayer is NULL");
        }
        else if(mainPlayer.getPlayer() != null) {
            return mainPlayer.getPlayer();
        }
        else {
            Log.e(TAG, "mMainPlayer.mPlayer() is NULL");
        }
        return null;
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Status text for the video surface; while connected it starts as mainPlayer's connecting
        // text.
        String connectingText = null;
        boolean isConnected = PlayerState.getInstance().state.isConnected();
        if ((mainPlayer != null) && isConnected)
        {
            connectingText = mainPlayer.getConnectingText();
        }
        if (getPlayer() == null)
        {
            return;
        }
        // Tile branch: a centered title, then the icon, then return, so status text and subtitles
        // belong only to the video surface.
        if (!hasNoChannel)
        {
            titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(buttonTextSize);
            int originX = canvas.getWidth() / 2;
            int originY = canvas.getHeight() / 2;
            // The title wraps at 90% of the width and must fit half the height; a 400x300 canvas
            // gives a width of 360 and a limit of 150.
            int layoutWidth = canvas.getWidth() * 9 / 10; // Ensure this is sensible for the text drawn
            int layoutHeight = canvas.getHeight() / 2; // Ensure this is sensible for the text drawn
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(isSelected() ? getPlayer().getButtonSelectedColor() : getPlayer().getButtonNormalColor());
            canvas.save();
            StaticLayout textLayout;
            // Shrink the title until it fits into half of the view height
            while(true)
            {
                // The title is laid out through the button title holder. Each failed pass lowers
                // buttonTextSize by one, which changes the cache key and forces a rebuild. The
                // reduced size carries over to later frames until setButtonTitle resets it.
                // buttonTitle must be set.
                textLayout = layouts.buttonTitleLayout(buttonTitle, layoutWidth, buttonTextSize);
                if(textLayout.getHeight() > layoutHeight) {
                    --buttonTextSize;
                    titlePaint.setTextSize(buttonTextSize);
                }
                else break;
            }
            // The layout is left-anchored at 0 with a center-aligned paint, so lines center on
            // originX, and the title's top sits at the vertical middle.
            canvas.translate(originX, originY);
            textLayout.draw(canvas);
            canvas.restore();
            // iconBitmap is set only by updateBitmaps or by a tap on a tile.
            if(iconBitmap != null)
            {
                if(channel.isDeleted()) {
                    getPlayer().corePlayer.isPlayable(channel);
                }
                drawPaint.setColorFilter(
                    (isSelected() ? layouts.selectedFilters : layouts.normalFilters)
                        .colorFilterFor(isSelected() ? getPlayer().getButtonSelectedColor() : getPlayer().getButtonNormalColor()));
                // The icon is centered on measuredWidth and vertically on a quarter of the canvas
                // height: with height 300 and a 60-pixel icon, y = (150 − 30) / 2 = 60.
                canvas.drawBitmap(iconBitmap,
                        (measuredWidth) / 2 - iconBitmap.getScaledWidth(canvas) / 2,
                        (canvas.getHeight() / 2 - iconBitmap.getScaledHeight(canvas) / 2)/2,
                        drawPaint);
            }
            return;
        }

        // Video-surface branch from here on.
        drawPaint.setColor(Color.TRANSPARENT);
        filterPaint.setColorFilter(layouts.normalFilters.colorFilterFor(getPlayer().getButtonNormalColor()));
        PlaybackController.PlaybackState state = mainPlayer.getCurrentState();
        boolean isStopped = state == PlaybackController.PlaybackState.Stopped;
        boolean isListening = state == PlaybackController.PlaybackState.Listening;
        boolean isBuffering = state == PlaybackController.PlaybackState.Buffering;

        boolean longReceptionTimeout = getPlayer().getCorePlayer().isLongReceptionTimeout();
        // When idle or timed out, show the app name if the player is too old, else the config's
        // ZeroStreamsText, else the default text, unless default text is hidden. Buffering while
        // disconnected shows the connecting text. Otherwise the value from the top of the method
        // is kept.
        if (((isStopped || isListening) && !isConnected) || longReceptionTimeout)
        {
            if(!mainPlayer.isDefaultTextHidden()) {
                if (getPlayer().getCorePlayer().isPlayerTooOld())
                {
                    connectingText = getContext().getString(TextIds.appNameFormat, MainPlayer.getAppLabel(getContext()));
                }
                else {
                    JSONObject map = mainPlayer.getPlayer().getCorePlayer().getConfigJson();
                    if (map != null && map.has("ZeroStreamsText"))
                    {
                        connectingText = map.optString("ZeroStreamsText");
                    }
                    else
                        connectingText = mainPlayer.getDefaultText();
                }
            }
        }
        else if (isBuffering && !isConnected)
        {
            connectingText = mainPlayer.getConnectingText();
        }

        // Status box: a white fill, then a 10-pixel stroke in the normal button color, both
        // spanning −30..width+60 across and −60..height+60 down around the text origin, then the
        // text.
        if(connectingText != null && !connectingText.isEmpty())
        {
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setTextSize(getResources().getDimensionPixelSize(ButtonIds.titleTextSizeId));
            int textSize = getResources().getDimensionPixelSize(ButtonIds.titleTextSizeId);
            drawPaint.setTextSize(textSize);

            // Wraps at three quarters of the width; the layout is cached by text, width and size.
            int layoutWidth = canvas.getWidth() * 3 / 4;
            StaticLayout textLayout = layouts.overlayTextLayout(connectingText, layoutWidth, textSize);

            canvas.save();
            int originX = (canvas.getWidth() - textLayout.getWidth()) / 2;
            int originY = (canvas.getHeight() - textLayout.getHeight()) / 2;
            canvas.translate(originX, originY);
            titlePaint.setColor(Color.argb(220, 255, 255, 255));
            titlePaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(-30, -60, 60 + textLayout.getWidth(), 60 + textLayout.getHeight(), titlePaint);

            titlePaint.setColor(getPlayer().getButtonNormalColor());
            titlePaint.setStyle(Paint.Style.STROKE);
            titlePaint.setStrokeWidth(10);
            canvas.drawRect(-30, -60, 60 + textLayout.getWidth(), 60 + textLayout.getHeight(), titlePaint);

            // Shifts right by half the layout width because the paint is center-aligned, so the
            // lines center inside the box.
            canvas.translate(textLayout.getWidth()/2, 0);
            titlePaint.setColor(getPlayer().getButtonNormalColor());
            titlePaint.setStyle(Paint.Style.FILL);
            textLayout.draw(canvas);

            canvas.restore();
        }
        // The background image shows only while the player has no media items or reception has
        // timed out; otherwise the view is transparent.
        setBackgroundImageVisibility(getPlayer().getCorePlayer().getMediaItems().isEmpty() || longReceptionTimeout);
        // Subtitles are drawn as a black band at the top, one row per newline-separated line.
        if (subtitleText != null && subtitleText.length() != 0)
        {
            boolean retry;
            int lineHeight = 0;
            int maxWidth;
            int textHeight = getResources().getDimensionPixelSize(ButtonIds.subtitleTextSizeId);
            layouts.lines.clear();
            layouts.lines.addAll(Arrays.asList(subtitleText.split("\n")));

            // Lowers the text size one pixel at a time until the widest line's right edge fits
            // measuredWidth; a widest line of 520 against 500 forces another pass at one size
            // smaller.
            do {
                drawPaint.setTextSize(textHeight);
                maxWidth = 0;
                lineHeight = 0;
                for (String line : layouts.lines) {
                    drawPaint.getTextBounds(line, 0, line.length(), textBounds);
                    maxWidth = Math.max(maxWidth, textBounds.right);
                    lineHeight = Math.max(lineHeight, textBounds.height());
                }
                if(maxWidth > measuredWidth) {
                    --textHeight;
                    retry = true;
                }
                else retry = false;
            } while(retry);

            // Adds 10 pixels of spacing per row; the band is 10 + rows × lineHeight tall, so two
            // lines of height 30 give 10 + 2 × 40 = 90.
            lineHeight += 10;
            drawPaint.setColor(Color.BLACK);
            layouts.backgroundRect.set(0, 0, measuredWidth, 10 + lineHeight * layouts.lines.size());
            canvas.drawRect(layouts.backgroundRect, drawPaint);
            int y = 0;

            drawPaint.setColor(Color.WHITE);
            // Each baseline is one row below the last, starting at lineHeight.
            for (String line : layouts.lines) {
                y += lineHeight;
                canvas.drawText(line, 0, y, drawPaint);
            }
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A tile with a bitmap ignores the modes: its height is 0.625 of the given width (400 wide
        // gives 250), or fixedHeight when set.
        if (!hasNoChannel && backgroundBitmap != null) {
            measuredHeight = Math.round(0.625f * widthSize);
            measuredWidth = widthSize;
            setMeasuredDimension(measuredWidth, fixedHeight == 0 ? Math.round(0.625f * widthSize) : fixedHeight);
        }
        else {
            // Otherwise the size follows the player's video size, or 854x480 without a player,
            // under the measure spec modes.
            measuredWidth = 0;
            measuredHeight = 0;
            SponsorInfo player = getPlayer();

            // The ratio math below divides by these, so they must be nonzero.
            final int intrinsicWidth = player != null ? getPlayer().getCorePlayer().getVideoWidth() : 854;
            final int intrinsicHeight = player != null ? getPlayer().getCorePlayer().getVideoHeight() : 480;

            switch (widthMode) {
                case MeasureSpec.UNSPECIFIED:
                    measuredWidth = intrinsicWidth;
                    break;
                case MeasureSpec.AT_MOST:
                    // Example: AT_MOST width 1000 with an exact height of 300 and video 854x480
                    // gives min(854 × 300 / 480, 1000) = 533.
                    if (heightMode == MeasureSpec.EXACTLY) {
                        measuredWidth = Math.min(intrinsicWidth * heightSize / intrinsicHeight, widthSize);
                    } else {
                        measuredWidth = widthSize;
                    }
                    break;
                case MeasureSpec.EXACTLY:
                    measuredWidth = widthSize;
                    break;
            }
            switch (heightMode) {
                case MeasureSpec.UNSPECIFIED:
                    measuredHeight = intrinsicHeight;
                    break;
                case MeasureSpec.AT_MOST:
                    if (widthMode == MeasureSpec.EXACTLY) {
                        measuredHeight = Math.min(intrinsicHeight * widthSize / intrinsicWidth, heightSize);
                    } else {
                        measuredHeight = heightSize;
                    }
                    break;
                case MeasureSpec.EXACTLY:
                    measuredHeight = heightSize;
                    break;
            }

            // When both sides are AT_MOST, the side that would break the aspect ratio shrinks: for
            // 1000x300 and 854x480, the scaled height 562 is not under 300, so the width becomes
            // 300 × 854 / 480 = 533.
            if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.AT_MOST) {
                final int scaledWidth = measuredWidth * intrinsicHeight / intrinsicWidth;
                if (scaledWidth < measuredHeight) {
                    measuredHeight = measuredWidth * intrinsicHeight / intrinsicWidth;
                } else {
                    measuredWidth = measuredHeight * intrinsicWidth / intrinsicHeight;
                }
            }

            // Only the video surface records its content size and zoomScale; 1708 view pixels for
            // an 854-wide video gives zoomScale 2.
            if (hasNoChannel) {
                contentWidth = measuredWidth;
                contentHeight = measuredHeight;
                zoomScale = contentWidth / (float) intrinsicWidth;
            }

            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
    /**
     * Keeps the core player's view size in step with layout so its zoom and pan math uses current
     * dimensions.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        SponsorInfo player = getPlayer();
        if(player != null) {

            player.getCorePlayer().setViewSize(w, h);
        }
        super.onSizeChanged(w,h,oldw,oldh);
    }
    /**
     * Touches are refused until a player with media items exists. On the video surface every event
     * also reaches the scale, gesture and GestureController handlers before the switch; a tile
     * acts only on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        SponsorInfo player = getPlayer();
        if (player == null) {
            return false;
        }
        if(mainPlayer.getPlayer().getCorePlayer().getMediaItems().isEmpty()) {
            return false;
        }

        if(hasNoChannel) {
            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
            touchHandler.handleTouch(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending auto-hide; ACTION_UP on the video surface
                // schedules a new one 5 seconds out.
                cancelHide();
                isScaling = false;
                touchX = ev.getX();
                touchY = ev.getY();
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only while zoomed and not pinching. The offset is the negated movement
                // since the last event: moving 12 pixels right gives offsetX −12, which applyPan
                // turns into a positive step. touchX/touchY update even when not panning, so the
                // next delta stays small.
                if(hasNoChannel) {
                    int pid = ev.findPointerIndex(activePointerId);
                    float x = ev.getX(pid);
                    float y = ev.getY(pid);
                    if (!scaleDetector.isInProgress() && getPlayer().getCorePlayer().getZoom() != 1) {
                        float dx = x - touchX;
                        float dy = y - touchY;
                        offsetX = -dx;
                        offsetY = -dy;
                        clampOffsets();
                        applyPan();
                    }
                    touchX = x;
                    touchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting a finger on a tile selects its channel when it is not already current. A
                // deleted channel that is not playable gets the pending image and is attached to
                // the player instead. The event is then reported as not handled.
                if (!hasNoChannel) {
                    MediaSource current = getPlayer().getCorePlayer().getCurrentMediaItem();
                    boolean changed = current == null || current.getIndex() != channel.getIndex();
                    boolean isDeleted = channel.isDeleted();
                    boolean playable = channel.isPlayable() || getPlayer().corePlayer.isPlayable(channel);
                    if(changed) {
                        if(!isDeleted || playable) {
                            getPlayer().getCorePlayer().selectMediaItem(channel);
                        }
                        else {
                            backgroundBitmap = BitmapFactory.decodeResource(getResources(), ImageIds.pendingImage);
                            iconBitmap = BitmapFactory.decodeResource(getResources(), ImageIds.pendingImage);
                            invalidate();
                            getPlayer().getCorePlayer().attachView(mainPlayer, channel, this);
                        }
                    }
                    resetZoom();
                    return false;
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                scheduleHide(5);
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Extracts the index of the lifted pointer from the action bits.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // If the tracked pointer lifts, tracking moves to whichever of pointer 0 or 1
                    // remains, and the last position restarts from it so the pan does not jump.
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    touchX = ev.getX(newPointerIndex);
                    touchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
        }
        return true;
    }
    /**
     * Zooms the core player around the pinch focus. onScaleBegin clears the pivot, so the first
     * onScale of each pinch captures the focus, and later steps of that pinch reuse it even as the
     * fingers move.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) { // about to scale
            pivotX = -1;
            pivotY = -1;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            SponsorInfo player = getPlayer();
            if (player == null) {
                return false;
            }
            isScaling = true;
            if(pivotX == -1) {
                focusX = detector.getFocusX();
            }
            if(pivotY == -1) {
                focusY = detector.getFocusY();
            }
            pivotX = focusX;
            pivotY = focusY;

            // The focus is normalized to 0..1 of the view size, so 270 on a 1080-wide view gives
            // 0.25; the per-event scale factor is passed on unchanged.
            float nx = focusX/getWidth();
            float ny = focusY/getHeight();
            double sf = scaleDetector.getScaleFactor();

            getPlayer().getCorePlayer().setViewSize(getWidth(), getHeight());
            getPlayer().getCorePlayer().setZoom(sf, nx, ny);
            invalidate();
            return true;
        }
    }

    /**
     * Receives gestures for the video surface only, since onTouchEvent feeds the detector only
     * when hasNoChannel.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        public TapGestureListener(GStreamerSurfaceView view) {

        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            SponsorInfo player = getPlayer();
            if (player == null) {
                return false;
            }
            resetZoom();
            mainPlayer.toggleFullScreen();
            return true;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector reports later taps and scrolls only when onDown returns true.
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            SponsorInfo player = getPlayer();
            if (player == null) {
                return false;
            }
            if(mainPlayer.getPlayer().getCorePlayer().getMediaItems().isEmpty()) {
                return false;
            }
            if (!scaleDetector.isInProgress() && !isScaling) {
                if ((getPlayer().getCorePlayer().getZoom() == 1) && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1
                        && !mainPlayer.getPlayer().getCorePlayer().canReplay()) {
                    // Scrolling at normal zoom is not handled
                }
            }
            // Scroll events are never consumed here.
            return false;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            SponsorInfo player = getPlayer();
            if (player == null) {
                return false;
            }

            // A single-finger tap in landscape fades the panel in with flags 255 and schedules the
            // hide when it is hidden, and fades it out otherwise; in portrait only a redraw
            // happens.
            if(e.getPointerCount() == 1)
            {
                boolean alreadyVisible = (mainPlayer.channelSwitcher.getVisibility() == View.VISIBLE);
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (!alreadyVisible && isLandscape) {
                    mainPlayer.postOverlayTask(createFadeRunnable(500, 0, 255, true, true, 255));
                    scheduleHide(5);
                }
                else if(isLandscape) {
                    mainPlayer.postOverlayTask(createFadeRunnable(500, 255, 0, true, false, 255));
                }
                invalidate();
            }
            return true;
        }
    }

    /**
     * The second argument becomes FadeRunnable's start alpha and the third its end alpha, so (500,
     * 0, 255, …) fades in. Without replay, both alphas are 0 and the views end invisible. Flags bit
     * 1 covers the main views and bit 2 the panel.
     */
    protected Runnable createFadeRunnable(int duration, int startAlpha, int endAlpha, boolean showMainViews, boolean visible, int flags) {
        boolean canReplay = getPlayer().getCorePlayer().canReplay();
        return new FadeRunnable(GStreamerSurfaceView.this,
            flags,
            canReplay ? startAlpha : 0,
            canReplay ? endAlpha : 0,
            duration,
            canReplay && visible);
    }

    /**
     * Turns the pan into a zoom move: the pan is negated and divided by zoomScale, any magnitude
     * under 1 becomes ±1, and the result is divided by the view size. panX −12 at zoomScale 2
     * gives 6, so a 1200-wide view sends 0.005 to moveZoom.
     */
    public void applyPan() {
        float joyX = (-panX / zoomScale);
        float joyY = (-panY / zoomScale);
        if(joyX < 1 && joyX > -1)
        {
            joyX = Math.copySign(1, joyX);
        }
        if(joyY < 1 && joyY > -1)
        {
            joyY = Math.copySign(1, joyY);
        }

        getPlayer().getCorePlayer().setViewSize(getWidth(), getHeight());
        getPlayer().getCorePlayer().moveZoom((joyX/getWidth()), (joyY/getHeight()));
    }
    public void setBackgroundImageDrawable(Drawable drawable)
    {
        backgroundImage = drawable;
    }
    /**
     * Shows the drawable from setBackgroundImageDrawable when asked and one is set; hiding sets a
     * transparent color, which replaces it.
     */
    public void setBackgroundImageVisibility(boolean visible)
    {
        if(visible)
        {
            if(backgroundImage != null) {
                setBackground(backgroundImage);
            }
        }
        else
        {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }
    /**
     * Resets the title size to the resource size, undoing any shrinking onDraw did for the
     * previous title.
     */
    public void setButtonTitle(String title) {
        buttonTitle = title;
        buttonTextSize = getResources().getDimensionPixelSize(ButtonIds.titleTextSizeId);
    }
    public void setChannelIsFile(boolean isFile) {
        channelIsFile = isFile;
    }

    /**
     * Selected sets the background to the normal button color and unselected to the selected
     * color, while onDraw tints the title and icon with the selected color when selected.
     */
    @Override
    public void setSelected (boolean selected)
    {
        super.setSelected(selected);
        setBackgroundColor(selected ? getPlayer().getButtonNormalColor() : getPlayer().getButtonSelectedColor());
        invalidate();
    }

    /**
     * The running fade, shared with FadeRunnable and FadeAnimatorListener: run replaces it, and
     * the listener clears it when the fade ends or is cancelled.
     */
    ValueAnimator fadeAnimator = null;

    /**
     * Does nothing at zoom 1. Otherwise it clears pan, offsets and pivot and gives the core player
     * the current size before resetting its zoom.
     */
    public void resetZoom() {
        if(getPlayer().getCorePlayer().getZoom() == 1)
        {
            return;
        }
        panX = panY = 0;
        offsetX = offsetY = 0;

        pivotX = -1;
        pivotY = -1;
        getPlayer().getCorePlayer().setViewSize(getWidth(), getHeight());
        getPlayer().getCorePlayer().resetZoom();
        invalidate();
    }
    /**
     * Picks tile images in order: a deleted, unplayable channel gets the unavailable icon; an
     * unselected one gets the pending image for both; otherwise the channel images, or the file
     * image for files. Does nothing for the video surface.
     */
    public void updateBitmaps() {
        if (!hasNoChannel) {
            if (channel.isDeleted() && !getPlayer().corePlayer.isPlayable(channel)) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), channelIsFile ? ImageIds.fileImage : ImageIds.channelBackground);
                iconBitmap = BitmapFactory.decodeResource(getResources(), ImageIds.unavailableIcon);
            } else if (!channel.isSelected()) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), ImageIds.pendingImage);
                iconBitmap = BitmapFactory.decodeResource(getResources(), ImageIds.pendingImage);
            } else {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), channelIsFile ? ImageIds.fileImage : ImageIds.channelBackground);
                iconBitmap = BitmapFactory.decodeResource(getResources(), channelIsFile ? ImageIds.fileImage : ImageIds.channelIcon);
            }
        }
    }


    /**
     * Runs on the main handler after scheduleHide's delay; first enters fullscreen when
     * auto-fullscreen is on and the player is not yet fullscreen.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if(mainPlayer == null || mainPlayer.getPlayer() == null) {
                return;
            }
            if(mainPlayer.isAutoFullscreen() && !mainPlayer.isFullscreen) {
                mainPlayer.toggleFullScreen();
            }
            // Flags 3 fade both the main views and the panel. Flags 1 fade only the main views
            // when the switcher is hidden. Hiding happens only with replay and in landscape.
            int fadeFlags = mainPlayer.channelSwitcher.getVisibility() == View.VISIBLE ? 3 : 1;
            if(mainPlayer.getPlayer().getCorePlayer().canReplay() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mainPlayer.postOverlayTask(createFadeRunnable(500, 255, 0, true, false, fadeFlags));
            }
        }
    };

    /**
     * Cancelling first keeps at most one hide pending, so each call restarts the countdown; 5
     * seconds becomes 5000 ms.
     */
    public void scheduleHide(int seconds) {
        cancelHide();
        mainHandler.postDelayed(hideControlsRunnable, seconds * 1000);
    }

    public void cancelHide() {
        mainHandler.removeCallbacks(hideControlsRunnable);
    }
}
