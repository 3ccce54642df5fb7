/*
 * Robolectric tests for paid-channel access and PlaybackState numbering, using the real CorePlayer
 * and VideoInfo with the test application. The purchase test rewrites the inapp_history map
 * through saveHistory to move the expiry either side of the current time.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braderel.coreplayer.PlaybackController.PlaybackState;
import com.braderel.playerlib.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Rules: the paid-channel expiry behind CorePlayer.isPlayable and the PlaybackState values. */
@RunWith(RobolectricTestRunner.class)
public class CorePlayerRulesTest extends PlayerTestKit {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void aPurchaseKeepsTheChannelPlayableForADayOnly() {
        CorePlayer player = new CorePlayer(RuntimeEnvironment.getApplication());
        // The parsed result is looked up by the id 3, not by position.
        MediaSource channel = VideoInfo.parseList("[{\"id\":3,\"Paying\":true}]").get(3);
        assertFalse(player.isPlayable(channel));

        // before and after bracket the purchase, so the expiry must be exactly one day after some
        // moment inside that window.
        long before = System.currentTimeMillis();
        player.recordPurchase(channel);
        long after = System.currentTimeMillis();
        assertTrue(player.isPlayable(channel));
        // History stores the expiry as decimal epoch milliseconds, keyed by the channel id as a
        // string.
        long expiry = Long.parseLong(player.loadHistory("inapp_history", RuntimeEnvironment.getApplication()).get("3"));
        assertTrue(expiry >= before + DAY && expiry <= after + DAY);

        HashMap<String, String> history = new HashMap<>();
        // One millisecond in the past is already expired and one minute ahead is still valid, so
        // expiry is measured against the current time.
        history.put("3", String.valueOf(System.currentTimeMillis() - 1));
        player.saveHistory(RuntimeEnvironment.getApplication(), "inapp_history", history);
        assertFalse(player.isPlayable(channel));
        history.put("3", String.valueOf(System.currentTimeMillis() + 60000));
        player.saveHistory(RuntimeEnvironment.getApplication(), "inapp_history", history);
        assertTrue(player.isPlayable(channel));
        // Id 4 has no history entry, and isPlayable returns false for it.
        assertFalse(player.isPlayable(VideoInfo.parseList("[{\"id\":4}]").get(4)));
    }

    @Test
    public void playbackStateValuesFollowTheEngineNumbering() {
        // The array order is the expected numbering, 0 to 3.
        PlaybackState[] states = {PlaybackState.Stopped, PlaybackState.Listening, PlaybackState.Buffering,
                PlaybackState.Rendering};
        for (int value = 0; value < states.length; value++) {
            assertEquals(states[value], PlaybackState.fromValue(value));
            assertEquals(value, PlaybackState.toValue(states[value]));
            // Checking ordinal as well means reordering the enum constants fails the test even if
            // fromValue and toValue are updated to match.
            assertEquals(value, states[value].ordinal());
        }
        // Values outside 0..3, on either side, must throw rather than map to a default.
        assertThrows(IllegalArgumentException.class, () -> PlaybackState.fromValue(4));
        assertThrows(IllegalArgumentException.class, () -> PlaybackState.fromValue(-1));
    }
}
