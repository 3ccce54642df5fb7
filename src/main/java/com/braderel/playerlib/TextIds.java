/*
 * Two string format ids, copied from R.string under caller-facing names.
 */
package com.braderel.playerlib;

/**
 * Holds the format string ids GStreamerSurfaceView fills with one %s.
 */
public final class TextIds {
    public static final int appNameFormat = R.string.app_name_format;
    public static final int channelTitleFormat = R.string.channel_title_format;
}
