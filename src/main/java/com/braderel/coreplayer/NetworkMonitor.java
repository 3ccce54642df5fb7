/*
 * Keeps the device awake and Wi-Fi active while the player streams, and reports connectivity
 * changes. start acquires a full wake lock, a high-performance Wi-Fi lock and a
 * non-reference-counted multicast lock. It then registers a receiver that calls the listener with
 * isConnected() on every connectivity broadcast. stop unregisters the receiver first and then
 * releases the locks. Calls must alternate start and stop, since each start overwrites the stored
 * locks and receiver.
 */
package com.braderel.coreplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

class NetworkMonitor {
    private Context context;
    private WifiManager wifiManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private BroadcastReceiver connectivityReceiver;
    private ConnectivityManager connectivityManager;
    private ConnectivityListener listener;

    public NetworkMonitor(Context context, ConnectivityListener listener)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public WifiInfo getConnectionInfo() {
        return this.wifiManager.getConnectionInfo();
    }

    public boolean isConnected() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // disconnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void start() {
        acquireLocks();
        registerReceiver();
    }

    public void stop() {
        unregisterReceiver();
        releaseLocks();
    }

    private void acquireLocks() {
        if (this.powerManager != null) {
            // FULL_WAKE_LOCK keeps the screen on at full brightness while it is held.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "vogoplayer:WakeLockTag");
            wakeLock.acquire();
        }

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vogoplayer:VOGOWifiLock");
        wifiLock.acquire();

        multicastLock = wifiManager.createMulticastLock("vogoplayer:VOGOMulticastlock");
        // Not reference-counted, so one release frees it however many times acquire ran.
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    private void releaseLocks() {
        // multicastLock is assigned last in acquireLocks, so a non-null value means the Wi-Fi lock
        // was created too; calling releaseLocks before any start does nothing.
        if(multicastLock != null) {
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }

            if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private void registerReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread and re-reads the current state through isConnected
                // instead of reading the intent extras.
                listener.onConnectivityChanged(isConnected());
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterReceiver () {
        // Skips unregistering when start never ran.
        if( connectivityReceiver != null)
            context.unregisterReceiver(connectivityReceiver);
    }
}
