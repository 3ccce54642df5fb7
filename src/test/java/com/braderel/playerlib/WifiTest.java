/*
 * Checks the player's Wi-Fi handling through Robolectric's Wi-Fi and connectivity shadows, plus
 * LeavingWifiManager, whose counter records calls to WifiManager.disconnect. The preferred SSID
 * decides whether the engine hears of a connection, which shows in the engine shadow's
 * connectedToNetwork and lastDebugMessage fields. Leaving the Wi-Fi happens on a thread named
 * WifiExitCheck, so disconnectsAfter waits for that thread before reading the counter. The roaming
 * case runs RoamingService by hand and waits in real time for a scan broadcast.
 */
package com.braderel.playerlib;

import static com.braderel.playerlib.PlayerServiceTest.closedUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.braderel.eventsserver.EventsServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;

/** Job 14: Wi-Fi connection reports, leaving the Wi-Fi on exit and roaming scans. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTest.LeavingWifiManager.class)
public class WifiTest extends PlayerTestKit {
    /** Counts WifiManager.disconnect, which Robolectric does not record. */
    @Implements(WifiManager.class)
    public static class LeavingWifiManager extends ShadowWifiManager {
        /**
         * Written on the exit-check thread, read by the test thread after join, and reset to 0 by
         * disconnectsAfter before each run.
         */
        static volatile int disconnects;

        @Implementation
        protected boolean disconnect() {
            disconnects++;
            return true;
        }
    }

    private static WifiManager wifi() {
        return context().getSystemService(WifiManager.class);
    }

    private static void connect(String ssid) {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Thread thread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread;
            }
        }
        // When no thread has that name, an unstarted thread is returned, so join returns at once
        // and the counter is read straight away.
        return new Thread();
    }

    private static WifiHelper helper(String eventsUrl) {
        return new WifiHelper(null, context(), null, null, null, false, eventsUrl);
    }

    /** Runs the stop and waits for its exit check. */
    private static int disconnectsAfter(Runnable stop) throws Exception {
        // Reset first, because the count is static and shared by every run.
        LeavingWifiManager.disconnects = 0;
        stop.run();
        thread("WifiExitCheck").join(10000);
        return LeavingWifiManager.disconnects;
    }

    @Test
    public void playerReportsPreferredWifiAndLeavesItOnlyWhenThePlayerEndsWithServerUnreachable() throws Exception {
        connect("StadiumNet");
        openPlayer(configIntent("{}").putExtra("preferredSSID", "StadiumNet")
                .putExtra("leaveVogoWifiOnExitIfNoInternet", true).putExtra("vogoEventsBaseUrl", closedUrl()));
        assertEquals(true, engine("connectedToNetwork"));
        assertEquals("Connected to Wi-Fi StadiumNet", engine("lastDebugMessage"));
        Configuration landscape = new Configuration(context().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation must not lead to a disconnect.
        assertEquals(0, disconnectsAfter(() -> playerController.configurationChange(landscape)));
        // Pausing and stopping the activity must not lead to a disconnect either.
        assertEquals(0, disconnectsAfter(() -> playerController.pause().stop()));
        Notification shown = shadowOf(serviceController.get()).getLastForegroundNotification();
        // Starting the service with the intent saved in the first action of its foreground
        // notification ends the player, and only this leaves the Wi-Fi, exactly once.
        assertEquals(1, disconnectsAfter(() -> serviceController.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2)));
    }

    @Test
    public void otherWifiIsNotReportedUntilPreferredOneConnects() throws Exception {
        connect("OtherNet");
        openPlayer(configIntent("{}").putExtra("preferredSSID", "StadiumNet").putExtra("vogoEventsBaseUrl", closedUrl()));
        assertEquals(false, engine("connectedToNetwork"));
        connect("StadiumNet");
        // The preferred network is reported to the engine only after a connectivity broadcast
        // makes the player look again.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(true, engine("connectedToNetwork"));
    }

    @Test
    public void exitCheckLeavesWifiOnlyWithFlagAndUnreachableServer() throws Exception {
        // Before PlayerService's exit flag is set below, an unreachable server alone must not make
        // the exit check disconnect.
        helper(closedUrl());
        assertEquals(0, disconnectsAfter(() -> WifiHelper.leaveIfNoInternet(context())));
        PlayerService.leaveVogoWifiOnExit = true;
        HttpServer server = EventsServer.start(0);
        try {
            // With the flag set but a reachable events server, the Wi-Fi is kept.
            helper("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals(0, disconnectsAfter(() -> WifiHelper.leaveIfNoInternet(context())));
        } finally {
            server.stop(0);
        }
    }

    private static boolean scanned() {
        // A scan counts once a SCAN_RESULTS_AVAILABLE broadcast appears among the broadcasts
        // recorded by the shadow application.
        return shadowOf((Application) context()).getBroadcastIntents().stream()
                .anyMatch(sent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(sent.getAction()));
    }

    @Test
    public void roamingScansAfterFiveLowReadings() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppSettings.roamingEnabled = true;
        // One below the limit, so every reading counts as low.
        AppSettings.currentRssi = AppSettings.rssiLimit - 1;
        shadowOf(wifi()).setScanResults(Collections.singletonList(new ScanResult()));
        helper(closedUrl()).start();
        // Robolectric only records the service start requested by helper.start(), so the test
        // takes that intent and runs RoamingService itself through a ServiceController.
        Intent intent = shadowOf((Application) context()).getNextStartedService();
        Instant begin = Instant.now();
        ServiceController<RoamingService> service = Robolectric.buildService(RoamingService.class, intent).create().startCommand(0, 1);
        // Waits in wall-clock time, up to 20 s, polling the main looper and running whatever is
        // due until the scan broadcast appears.
        while (!scanned() && Duration.between(begin, Instant.now()).getSeconds() < 20) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(20000);
            idle(0);
        }
        long elapsed = Duration.between(begin, Instant.now()).toMillis();
        service.destroy();
        thread("IntentService[RoamingService]").interrupt();
        assertTrue(scanned());
        // The 7400 ms lower bound checks that the scan waited for the run of low readings rather
        // than following the first one.
        assertTrue("scanned after " + elapsed + " ms", elapsed >= 7400);
    }
}
