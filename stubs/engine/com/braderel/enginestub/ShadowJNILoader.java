// Stands in for the native player engine behind com.braderel.coreplayer.JNILoader (the native
// libraries are not here). A Robolectric shadow: the static block loads nothing, and the native
// methods keep plain per-instance state and answer from it. Events go back through the real
// object's onGenericPlayerEvent with CorePlayer.toPlayerEvent's numbering.
package com.braderel.enginestub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The configuration handed to nativeSetConfiguration is a JSON object: its "Channels" array is
 * the channel list, its "Markers" array the marker list and every other key goes into the config.
 * Positions are epoch milliseconds: live is the wall clock and the buffer starts at nativeInit.
 */
@Implements(className = "com.braderel.coreplayer.JNILoader", isInAndroidSdk = false)
public class ShadowJNILoader {
    // Event numbers, as CorePlayer.toPlayerEvent reads them.
    private static final int CONFIG_CHANGED = 0;
    private static final int CHANNELS_CHANGED = 1;
    private static final int STATE_CHANGED = 2;
    private static final int CURRENT_CHANNEL_CHANGED = 8;
    private static final int SPEED_CHANGED = 9;
    private static final int POSITION_CHANGED = 10;
    private static final int RECORD_FILE_CREATED = 11;

    private static final int STATE_RENDERING = 3;
    private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;

    @RealObject
    private Object realLoader;

    private boolean finalized;

    private JSONObject config = new JSONObject();
    private JSONObject configDiff = new JSONObject();
    private JSONArray channels = new JSONArray();
    private JSONArray markers = new JSONArray();

    private int state;
    private int speed = 100;
    private int currentChannelType;
    private int currentChannel;
    private int startChannel;

    // The current position is kept as its distance behind live, so it moves on with the clock.
    private long bufferStart = System.currentTimeMillis();
    private long liveDesync;

    private double zoom = 1;
    private double zoomX = 0.5;
    private double zoomY = 0.5;

    private boolean recording;
    private String lastDebugMessage = "";

    private String listeningIp;
    private boolean connectedToNetwork;
    private String logoFilePath;
    private String url;
    private String username;
    private String password;
    private Object[] deviceInfos;
    private int eventsProject;
    private int remoteEventId;
    private boolean preventChannelsUpdate;
    private final Map<Integer, Object> views = new HashMap<>();
    private final Map<Integer, int[]> viewSizes = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeInit() {
        bufferStart = System.currentTimeMillis();
        liveDesync = 0;
    }

    @Implementation
    protected void nativeFinalize() {
        finalized = true;
    }

    // Configuration, channels and markers.

