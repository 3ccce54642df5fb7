/*
 * An image view plays an animated GIF decoded into an android.graphics.Movie. setGifInputStreams
 * opens the source through PlayerUtils.openFileStream, reads it fully into memory, decodes it and
 * closes the stream. onDraw then draws the frame matching the time elapsed since the first draw,
 * scaled to the view height and centred horizontally, and invalidates itself so drawing repeats
 * for as long as a movie is set.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomGifView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * Size limit passed to PlayerUtils.openFileStream when opening a source.
     */
    private static final Integer maxSize = 1920;
    private InputStream gifStream;
    private Movie movie;
    private long startTime;

    public CustomGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init(Context context) {
        this.setFocusable(true);
    }
    // Reads the stream until its end; a read error ends the data early
    private static byte[] readAllBytes(InputStream inputStream) {
        final int bufLen = 1024;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufLen);
        byte[] buf = new byte[bufLen];
        int readLen;

        try {
            while ((readLen = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, readLen);
            }
        } catch (IOException e) {
        }

        return outputStream.toByteArray();
    }

    /**
     * Returns null for a null or empty source, so setGifInputStreams leaves the current movie
     * unchanged in that case.
     */
    public InputStream openStream(String src) {
        if(src == null) return null;
        if(src.isEmpty()) return null;

        InputStream is = PlayerUtils.openFileStream(src, getContext(), maxSize);


        return  new BufferedInputStream(is);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        long now = SystemClock.uptimeMillis();
        // Zero marks that no frame has been drawn yet, so the animation clock starts at the first
        // draw.
        if (startTime == 0) {
            startTime = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // A zero duration, as with a single-frame image, is replaced by 1000 ms so the modulo
            // below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }
            // Example: a 200x100 movie in a 400x300 view gives aspectRatio 2, tarH 300, tarW 600
            // and scale 3. The x offset is (400-600)/(3*2) = -33.3 movie pixels, or -100 on
            // screen, which centres the 600-pixel-wide image in the 400-pixel view.
            int relTime = (int) ((now - startTime) % duration);
            float aspectRatio = (float)movie.width() / (float)movie.height();
            float tarH = (float)getHeight();
            float tarW = aspectRatio * tarH;
            float scale = tarW / (float)movie.width();
            movie.setTime(relTime);
            canvas.scale(scale, (float)getHeight() / (float)movie.height());
            movie.draw(canvas, (getWidth() - tarW) / (scale * 2), 0);
            // Requests the next frame straight away, giving continuous animation while a movie is
            // set.
            invalidate();
        }
    }

    public void setGifInputStreams(String src) {
        gifStream = this.openStream(src);
        if (gifStream != null) {
            byte[] movieBytes = readAllBytes(gifStream);
            movie = Movie.decodeByteArray(movieBytes, 0,
                    movieBytes.length);
            try {
                gifStream.close();
            } catch (IOException e) {
            }
        }
    }
}
