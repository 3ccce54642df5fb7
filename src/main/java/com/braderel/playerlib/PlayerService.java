/*
 * A foreground service hosts a single SponsorInfo player and its media-style notification. start
 * sends ACTION_START with the caller's extras. handleActionStart records the static instance,
 * copies the extras into notification and connection settings, and builds the player only if none
 * exists, configuring its core player and subscribing to its events. ACTION_STOP, sent by stop or
 * by the notification's stop action, releases the player and drops the foreground state. The
 * static getInstance and getPlayer let other classes reach the running service. showNotification
 * and getNotificationColor assume a player exists.
 */
package com.braderel.playerlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.braderel.coreplayer.PlaybackController;
import com.braderel.coreplayer.PlayerConfig;

import org.json.JSONObject;

public class PlayerService extends Service implements PlaybackController.PlaybackListener {
    private static final String TAG = PlayerService.class.getSimpleName();

    /**
     * Null until the first start and set back to null by a stop. A second start reuses the
     * existing player.
     */
    protected SponsorInfo player;

    /**
     * Set by each start and cleared by each stop, even when no player was running.
     */
    private static PlayerService instance;
    /**
     * Zero means no override; getNotificationColor then uses the player's button colour.
     */
    private int notificationColorOverride = 0;
    /**
     * Colour last seen in a ConfigChanged event. It starts at 0, so the first non-zero colour
     * re-posts the notification.
     */
    private int lastNotificationColor;
    private String title;
    private String notificationIcon;
    private String largeNotificationIcon;
    private String notificationMessage;
    private int projectId = 0;
    private String listeningIp = AppSettings.jsonListeningIp;
    private int remoteId = 0;
    private String username;
    private String password;

    /**
     * True only when the last start's extras set leaveVogoWifiOnExitIfNoInternet to true. Every
     * start that reads extras without that flag resets it to false.
     */
    public static boolean leaveVogoWifiOnExit = false;

    private void setDialogIcon(String iconSrc) {

    }

    private String getNotificationMessage() {
        return notificationMessage == null ? getString(R.string.vogo_notification_message) : notificationMessage;
    }

    private void setLargeNotificationIcon(String iconSrc) {
        largeNotificationIcon = iconSrc;
    }

    private void setNotificationMessage(String message) {
        notificationMessage = message;
    }

