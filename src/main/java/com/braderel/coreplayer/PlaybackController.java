/*
 * Defines the player contract that GestureController and other callers use: playback state,
 * seeking in several time bases, speed, zoom, markers, recording, media selection, view attachment
 * and event listeners. PlaybackState converts to and from the integers 0 to 3 for code that
 * exchanges state as an int. PlaybackListener receives a PlayerEvent together with a JSONObject
 * payload. GestureController drives the player through getZoom, getCurrentPosition, getSpeed,
 * setSpeed and seekWithOffset.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.Window;

import java.util.List;

import org.json.JSONObject;

public interface PlaybackController {
    enum PlaybackState {
        Stopped,
        Listening,
        Buffering,
        Rendering;

        /**
         * Inverse of toValue. Any int outside 0 to 3 throws IllegalArgumentException, so
         * fromValue(4) fails instead of falling back to a default.
         */
        public static PlaybackState fromValue(int i) {
            switch (i) {
                case 0: { return Stopped; }
                case 1: { return Listening; }
                case 2: { return Buffering; }
                case 3: { return Rendering; }
                default: throw new IllegalArgumentException("Unknown state value. Add missing switch case.");
            }
        }

        /**
         * The mapping is explicit rather than ordinal(), so reordering the constants leaves the
         * numbers unchanged; a null state throws NullPointerException at the switch.
         */
        public static int toValue(PlaybackState state) {
            switch (state) {
                case Stopped: { return 0; }
                case Listening: { return 1; }
                case Buffering: { return 2; }
                case Rendering: { return 3; }
                default: throw new IllegalArgumentException("Unknown state value. Add missing switch case.");
            }
        }
    }

    /**
     * Listeners tell events apart by constant; the details travel in the JSONObject passed
     * alongside.
     */
    enum PlayerEvent {
        ConfigChanged,
        ChannelsChanged,
        StateChanged,
        PlayerTooOldButCompatible,
        ContentChanged,
        SubtitlesReceived,
        StreamRenderingChanged,
        TimeoutInBackground,
        CurrentChannelChanged,
        SpeedChanged,
        PositionChanged,
        RecordFileCreated,
        PreviewEnded,
        GetAvailableMemory,
        DisplayAsked,
        Progress,
        RenderingCreated,
        Error,
        IoRetransmitIn,
        VolCommandAsked,
        DrawOverlayColorWidthChanged,
        RequestPositionChanged
    }

    /**
     * Chooses how seekWithOffset reads its offset; GestureController passes Offset_ms with offsets
     * in milliseconds (drag pixels times scroll step).
     */
    enum TimeBase {
        Offset_ms,
        Pipeline_ms,
        Epoch_ms,
    }

    /**
     * Supplies overlay text when asked and is told when the overlay is dismissed; it is handed
     * over through attachView.
     */
    public interface OverlayCallback {
        String getText();
        void onDismiss();
    }

    interface PlaybackListener {
        void onPlayerEvent(PlaybackController self, PlayerEvent event, JSONObject object);
    }

    String getDebugString(int width, int height, int marginX, int marginY);
    PlaybackState getPlaybackState();
    /**
     * GestureController passes 0 to pause during a drag and later passes the value it read from
     * getSpeed to resume.
     */
    boolean setSpeed(int speed);
    int getLiveDesync();
    void clearView(int id);
    void setPreventChannelUpdate(boolean enable);
    void attachWindow(Window window);
    void attachView(Activity currentActivity, MediaSource currentMediaItem, OverlayCallback  overlayCallback);
    void setEventsProject(int projectId);
    boolean backToLive();
    boolean isPlayable(MediaSource mediaItem);
    void setListeningIp(String ipAddress);
    boolean stopRecording(String filename);
    boolean isPlayerTooOld();
    boolean setViewSize(int width, int height);
    boolean seek(long timeUnixMs);
    boolean setZoom(double zoom, double x, double y);
    boolean isLongReceptionTimeout();
    void addListener(PlaybackListener listener);
    void removeListener(PlaybackListener listener);
    /**
     * GestureController calls this with true, false and Offset_ms, and a signed offset that is
     * negative to seek backward.
     */
    boolean seekWithOffset(long offset, boolean isDiffUnixTimestamp, boolean isPlayOnFirst, TimeBase timeBase);
    void setUsername(String name, String token);
    void addTemporaryDebugMessage(String text, int timeout);
    MediaSource getCurrentMediaItem();
    boolean setPlaybackState(PlaybackState state);
    long getLivePosition();
    long getCurrentPosition();
    boolean canReplay();
    int getSpeed();
    List<? extends MediaSource> getMediaItems();
    boolean moveZoom(double x, double y);
    /**
     * GestureController turns drag seeking off unless this returns exactly 1.0.
     */
    double getZoom();
    void setConfiguration(String profile);
    void setUrl(String url);
    boolean canAddMarkers();
    boolean startRecording();
    List<PlayerMarker> getMarkers();
    boolean resetZoom();
    boolean goToNextMarker(boolean next);
    int getVideoWidth();
    void setConnectedToNetwork(boolean connected);
    boolean setView(SurfaceView surfaceView, int x, int y, int width, int height);
    boolean attachMainSurface(SurfaceView surfaceView);
    boolean selectMediaItem(MediaSource mediaItem);
    boolean isLive();
    boolean canRecord();
    int getTotalDuration();
    int getVideoHeight();
    void setRemoteEventId(int eventId);
    boolean isRecording();
    boolean addMarker();
    long getBufferMinTimestamp();
    void setChannelName(int index, String name);
    JSONObject getConfigJsonDiff();
    JSONObject getConfigJson();
    void release();
}
