/*
 * Five drawable resource ids, read from R when this class loads, so channel tiles refer to their
 * images by these field names.
 */
package com.braderel.playerlib;

/**
 * Holds the bitmap ids GStreamerSurfaceView decodes for channel tiles.
 */
public final class ImageIds {
    public static final int pendingImage = R.drawable.channel_pending;
    public static final int fileImage = R.drawable.channel_file;
    public static final int channelBackground = R.drawable.channel_background;
    public static final int unavailableIcon = R.drawable.channel_unavailable;
    public static final int channelIcon = R.drawable.channel_icon;
}