    /**
     * Falls back to the bundled smartphone icon when the configured large icon cannot be turned
     * into a bitmap.
     */
    private Bitmap loadNotificationBitmap() {
        Bitmap bitmap = PlayerUtils.drawableToBitmap(PlayerUtils.loadDrawable(this, largeNotificationIcon));
        return bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.smartphone_vogo_icon) : bitmap;
    }

    private void setNotificationIcon(String iconSrc) {
        notificationIcon = iconSrc;
    }

    /**
     * Looks up the configured icon name as a drawable, falling back to the animated notification
     * icon.
     */
    private int getNotificationIconRes() {
        return PlayerUtils.findDrawableResourceId(this, notificationIcon, R.drawable.vogo_notification_icon_anim);
    }

    /**
     * Calls the callback immediately, so it must be non-null. readExtras calls it again when a
     * start sets the leave-wifi flag.
     */
    public static void setListener(PlayerCallback callback) {
        listener = callback;

        callback.onRegistered();
    }

    public static SponsorInfo getPlayer() { return instance != null ? instance.player : null; }
    public static PlayerService getInstance() { return instance; }

    public void setNotificationColorOverride(int color) {
        notificationColorOverride = color;
    }
    public int getNotificationColor() {
        int color = notificationColorOverride;
        // With no override set, this reads the running player, so it needs a live player.
        return color == 0 ? getPlayer().getButtonNormalColor() : color;
    }
    public void setTitle(String newTitle) { this.title = newTitle; }
    public String getTitle() { return this.title == null ? getString(R.string.channel_name) : this.title; }


    /**
     * Posts the notification with sound only if the background notification has not been shown
     * yet; later calls do nothing.
     */
    public void keepRunning() {
        if(AppSettings.hasShownBackgroundNotification) return;
        showNotification(true);
    }


    public interface PlayerCallback {
        void onRegistered();
    }
    private static PlayerCallback listener = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleActionStart(Bundle extras) {
        // Extras are read on every start, but the block below applies them to the core player only
        // when a new player is created. A start that arrives while a player exists updates the
        // fields without reconfiguring it.
        AppSettings.refreshPreferences(this);
        instance = this;
        readExtras(extras);

        if(player == null) {
            player = new SponsorInfo(this);
            player.applyExtras(extras);
            player.getCorePlayer().setListeningIp(listeningIp);
            player.getCorePlayer().setEventsProject(projectId);
            if(remoteId != 0) player.getCorePlayer().setRemoteEventId(remoteId);
            // Credentials are passed only when both are present and non-empty.
            if(username != null && password != null && username.length() > 0 && password.length() > 0) {
                player.getCorePlayer().setUsername(username, password);
            }

            player.getCorePlayer().addListener(this);
            // Posting here puts the service in the foreground, which a service started with
            // startForegroundService has to do soon after starting.
            showNotification(false);
        }

    }
    /**
     * Runs teardown only if a player exists, but clears instance either way.
     */
    private void handleActionStop() {
        AppSettings.refreshPreferences(this);
        if(player != null) {
            player.getCorePlayer().removeListener(this);
            player.getCorePlayer().release();
            player = null;
            // Called after the player is released, so the wifi decision happens once playback has
            // stopped.
            WifiHelper.leaveIfNoInternet(this);
            stopForeground(true);
            stopSelf();
        }
        instance = null;
    }

    /**
     * Only keys present in the bundle change a field, so values from an earlier start persist when
     * a later start omits them.
     */
    private void readExtras(Bundle extras) {
        if(extras == null) return;

        if(extras.containsKey("dialogIcon")) setDialogIcon(extras.getString("dialogIcon"));
        if(extras.containsKey("backgroundNotificationIcon")) setNotificationIcon(extras.getString("backgroundNotificationIcon"));
        if(extras.containsKey("backgroundNotificationIconLarge")) setLargeNotificationIcon(extras.getString("backgroundNotificationIconLarge"));
        if(extras.containsKey("backgroundNotificationMessage")) setNotificationMessage(extras.getString("backgroundNotificationMessage"));
        // Zero means no override, so getNotificationColor then reads the player.
        if(extras.containsKey("backgroundNotificationColor")) setNotificationColorOverride(extras.getInt("backgroundNotificationColor", 0));


        if (extras.containsKey("playerTitle")) {
            setTitle(extras.getString("playerTitle"));
        }
        if(extras.containsKey("vogoEventsProjectId")) {
            projectId = extras.getInt("vogoEventsProjectId", 0);
            AppSettings.vogoEventsProjectId = projectId;
        }
        if(extras.containsKey("remoteId")) {
            remoteId = extras.getInt("remoteId", 0);
        }
        if(extras.containsKey("username")) {
            username = extras.getString("username", "");
        }
        if(extras.containsKey("password")) {
            password = extras.getString("password", "");
        }

        // Always writes the shared AppSettings value, keeping its current value when the key is
        // missing.
        listeningIp = AppSettings.jsonListeningIp = extras.getString("jsonListeningIp", AppSettings.jsonListeningIp);

        // A project id of 0 falls back to the value in AppSettings, which a previous start may
        // have set.
        if(projectId == 0) {
            projectId = AppSettings.vogoEventsProjectId;
        }

        if (extras.containsKey("isStandalone")) {
            if (extras.getBoolean("isStandalone")) {
                PlayerConfig.tag = getResources().getString(R.string.standalone_tag_value);
            }
        }

        // The flag is true only if the key exists and is true. In that case the registered
        // callback is told again through onRegistered.
        if (extras.containsKey("leaveVogoWifiOnExitIfNoInternet") && extras.getBoolean("leaveVogoWifiOnExitIfNoInternet")) {
            leaveVogoWifiOnExit = extras.getBoolean("leaveVogoWifiOnExitIfNoInternet");
            if (listener != null)
                listener.onRegistered();
        } else {
            leaveVogoWifiOnExit = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_START.equals(action)) {
                handleActionStart(intent.getExtras());
            } else if(ACTION_STOP.equals(action)) {
                handleActionStop();
            }
        }

        // Not sticky: after the process is killed the system does not restart the service with a
        // null intent. A null intent is ignored anyway.
        return Service.START_NOT_STICKY;
    }

    public static void start(Context context, Intent source) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_START);
        if(source.getExtras() != null) intent.putExtras(source.getExtras());

        // From API 26 a background start has to use startForegroundService, and handleActionStart
        // then posts the notification to meet that requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Uses plain startService because the stop path never needs to enter the foreground.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    private static final String ACTION_START = "com.braderel.playerlib.action.START";
    private static final String ACTION_STOP = "com.braderel.playerlib.action.STOP";

    /**
     * Sound plays at most once per AppSettings flag: the first call with sound true sets
     * hasShownBackgroundNotification, and every later call, including the receiver's, is forced
     * silent. Requires a live player for its extras and colour.
     */
    public void showNotification(boolean sound) {
        if(AppSettings.hasShownBackgroundNotification) sound = false;
        if(sound) AppSettings.hasShownBackgroundNotification = true;

        createNotificationChannel();
        // Using the same notification id each time makes every call replace the existing
        // notification instead of adding a new one.
        startForeground(6875, buildNotification(this, getPlayer().getExtras(), getNotificationMessage(), getTitle(), getNotificationIconRes(), loadNotificationBitmap(), getNotificationColor(), sound));
    }

    @Override
    public void onPlayerEvent(PlaybackController controller, PlaybackController.PlayerEvent event, JSONObject info) {
        switch(event) {
            case ConfigChanged:
                // The notification is re-posted only when the button colour changes, so other
                // config updates do not refresh it.
                player.parseUpdate(info);
                int color = player.getButtonNormalColor();
                if(color != lastNotificationColor) {
                    showNotification(false);
                    lastNotificationColor = color;
                }
                break;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Removes a channel under a different id before creating the one this class posts to.
            notificationManager.deleteNotificationChannel("VogoNotificationChannel");
            CharSequence name = getString(R.string.channel_name);
            // Low importance with lights, vibration and badge turned off keeps the ongoing player
            // notification quiet on API 26 and above.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static Notification buildNotification(Context context, Bundle data, String message, String title, int smallIcon, Bitmap largeIcon, int color, boolean sound) {
        Intent contentIntent = new Intent(context, MainPlayer.class);
        if (data != null) contentIntent.putExtras(data);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so tapping always opens MainPlayer with the latest player extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, PlayerService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setSmallIcon(smallIcon);
        // The large icon is set only up to API 23.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setColor(color);
        builder.addAction(R.drawable.exo_icon_stop, context.getResources().getString(R.string.stop), stopPendingIntent);
        builder.addAction(R.drawable.exo_styled_controls_play, context.getResources().getString(R.string.play), contentPendingIntent);
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indexes refer to the actions in the order added: 0 is stop and 1 is play.
        style.setShowActionsInCompactView(0, 1);
        builder.setStyle(style);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setContentIntent(contentPendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);


        // A sound request adds default vibration and auto-cancel and overrides the priority set
        // above.
        if(sound) {
            builder.setPriority(4);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);
        }

        return builder.build();
    }

    private static final String NOTIFICATION_CHANNEL_ID = "Vogo.NotificationChannel.Player";
}
