/*
 * Connects Java to the native player. The static block loads two shared libraries and then runs
 * nativeClassInit once, when the class is first initialized. Every method marked native is
 * implemented in that loaded code. Native code reports back by calling onGenericPlayerEvent, which
 * forwards the event id and parameter string unchanged to the listener given to the constructor.
 * The Java side imposes no order between nativeInit, the other instance natives and
 * nativeFinalize.
 */
package com.braderel.coreplayer;

class JNILoader {
    static {
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("VogoLive");
        // Must come after both loads, because a native method throws UnsatisfiedLinkError until a
        // loaded library provides it. If a load fails, the Error escapes class initialization and
        // every later use of JNILoader throws NoClassDefFoundError.
        nativeClassInit();
    }

    /**
     * Never read or written by the Java code here; since it is private, any value it holds is set
     * by native code.
     */
    private long native_jni_data;
    /**
     * Target of every native event; onGenericPlayerEvent dereferences it without a null check.
     */
    private PlayerEventListener listener;

    public JNILoader(PlayerEventListener listener) {
        this.listener = listener;
    }

    // JNI Implementation.
    private static native boolean nativeClassInit();
    /**
     * Instance natives receive this object, so native code can reach native_jni_data and the
     * onGenericPlayerEvent callback through it.
     */
    public native void nativeInit();
    public native void nativeFinalize();
    public native boolean nativeSetListeningIp(String ip);
    public native boolean nativeSetState(int newState);
    public native boolean nativeSetUrl(String url);
    public native boolean nativeSeek(long pos);
    public native boolean nativeSeekEx(long referencePos, boolean relativeFlag, boolean shiftFlag, int minNumberOfPacketsSinceHead);
    public native boolean nativeBackToLive();
    public native boolean nativeIsLive();
    public native boolean nativeGoToMarkerByPos(long pos);
    public native boolean nativeGoToNextMarker(boolean next);
    public native long nativeGetCurrentPosition();
    public native long nativeGetLivePosition();
    public native int nativeGetTotalDuration();
    public native boolean nativeCanReplay();
    public native boolean nativeSetCurrentChannel(int index, int selectionType);
    public native int nativeGetLiveDesync();
    public native boolean nativeAreStreamsSynchronized();
    public native boolean nativeSetSpeed(int speed);
    public native int nativeGetSpeed();
    public native boolean nativeSetSpeedTargets(int indexSlow, int indexFast);
    public native void nativeSetPaidChannel(int channelId, boolean state);
    public native boolean nativeSetRenderingMask(long mask);
    /**
     * Overloaded by the four-int nativeGetDebugString further down; JNI tells the two apart by
     * signature, so each needs its own native implementation.
     */
    public native String nativeGetDebugString();
    public native boolean nativeSetZoom(int channel, double zoom, double x, double y);
    public native boolean nativeResetZoom(int channel);
    public native boolean nativeMoveZoom(int channel, double x, double y);
    public native double nativeGetZoom(int channel);
    public native void nativeAddMarker(String label, long pos, int marker_color, boolean global);
    public native void nativeAddMarkerSimple();
    public native boolean nativeCanAddMarkers();
    public native String nativeGetMarkersList();
    public native long nativeGetBufferMinAbsoluteTimestamp();
    public native void nativeAddTemporaryDebugMsg(String text, int timeout);
    public native boolean nativeIsRecording();
    public native boolean nativeStartRecording();
    public native boolean nativeStopRecording(String filename);
    public native boolean nativeCanRecord();
    public native void nativeSetConnectedToNetwork(boolean bConnect);
    public native boolean nativeIsConnectedToNetwork();
    public native boolean nativeIsLongReceptionTimeout();
    public native int nativeGetState();
    public native String nativeGetEventName();
    public native int nativeGetHeight();
    public native int nativeGetWidth();
    public native String nativeGetEventPlace();
    public native String nativeGetServerIp();
    public native String nativeGetChannels(boolean bSerialize);
    public native String nativeGetConfigJSON();
    public native String nativeGetConfigJSONDiff();
    public native String nativeGetLastSubtitlesJSON();
    public native long nativeGetRenderingMask();
    public native boolean nativeIsWaiting(int channel);
    public native String nativeGetListeningIp();
    public native void nativeSetListenRemoteControls(boolean bListen);
    public native boolean nativeGetListenRemoteControls();
    public native int nativeGetCurrentChannel(int channelType);
    public native void nativeSetPreventNeededChannelsUpdate(boolean bActivate);
    public native void nativeSetVogoEventsProject(int projectId);
    public native boolean nativeSetConfiguration(String configuration);
    public native void nativeSetRemoteEventId(int eventId);
    public native boolean nativeIsPlayerTooOld();
    public native boolean nativeIsPlayerOldButCompatible();
    public native void nativeSetStartPosition(long pos);
    public native void nativeSetStartChannel(int channelId);
    public native void nativeResetStartParams();
    public native void nativeSetUsername(String username, String password);
    public native boolean nativeSetLogoFilePath(String srcFilePath);
    /**
     * All twelve values are positional, so callers must keep this exact order of strings, with
     * startMode and appId in their int slots.
     */
    public native void nativeSetDeviceInfos(String deviceName, String deviceOS, String appVersion, String userAgent, String userLid,
            String userCtry, String userState, String resolution, String macAddress, int startMode, String appName, int appId);
    public native String nativeGetLogoFilePath();
    public native String nativeGetDebugString(int width, int height, int offsetX, int offsetY);
    public native boolean nativeSetViewSize(int streamType, int width, int height);
    /**
     * The view goes across as plain Object, so the Java side checks no type for it.
     */
    public native void nativeSetView(int streamType, int renderingType, int viewId, int playerId, Object view);
    /**
     * Returns Object, so callers cast the result themselves.
     */
    public native Object nativeGetView(int streamType);
    public native void nativeRemoveView(int streamType);

    // Called from native code.
    public void onGenericPlayerEvent(int eventId, String params) {
        // Runs on whatever thread the native code calls from; the listener is invoked on that same
        // thread with no hand-off.
        listener.onGenericPlayerEvent(eventId, params);
    }

    /**
     * One callback for every native event, so the listener must interpret eventId and params
     * itself.
     */
    public interface PlayerEventListener {
        void onGenericPlayerEvent(int eventId, String params);
    }
}
