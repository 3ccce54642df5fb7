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

        public static PlaybackState fromValue(int i) {
            switch (i) {
                case 0: { return Stopped; }
                case 1: { return Listening; }
                case 2: { return Buffering; }
                case 3: { return Rendering; }
                default: throw new IllegalArgumentException("Unknown state value. Add missing switch case.");
            }
        }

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

    enum TimeBase {
        Offset_ms,
        Pipeline_ms,
        Epoch_ms,
    }

    public interface OverlayCallback {
        String getText();
        void onDismiss();
    }

    interface PlaybackListener {
        void onPlayerEvent(PlaybackController self, PlayerEvent event, JSONObject object);
    }

    String getDebugString(int width, int height, int marginX, int marginY);
    PlaybackState getNetworkMonitor();
    boolean isWaiting(int speed);
    int getState();
    void setStartChannel(int id);
    void setDebugEnabled(boolean enable);
    void attachWindow(Window window);
    void attachView(Activity currentActivity, MediaSource currentMediaItem, OverlayCallback  overlayCallback);
    void selectChannel(int projectId);
    boolean isRendering();
    boolean isPlayable(MediaSource mediaItem);
    void setListeningIp(String ipAddress);
    boolean setUrl(String filename);
    boolean backToLive();
    boolean setViewSize(int width, int height);
    boolean seek(long timeUnixMs);
    boolean setZoom(double zoom, double x, double y);
    boolean areStreamsSynchronized();
    void addListener(PlaybackListener listener);
    void removeListener(PlaybackListener listener);
    boolean seekWithOffset(long offset, boolean isDiffUnixTimestamp, boolean isPlayOnFirst, TimeBase timeBase);
    void setUsername(String name, String token);
    void setPaidChannel(String name, int id);
    MediaSource getCurrentMediaItem();
    boolean attachNetworkMonitor(PlaybackState state);
    long getLivePosition();
    long getCurrentPosition();
    boolean isLive();
    int getLiveDesync();
    List<? extends MediaSource> getMediaItems();
    boolean moveZoom(double x, double y);
    double getZoom();
    void setConfiguration(String profile);
    void setLogoFilePath(String url);
    boolean isConnected();
    boolean isRecording();
    List<PlayerMarker> getMarkers();
    boolean isPaused();
    boolean setPreventChannelUpdate(boolean next);
    int getCurrentChannel();
    void setListenRemoteControls(boolean connected);
    boolean setView(SurfaceView surfaceView, int x, int y, int width, int height);
    boolean removeView(SurfaceView surfaceView);
    boolean isMediaItemSelected(MediaSource mediaItem);
    boolean isRenderingEnabled();
    boolean isNetworkAvailable();
    int getTotalDuration();
    int getWidth();
    void setSpeed(int eventId);
    boolean canAddMarkers();
    boolean canReplay();
    long getBufferMinTimestamp();
    void setChannelName(int index, String name);
    JSONObject getConfigJsonDiff();
    JSONObject getConfigJson();
    void release();
}
