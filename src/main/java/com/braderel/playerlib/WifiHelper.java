/*
 * Fires ConnectListener.onConnect once for each transition into an acceptable Wi-Fi. The receiver
 * registered in start() and the onGranted callback both lead to checkConnection. That method
 * combines the active network type with an SSID match against userSsid, and the connected flag
 * makes it edge-triggered. The host handles the permission request, and log() posts messages to
 * the activity's UI thread. The static eventsBaseUrl is shared by all instances and read by the
 * static exit check, so the most recently constructed helper decides which server is probed.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Watches the Wi-Fi connection for the player screen. start() turns Wi-Fi on when allowed, asks
 * for the location permission that reading the SSID needs, reports each Wi-Fi connection (to the
 * user SSID when one is set) and starts RoamingService; stop() undoes this. When the player ends,
 * leaveIfNoInternet may leave a Wi-Fi without internet.
 */
public class WifiHelper {
    /**
     * Used only by the static exit check, which has no activity to log through.
     */
    private static final String TAG = WifiHelper.class.getSimpleName();
    // 112 is MainPlayer's storage request.
    private static final int LOCATION_REQUEST_CODE = 113;
    /**
     * Used for both the connect and the read timeout, so an unanswering server takes up to about 5
     * s per phase before it counts as unreachable.
     */
    private static final int REACHABILITY_TIMEOUT_MS = 5000;

    private final ConnectListener connectListener;
    private final Context context;
    private final WifiHost host;
    private final WifiLogger logger;
    private final Activity activity;
    /**
     * When false, start() leaves Wi-Fi alone even if it is off.
     */
    private final boolean autoEnableWifi;
    // The latest helper's, for the exit check that PlayerService runs when the player ends.
    private static String eventsBaseUrl;
    /**
     * Both managers come from the application context rather than from context itself.
     */
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Compared with the unquoted SSID in isUserSsid; set it before start() so the first check uses
     * it.
     */
    private String userSsid;
    /**
     * Non-null exactly while registered. start and stop use it as the registration flag, which
     * also gates starting and stopping RoamingService.
     */
    private BroadcastReceiver receiver;
    // Connectivity and Wi-Fi state broadcasts both arrive for one connection, so onConnect is only
    // called when the state changes from not connected to connected.
    private boolean connected = false;
    // The permission dialog pauses and resumes the activity, and each resume calls start(), so the
    // permission is asked for once per helper.
    private boolean permissionRequested = false;

    /**
     * onConnect runs on whichever thread called checkConnection: the main thread for broadcasts,
     * the permission callback's thread, or start()'s caller.
     */
    public interface ConnectListener {
        void onConnect();
    }

    public interface WifiLogger {
        void log(String message);
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public interface WifiHost {
        /**
         * requestCode lets the host route the result back to this callback; WifiHelper passes 113.
         */
        void requestPermission(PermissionCallback callback, String permission, Integer requestCode, String message, String title);
    }

