/*
 * Opens the player on a two-channel configuration and taps the second tile with a real down and up
 * touch pair. It checks that the engine's current item becomes channel 2 and that the selection
 * moves from the first tile to the second.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: tapping a channel tile switches the engine to that channel and highlights the tile. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSwitchTest extends PlayerTestKit {

    @Test
    public void tappingATileSelectsItsChannel() throws Exception {
        MainPlayer p = openPlayer("{\"CanReplay\":true,\"WithMirroring\":false,\"Channels\":"
                + "[{\"id\":1,\"Title\":\"Main camera\"},{\"id\":2,\"Title\":\"Goal camera\"}]}");
        ViewGroup tiles = p.findViewById(R.id.channels_container);
        // Before any tap, the first tile, channel 1, is the selected one.
        assertTrue(tiles.getChildAt(0).isSelected());

        View goal = tiles.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // Both events share down time t and hit (50,50) inside the tile; the up comes 50 ms later,
        // so the tile sees a tap.
        goal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        goal.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Lets the posted click and the channel switch run on the main looper.
        idle(100);

        // The index of the current media item equals the tapped channel's id, 2.
        assertEquals(2, corePlayer().getCurrentMediaItem().getIndex());
        assertTrue(tiles.getChildAt(1).isSelected());
        assertFalse(tiles.getChildAt(0).isSelected());
    }
}