    @Implementation
    protected boolean nativeSetConfiguration(String configuration) {
        JSONObject update;
        try {
            update = new JSONObject(configuration);
        } catch (JSONException e) {
            return false;
        }
        JSONObject diff = new JSONObject();
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = update.opt(key);
            if (key.equals("Channels") && value instanceof JSONArray) {
                if (!value.toString().equals(channels.toString())) {
                    put(diff, key, value);
                }
                channels = (JSONArray) value;
            } else if (key.equals("Markers") && value instanceof JSONArray) {
                if (!value.toString().equals(markers.toString())) {
                    put(diff, key, value);
                }
                markers = (JSONArray) value;
            } else {
                Object old = config.opt(key);
                if (old == null || !old.toString().equals(value.toString())) {
                    put(diff, key, value);
                }
                put(config, key, value);
            }
        }
        configDiff = diff;
        if (startChannel != 0) {
            currentChannel = startChannel;
        } else if (findChannel(currentChannel) == null && channels.length() > 0) {
            currentChannel = channels.optJSONObject(0).optInt("id");
        }
        fire(CONFIG_CHANGED, config);
        fire(CHANNELS_CHANGED, object("Channels", channels));
        return true;
    }

    @Implementation
    protected String nativeGetConfigJSON() {
        return config.toString();
    }

    @Implementation
    protected String nativeGetConfigJSONDiff() {
        return configDiff.toString();
    }

    @Implementation
    protected String nativeGetChannels(boolean bSerialize) {
        return channels.toString();
    }

    @Implementation
    protected String nativeGetMarkersList() {
        return markers.toString();
    }

    @Implementation
    protected void nativeSetPaidChannel(int channelId, boolean paid) {
        JSONObject channel = findChannel(channelId);
        if (channel != null) {
            put(channel, "Paid", paid);
        }
        fire(CHANNELS_CHANGED, object("Channels", channels));
    }

    @Implementation
    protected boolean nativeCanReplay() {
        return config.optBoolean("CanReplay", true);
    }

    @Implementation
    protected void nativeSetStartChannel(int channelId) {
        startChannel = channelId;
    }

    @Implementation
    protected boolean nativeCanAddMarkers() {
        return state == STATE_RENDERING;
    }

    /** Adds a marker at the current position; the config diff then holds "Markers". */
    @Implementation
    protected void nativeAddMarkerSimple() {
        int id = 0;
        for (int i = 0; i < markers.length(); i++) {
            id = Math.max(id, markers.optJSONObject(i).optInt("id"));
        }
        JSONObject marker = new JSONObject();
        put(marker, "id", id + 1);
        put(marker, "Pos", currentPosition());
        put(marker, "Color", 0);
        put(marker, "Name", "");
        put(marker, "Type", 0);
        put(marker, "Deleted", false);
        markers.put(marker);
        configDiff = object("Markers", markers);
        fire(CONFIG_CHANGED, config);
    }

    // State, speed and channel.

    @Implementation
    protected boolean nativeSetState(int newState) {
        state = newState;
        fire(STATE_CHANGED, object("state", newState));
        return true;
    }

    @Implementation
    protected int nativeGetState() {
        return state;
    }

    @Implementation
    protected boolean nativeSetSpeed(int newSpeed) {
        speed = newSpeed;
        fire(SPEED_CHANGED, object("speed", newSpeed));
        return true;
    }

    @Implementation
    protected int nativeGetSpeed() {
        return speed;
    }

    /** The first argument is the selection type, the second the channel id. */
    @Implementation
    protected boolean nativeSetCurrentChannel(int channelType, int channelId) {
        currentChannelType = channelType;
        currentChannel = channelId;
        JSONObject event = object("id", channelId);
        put(event, "type", channelType);
        fire(CURRENT_CHANNEL_CHANGED, event);
        return true;
    }

    @Implementation
    protected int nativeGetCurrentChannel(int channelType) {
        return currentChannel;
    }

    // Time: positions in epoch milliseconds, kept within [buffer start, live].

    @Implementation
    protected long nativeGetLivePosition() {
        return System.currentTimeMillis();
    }

    @Implementation
    protected long nativeGetBufferMinAbsoluteTimestamp() {
        return bufferStart;
    }

    @Implementation
    protected int nativeGetTotalDuration() {
        return (int) (System.currentTimeMillis() - bufferStart);
    }

    @Implementation
    protected long nativeGetCurrentPosition() {
        return currentPosition();
    }

    @Implementation
    protected int nativeGetLiveDesync() {
        long live = System.currentTimeMillis();
        return (int) (live - currentPosition(live));
    }

    @Implementation
    protected boolean nativeIsLive() {
        return nativeGetLiveDesync() == 0;
    }

    /** A value within one day of zero moves by that many ms; any other is an epoch time. */
    @Implementation
    protected boolean nativeSeek(long pos) {
        if (Math.abs(pos) <= ONE_DAY_MS) {
            moveTo(currentPosition() + pos);
        } else {
            moveTo(pos);
        }
        return true;
    }

    /** base is the TimeBase ordinal: 0 Offset_ms, 1 Pipeline_ms, 2 Epoch_ms. */
    @Implementation
    protected boolean nativeSeekEx(long referencePos, boolean relativeFlag, boolean shiftFlag, int base) {
        switch (base) {
            case 0:
                moveTo(currentPosition() + referencePos);
                return true;
            case 1:
                moveTo(bufferStart + referencePos);
                return true;
            case 2:
                moveTo(referencePos);
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves to the nearest marker not deleted after the current position (next) or before it
     * (previous), where previous skips a marker less than a second before the position, which
     * counts as the current one.
     */
    @Implementation
    protected boolean nativeGoToNextMarker(boolean next) {
        long position = currentPosition();
        Long target = null;
        for (int i = 0; i < markers.length(); i++) {
            JSONObject marker = markers.optJSONObject(i);
            if (marker == null || marker.optBoolean("Deleted")) {
                continue;
            }
            long pos = marker.optLong("Pos");
            if ((next ? pos > position : pos < position - 1000)
                    && (target == null || Math.abs(pos - position) < Math.abs(target - position))) {
                target = pos;
            }
        }
        if (target == null) {
            return false;
        }
        moveTo(target);
        return true;
    }

    @Implementation
    protected boolean nativeBackToLive() {
        moveTo(System.currentTimeMillis());
        return true;
    }

    // Zoom, on channel 0 only.

    @Implementation
    protected boolean nativeSetZoom(int channel, double factor, double x, double y) {
        if (channel != 0) {
            return false;
        }
        zoom = Math.max(1, Math.min(4, zoom * factor));
        zoomX = x;
        zoomY = y;
        return true;
    }

    @Implementation
    protected boolean nativeMoveZoom(int channel, double x, double y) {
        if (channel != 0) {
            return false;
        }
        zoomX += x;
        zoomY += y;
        return true;
    }

    @Implementation
    protected boolean nativeResetZoom(int channel) {
        if (channel != 0) {
            return false;
        }
        zoom = 1;
        zoomX = 0.5;
        zoomY = 0.5;
        return true;
    }

    @Implementation
    protected double nativeGetZoom(int channel) {
        return channel == 0 ? zoom : 1;
    }

    // Recording.

    @Implementation
    protected boolean nativeCanRecord() {
        return state == STATE_RENDERING;
    }

    @Implementation
    protected boolean nativeStartRecording() {
        recording = true;
        return true;
    }

    @Implementation
    protected boolean nativeIsRecording() {
        return recording;
    }

    /** Writes a few bytes as the clip at filename and fires RecordFileCreated. */
    @Implementation
    protected boolean nativeStopRecording(String filename) {
        if (!recording) {
            return false;
        }
        recording = false;
        File clip = new File(filename);
        try {
            if (clip.getParentFile() != null) {
                clip.getParentFile().mkdirs();
            }
            Files.write(clip.toPath(), "recorded clip".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
        fire(RECORD_FILE_CREATED, object("Filename", filename));
        return true;
    }

    // Video size and debug text.

    @Implementation
    protected int nativeGetWidth() {
        return VIDEO_WIDTH;
    }

    @Implementation
    protected int nativeGetHeight() {
        return VIDEO_HEIGHT;
    }

    @Implementation
    protected void nativeAddTemporaryDebugMsg(String text, int timeout) {
        lastDebugMessage = text;
    }

    @Implementation
    protected String nativeGetDebugString(int width, int height, int offsetX, int offsetY) {
        return "state " + state + ", speed " + speed + ", position " + currentPosition()
                + ", channel " + currentChannel + (lastDebugMessage.isEmpty() ? "" : ", " + lastDebugMessage);
    }

    // Conditions this engine never meets.

    @Implementation
    protected boolean nativeIsPlayerTooOld() {
        return false;
    }

    @Implementation
    protected boolean nativeIsPlayerOldButCompatible() {
        return false;
    }

    @Implementation
    protected boolean nativeIsLongReceptionTimeout() {
        return false;
    }

    @Implementation
    protected boolean nativeIsWaiting(int channel) {
        return false;
    }

    // Plain setters: each stores its value.

    @Implementation
    protected boolean nativeSetListeningIp(String ip) {
        listeningIp = ip;
        return true;
    }

    @Implementation
    protected void nativeSetConnectedToNetwork(boolean connect) {
        connectedToNetwork = connect;
    }

    @Implementation
    protected boolean nativeSetLogoFilePath(String srcFilePath) {
        logoFilePath = srcFilePath;
        return true;
    }

    @Implementation
    protected void nativeSetView(int streamType, int renderingType, int viewId, int playerId, Object view) {
        views.put(streamType, view);
    }

    @Implementation
    protected void nativeRemoveView(int streamType) {
        views.remove(streamType);
    }

    @Implementation
    protected boolean nativeSetViewSize(int streamType, int width, int height) {
        viewSizes.put(streamType, new int[] {width, height});
        return true;
    }

    @Implementation
    protected boolean nativeSetUrl(String newUrl) {
        url = newUrl;
        return true;
    }

    @Implementation
    protected void nativeSetUsername(String newUsername, String newPassword) {
        username = newUsername;
        password = newPassword;
    }

    @Implementation
    protected void nativeSetDeviceInfos(String deviceName, String deviceOS, String appVersion, String userAgent,
            String userLid, String userCtry, String userState, String resolution, String macAddress, int startMode,
            String appName, int appId) {
        deviceInfos = new Object[] {deviceName, deviceOS, appVersion, userAgent, userLid, userCtry, userState,
                resolution, macAddress, startMode, appName, appId};
    }

    @Implementation
    protected void nativeSetVogoEventsProject(int projectId) {
        eventsProject = projectId;
    }

    @Implementation
    protected void nativeSetRemoteEventId(int eventId) {
        remoteEventId = eventId;
    }

    @Implementation
    protected void nativeSetPreventNeededChannelsUpdate(boolean activate) {
        preventChannelsUpdate = activate;
    }

    // Helpers.

    private long currentPosition() {
        return currentPosition(System.currentTimeMillis());
    }

    private long currentPosition(long live) {
        return Math.max(bufferStart, live - liveDesync);
    }

    private void moveTo(long position) {
        long live = System.currentTimeMillis();
        long target = Math.max(bufferStart, Math.min(live, position));
        liveDesync = live - target;
        fire(POSITION_CHANGED, object("position", target));
    }

    private JSONObject findChannel(int channelId) {
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && channel.optInt("id") == channelId) {
                return channel;
            }
        }
        return null;
    }

    private void fire(int eventId, JSONObject params) {
        if (finalized || realLoader == null) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(realLoader, "onGenericPlayerEvent",
                ClassParameter.from(int.class, eventId), ClassParameter.from(String.class, params.toString()));
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        put(object, key, value);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
