// Stand-in for the zoomable image view as PdfViewerFragment uses it: an ImageView inflatable
// from a layout that hands every touch to a listener. It does not zoom.
package com.otaliastudios.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    /** Receives every touch event of the view. */
    public interface a {
        void a(MotionEvent event);
    }

    private a zoomTouchListener;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomTouchListener(a listener) {
        this.zoomTouchListener = listener;
    }

    /** Passes the event to the listener and consumes it, so the whole gesture comes here. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomTouchListener != null) {
            zoomTouchListener.a(event);
        }
        super.onTouchEvent(event);
        return true;
    }
}