    /**
     * The receiver is registered on context; log messages are handed to logger on the activity's
     * UI thread.
     */
    public WifiHelper(ConnectListener connectListener, Context context, WifiHost host, WifiLogger logger, Activity activity, boolean autoEnableWifi, String eventsBaseUrl) {
        this.connectListener = connectListener;
        this.context = context;
        this.host = host;
        this.logger = logger;
        this.activity = activity;
        this.autoEnableWifi = autoEnableWifi;
        // Because the constructor writes a static, a second helper replaces the first one's URL
        // for leaveIfNoInternet.
        WifiHelper.eventsBaseUrl = eventsBaseUrl;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The SSID without quotes, as the preferredSSID extra gives it. Null or empty accepts any
     * Wi-Fi.
     */
    public void setUserSsid(String ssid) {
        this.userSsid = ssid;
    }

    /**
     * May run again without stop(), for example on each resume: the receiver and the service are
     * then kept, and onConnect is called once more when Wi-Fi is connected.
     */
    public void start() {
        // The result is only logged; start() carries on either way.
        if (autoEnableWifi && !wifiManager.isWifiEnabled()) {
            // Apps targeting Android 10 or later are refused here, and this returns false.
            log(wifiManager.setWifiEnabled(true) ? "Wi-Fi turned on" : "Wi-Fi is off and could not be turned on");
        }
        if (!permissionRequested && !PlayerUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Set before calling the host, so a nested start() during the request already sees it.
            permissionRequested = true;
            host.requestPermission(new PermissionCallback() {
                @Override
                public void onGranted() {
                    // The SSID is readable now, so a user SSID can match.
                    checkConnection();
                }

                @Override
                public void onDenied() {
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_REQUEST_CODE, "Location access is needed to read the Wi-Fi network name and to scan for a better access point.", "Wi-Fi");
        }
        // The receiver and RoamingService start together once per register cycle, so repeated
        // start() calls stack neither receivers nor service starts.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkConnection();
                }
            };
            IntentFilter filter = new IntentFilter();
            // Both actions only trigger a re-check; CONNECTIVITY_ACTION covers any network change,
            // NETWORK_STATE_CHANGED_ACTION Wi-Fi in particular.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered on the passed context, so stop() must run on this same helper before that
            // context is destroyed.
            context.registerReceiver(receiver, filter);
            context.startService(new Intent(context, RoamingService.class));
        }
        // Resetting the flag forces a fresh onConnect when Wi-Fi is already connected, even if it
        // was connected before this call.
        connected = false;
        checkConnection();
    }

    public void stop() {
        if (receiver != null) {
            // The null check keeps unregisterReceiver from being called on a receiver that isn't
            // registered, which would throw.
            context.unregisterReceiver(receiver);
            receiver = null;
            context.stopService(new Intent(context, RoamingService.class));
        }
        connected = false;
    }

    /**
     * Called by PlayerService when the player ends. When PlayerService.leaveVogoWifiOnExit is set,
     * the events server is tried on a background thread and the current Wi-Fi is disconnected if
     * it does not answer.
     */
    static void leaveIfNoInternet(Context context) {
        // Reads a static flag on PlayerService; nothing happens when it is false.
        if (PlayerService.leaveVogoWifiOnExit) {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isServerReachable()) {
                        Log.i(TAG, "Events server unreachable, leaving Wi-Fi");
                        // Drops the current network only; Wi-Fi itself stays on.
                        wifiManager.disconnect();
                    }
                }
            }, "WifiExitCheck").start();
        }
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only the active default network counts, so Wi-Fi that is up while another network is
        // active reports false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * In dBm, for example -60. Without a connection Android reports -127.
     */
    public int getCurrentRssi() {
        return wifiManager.getConnectionInfo().getRssi();
    }

    private void checkConnection() {
        boolean nowConnected = isNetworkConnected() && isUserSsid();
        // Example: checks returning true, true, false, true fire onConnect on the first and fourth
        // only, because connected is stored after every check, including false ones.
        if (nowConnected && !connected) {
            connected = true;
            log("Connected to Wi-Fi " + currentSsid());
            // connected is already true here, so a checkConnection re-entered from the listener
            // does not fire again.
            connectListener.onConnect();
        }
        connected = nowConnected;
    }

    /**
     * getSSID() quotes names ("\"name\"") and gives "<unknown ssid>" without the location
     * permission, which matches no user SSID.
     */
    private boolean isUserSsid() {
        // An unset user SSID accepts any Wi-Fi; the comparison is case-sensitive.
        return userSsid == null || userSsid.isEmpty() || userSsid.equals(currentSsid());
    }

    private String currentSsid() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // length >= 2 matters for a lone quote character, which both starts and ends with a quote
        // and would make substring(1, 0) throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Any HTTP answer counts as reachable; a connection error or timeout does not.
     */
    private static boolean isServerReachable() {
        try {
            // openConnection does not connect yet; getResponseCode makes the request, which is why
            // both timeouts are set before it.
            HttpURLConnection connection = (HttpURLConnection) new URL(eventsBaseUrl).openConnection();
            connection.setConnectTimeout(REACHABILITY_TIMEOUT_MS);
            connection.setReadTimeout(REACHABILITY_TIMEOUT_MS);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void log(final String message) {
        // runOnUiThread runs the message at once when already on the UI thread and posts it
        // otherwise, so messages from one thread keep their order.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.log(message);
            }
        });
    }
}
