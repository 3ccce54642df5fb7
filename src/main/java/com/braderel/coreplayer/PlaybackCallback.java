/*
 * Two notifications, sent when playback opens and when it closes.
 */
package com.braderel.coreplayer;

public interface PlaybackCallback {
    public void onOpened();
    public void onClosed();
}
