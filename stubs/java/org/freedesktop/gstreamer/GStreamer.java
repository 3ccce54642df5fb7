// Stand-in for the GStreamer Android initialiser; the native media framework is not here, so
// there is nothing to initialise.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    private GStreamer() {
    }

    /** Does nothing. */
    public static void init(Context context) throws Exception {
    }
}
