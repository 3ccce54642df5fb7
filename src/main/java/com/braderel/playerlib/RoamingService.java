package com.braderel.playerlib;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * Background loop that starts a wifi scan after AppSettings.currentRssi stays below
 * AppSettings.rssiLimit for five checks in a row.
 */
public class RoamingService extends IntentService{
    private static final String TAG = RoamingService.class.getSimpleName();
    private WifiManager wifiManager;
    private volatile boolean stopped = false;

    public RoamingService() {
        super("RoamingService");
    }

    @Override
    public void onDestroy() {
        // Ends the loop in onHandleIntent. The flag is checked once per iteration, so exit can
        // wait up to one sleep period.
        stopped = true;
        super.onDestroy();
    }




    @Override
    protected void onHandleIntent(Intent intent) {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        int lowReadings = 0;
        while(!stopped) {
            try {
                // Without roaming enabled or the coarse location permission, the loop idles 20 s
                // before checking again.
                if(!AppSettings.roamingEnabled || !PlayerUtils.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Thread.sleep(20000);
                    continue;
                }
                // Checks run every 1.5 s, so five low readings take about 7.5 s. Any reading at or
                // above the limit resets lowReadings.
                Thread.sleep(1500);
                if(AppSettings.currentRssi < AppSettings.rssiLimit) {
                    lowReadings++;
                } else {
                    lowReadings = 0;
                }
                if(lowReadings < 5) {
                    continue;
                }
            } catch (InterruptedException e) {
                // An interrupt only restarts the loop; only stopped ends it.
                continue;
            }

            // Signal stayed low for several checks: scan for a better access point
            lowReadings = 0;
            try {
                wifiManager.startScan();
                // Checks pause for 25 s after each scan.
                Thread.sleep(25000);
            } catch (InterruptedException e) {

            }
        }
    }
}
