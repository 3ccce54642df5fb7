/*
 * Checks what happens when the player is left. back() presses back and reports only a newly opened
 * alert dialog, while leave() pauses and stops the activity and hands the last service intent this
 * produced to the service. The tests then check whether PlayerService keeps its player and a
 * foreground notification or is gone. Both helpers use the playerController and serviceController
 * from PlayerTestKit, so a player must be open first.
 */
package com.braderel.playerlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.braderel.coreplayer.PlaybackController.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: back press and onStop keep the player running in the background or stop it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends PlayerTestKit {

    /** Presses back and returns the dialog it opened, or null. */
    private Dialog back() {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        playerController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(10);
        Dialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing with the dialog from before the press tells a new dialog from a leftover one,
        // so a press that opens nothing gives null.
        return after == before ? null : after;
    }

    /** Leaves the activity (the engine reaching a state while paused) and delivers its last service intent. */
    private void leave(PlaybackState whilePaused) {
        playerController.pause();
        if (whilePaused != null) {
            // The state is set between pause and stop so the stop sees the engine in that state.
            corePlayer().setPlaybackState(whilePaused);
        }
        playerController.stop();
        Intent last = null;
        // Drains every service intent the app started and keeps only the last one.
        for (Intent next; (next = shadowOf((Application) context()).getNextStartedService()) != null; ) {
            last = next;
        }
        // The last intent is delivered as a start command with flags 0 and start id 2.
        serviceController.withIntent(last).startCommand(0, 2);
    }

    @Test
    public void backShowsBackgroundDialogAndLeavingKeepsPlayerRunning() throws Exception {
        openPlayer("{}");
        AlertDialog dialog = (AlertDialog) back();
        // startsWith allows text appended after the background notification message.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(context().getString(R.string.background_notification_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(playerController.get().isFinishing());
        leave(null);
        assertNotNull(PlayerService.getPlayer());
        assertNotNull(shadowOf(serviceController.get()).getLastForegroundNotification());
    }

    @Test
    public void backAsksOnlyFromBufferingUntilAnswered() throws Exception {
        openPlayer("{}");
        corePlayer().setPlaybackState(PlaybackState.Listening);
        // In Listening state back opens no dialog.
        assertNull(back());
        corePlayer().setPlaybackState(PlaybackState.Buffering);
        // Cancelling does not count as an answer: the next press asks again and the activity stays
        // open.
        back().cancel();
        assertNotNull(back());
        assertFalse(playerController.get().isFinishing());
    }

    @Test
    public void leavingKeepsServiceWithSoundedNotificationOrStopsIt() throws Exception {
        // With withBackgroundReception false, back asks nothing and leaving stops the service.
        openPlayer(configIntent("{}").putExtra("withBackgroundReception", false));
        assertNull(back());
        leave(null);
        assertNull(PlayerService.getInstance());

        openPlayer("{}");
        leave(null);
        // Leaving normally posts a foreground notification of priority 4 and records in
        // AppSettings that it was shown.
        assertEquals(4, shadowOf(serviceController.get()).getLastForegroundNotification().priority);
        assertTrue(AppSettings.hasShownBackgroundNotification);
        // After a restart, leaving with the engine in Listening stops the service instead.
        playerController.restart().resume();
        leave(PlaybackState.Listening);
        assertNull(PlayerService.getInstance());
    }
}
