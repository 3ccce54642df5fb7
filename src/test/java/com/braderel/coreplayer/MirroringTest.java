/*
 * Robolectric tests for the mirroring guard. With a second display, opening the player with
 * WithMirroring false must set FLAG_SECURE and show a "Private Content" dialog, and switching the
 * configuration to true must clear both. The second test drives DisplayMonitor's static state
 * machine by hand and records the listener calls. DisplayMonitor.state is shared across tests, so
 * the After hook stops any polling left running.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.braderel.playerlib.MainPlayer;
import com.braderel.playerlib.PlayerTestKit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Screen-mirroring protection: the secured window, the display monitor and its transitions. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest extends PlayerTestKit {

    @After
    public void stopPolling() {
        // Opening a ConnectedState moves the monitor off the polling state and cancels its timer,
        // so polling does not spill into the next test.
        if (DisplayMonitor.state instanceof DisplayMonitor.ConnectedState) {
            DisplayMonitor.state.onOpened();
        }
    }

    @Test
    public void secondDisplayHidesVideoBehindPrivateContentDialog() throws Exception {
        ShadowDisplayManager.addDisplay("w480dp-h800dp");
        MainPlayer player = openPlayer("{\"WithMirroring\": false}");
        assertTrue(secure(player));
        // The dialog only appears after the monitor's first poll sees the extra display, so the
        // test waits for that poll first.
        awaitPoll();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Private Content", shadowOf(dialog).getTitle().toString());

        // Changing the configuration on the live core player is enough; the activity is not
        // restarted.
        corePlayer().setConfiguration("{\"WithMirroring\": true}");
        // Lets the main looper run the posted dismissal and window-flag change.
        idle(100);
        assertFalse(dialog.isShowing());
        assertFalse(secure(player));
    }

    @Test
    public void monitorTransitions() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        DisplayMonitor.MonitorListener listener = new DisplayMonitor.MonitorListener() {
            public void onStart() { seen.add("start"); }
            public void onReady() { seen.add("ready"); }
            public void onStop() { seen.add("stop"); }
            public void onExternalDisplay() { seen.add("external"); }
        };
        // Opening from the initial state reports stop then ready and installs a new
        // DisplayMonitor.state.
        new DisplayMonitor.InitialState(context(), listener).onOpened();
        assertEquals(List.of("stop", "ready"), seen);
        DisplayMonitor.state.onOpened();
        // A second open makes no listener call.
        assertEquals(2, seen.size());
        DisplayMonitor.state.onClosed();
        // A close reports start and begins polling; closing again while connected reports stop.
        awaitPoll();
        DisplayMonitor.state.onClosed();
        assertEquals(List.of("stop", "ready", "start", "stop"), seen);
        ShadowDisplayManager.addDisplay("w480dp-h800dp");
        DisplayMonitor.ConnectedState connected = (DisplayMonitor.ConnectedState) DisplayMonitor.state;
        // With an extra display the check reports external; the timer is kept to prove that
        // opening cancels it.
        connected.checkDisplays();
        Timer timer = connected.timer;
        connected.onOpened();
        assertEquals(List.of("stop", "ready", "start", "stop", "external", "stop", "ready"), seen);
        assertTrue(DisplayMonitor.state instanceof DisplayMonitor.DisconnectedState);
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves
        // onOpened cancelled polling.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() { }
        }, 0));

        seen.clear();
        // Closing from the initial state starts polling straight away.
        new DisplayMonitor.InitialState(context(), listener).onClosed();
        assertEquals("start", seen.get(0));
        assertTrue(DisplayMonitor.state instanceof DisplayMonitor.ConnectedState);
    }

    private static boolean secure(MainPlayer player) {
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        return (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** Waits for the poll the monitor's timer runs first, then runs what it posted. */
    private static void awaitPoll() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ((DisplayMonitor.ConnectedState) DisplayMonitor.state).timer.schedule(new TimerTask() {
            public void run() { done.countDown(); }
        }, 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle(100);
    }
}
