/*
 * Checks PlayerService, both as MainPlayer starts it and when started directly, with helpers that
 * take the intent PlayerService.start sends and feed it to a built service. The tests cover launch
 * extras copied into the engine and AppSettings, the foreground notification and its Stop and Play
 * actions, and reposts by NotificationReceiver. They also cover the listener run on registration
 * and for the leave-wifi extra, and extras that apply only when given and only on the first start.
 */
package com.braderel.playerlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.braderel.playerapp.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** Job 4: the player service MainPlayer starts, its launch extras, notification and actions (Stop with the screen open, then leaving it). */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends PlayerTestKit {
    /** A local address where nothing listens. */
    static String closedUrl() throws Exception {
        // The socket takes a free port and is closed on return, so the URL points where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static Notification notification() {
        // The last notification the running service put in the foreground.
        return shadowOf(PlayerService.getInstance()).getLastForegroundNotification();
    }

    /** Starts the service as PlayerService.start asks for it. */
    private ServiceController<PlayerService> start(Intent source) {
        PlayerService.start(context(), source);
        Intent intent = shadowOf((Application) context()).getNextStartedService();
        // Flags 0 and start id 1 stand for a first start.
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    private static void startAgain(ServiceController<PlayerService> service, Intent source) {
        PlayerService.start(context(), source);
        // Start id 2 on the same service makes this a repeat start, which is what the
        // first-start-only rules are checked against.
        service.withIntent(shadowOf((Application) context()).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void playerStartsServiceWithLaunchExtrasAndStopReleasesIt() throws Exception {
        String base = closedUrl();
        // Every launch extra is given. The base URL points at a closed port.
        openPlayer(new Intent(context(), MainPlayer.class).putExtra("jsonListeningIp", "127.0.0.1")
                .putExtra("vogoEventsProjectId", 7).putExtra("remoteId", 9).putExtra("username", "fan")
                .putExtra("password", "secret").putExtra("vogoEventsBaseUrl", base));
        // The listening IP and project id go both into engine fields and into AppSettings. The
        // remote id, username, password and URL go into the engine only.
        assertEquals("127.0.0.1", engine("listeningIp"));
        assertEquals("127.0.0.1", AppSettings.jsonListeningIp);
        assertEquals(7, engine("eventsProject"));
        assertEquals(7, AppSettings.vogoEventsProjectId);
        assertEquals(9, engine("remoteEventId"));
        assertEquals("fan", engine("username"));
        assertEquals("secret", engine("password"));
        assertEquals(base, engine("url"));
        // The core player's message texts hold the pay tier ids from AppConfig.
        assertEquals(AppConfig.CONFIG.get("payTierId1"), ReflectionHelpers.getField(corePlayer(), "messageText1"));
        assertEquals(AppConfig.CONFIG.get("payTierId10"), ReflectionHelpers.getField(corePlayer(), "messageText10"));

        Notification notification = notification();
        // Stop is the first action and Play the second. Play's intent reopens MainPlayer with the
        // same base URL.
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Play", notification.actions[1].title.toString());
        Intent play = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(base, play.getStringExtra("vogoEventsBaseUrl"));

        // Both objects are kept before Stop, since getPlayer returns null afterwards.
        Object engine = engine();
        com.braderel.coreplayer.PlaybackController core = corePlayer();
        // Delivering Stop's intent to the running service clears the player, sets the engine's
        // finalized flag and stops the service itself.
        serviceController.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertNull(PlayerService.getPlayer());
        assertEquals(true, ReflectionHelpers.getField(engine, "finalized"));
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
        // The test then clears the core's view itself and pauses and stops the activity.
        core.clearView(-100);
        playerController.pause().stop();
    }

    @Test
    public void notificationReceiverRepostsOnceWithSoundThenSilently() throws Exception {
        Intent repost = new Intent(context(), NotificationReceiver.class);
        // A repost is sent before the service exists. Checks begin only after start.
        context().sendBroadcast(repost);
        idle(10);
        start(new Intent());
        Notification first = notification();
        context().sendBroadcast(repost);
        idle(10);
        Notification second = notification();
        assertNotSame(first, second);
        // The first repost after start gives priority 4 and sets the shown flag. The next repost
        // builds another notification with priority 2.
        assertEquals(4, second.priority);
        assertTrue(AppSettings.hasShownBackgroundNotification);
        context().sendBroadcast(repost);
        idle(10);
        assertNotSame(second, notification());
        assertEquals(2, notification().priority);
    }

    @Test
    public void listenerRunsOnRegisterAndForLeaveWifiExtra() {
        int[] calls = {0};
        // Registering calls the listener at once.
        PlayerService.setListener(() -> calls[0]++);
        assertEquals(1, calls[0]);
        ServiceController<PlayerService> service = start(new Intent().putExtra("leaveVogoWifiOnExitIfNoInternet", true));
        // A start with the leave-wifi extra true calls the listener again and sets the flag. A
        // repeat start with false clears the flag without a call.
        assertEquals(2, calls[0]);
        assertTrue(PlayerService.leaveVogoWifiOnExit);
        startAgain(service, new Intent().putExtra("leaveVogoWifiOnExitIfNoInternet", false));
        assertEquals(2, calls[0]);
        assertFalse(PlayerService.leaveVogoWifiOnExit);
    }

    @Test
    public void extrasApplyOnlyWhenGivenAndOnFirstStart() throws Exception {
        // Preset AppSettings values fill in when the extras are absent.
        AppSettings.vogoEventsProjectId = 4;
        AppSettings.jsonListeningIp = "127.0.0.3";
        ServiceController<PlayerService> service = start(new Intent().putExtra("username", "fan").putExtra("password", "")
                .putExtra("backgroundNotificationColor", 0xff00ff00));
        // A username with an empty password leaves the engine's username null, and a missing
        // remote id stays 0. The notification takes the colour extra.
        assertNull(engine("username"));
        assertEquals(0, engine("remoteEventId"));
        assertEquals(4, engine("eventsProject"));
        assertEquals("127.0.0.3", engine("listeningIp"));
        assertEquals(0xff00ff00, notification().color);

        // On a repeat start the new IP reaches AppSettings, but the engine keeps its first-start
        // IP and remote id.
        startAgain(service, new Intent().putExtra("jsonListeningIp", "127.0.0.2").putExtra("remoteId", 3));
        assertEquals("127.0.0.2", AppSettings.jsonListeningIp);
        assertEquals("127.0.0.3", engine("listeningIp"));
        assertEquals(0, engine("remoteEventId"));
    }
}
