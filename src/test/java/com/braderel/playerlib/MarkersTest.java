/*
 * Checks markers end to end and as units. A press on the capture button adds a marker to the core
 * player, and a draw of the timeline brings that marker into the MarkerStore it holds in the field
 * "markerManager". A tap near the marker then seeks exactly onto it. The other tests pin
 * PlayerMarker's JSON parsing and MarkerStore's window pruning and nearest-marker lookups, all
 * driven directly without a player.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.braderel.coreplayer.PlaybackController.PlayerEvent;
import com.braderel.coreplayer.PlayerMarker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: markers from the capture button to the timeline; PlayerMarker and MarkerStore rules. */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest extends PlayerTestKit {

    @Test
    public void captureAddsAMarkerThatATapSnapsTo() throws Exception {
        MainPlayer p = openPlayer("{\"CanReplay\":true,\"WithMirroring\":false,\"Channels\":[{\"id\":1,\"Title\":\"Main\"}]}");
        List<Long> seeks = new ArrayList<>();
        // Every PositionChanged position is recorded, so the last entry is the seek the tap
        // caused.
        corePlayer().addListener((player, event, json) -> {
            if (event == PlayerEvent.PositionChanged) {
                seeks.add(json.optLong("position"));
            }
        });
        p.findViewById(R.id.capture_button).performClick();
        // Lets the capture's posted work run before the marker list is read.
        idle(100);
        assertEquals(1, corePlayer().getMarkers().size());
        long marker = corePlayer().getMarkers().get(0).getPosition();

        TimeLineView timeLine = p.timeLine;
        // The timeline is drawn once onto an off-screen bitmap of its own size before its store is
        // checked.
        timeLine.draw(new Canvas(Bitmap.createBitmap(timeLine.getWidth(), timeLine.getHeight(), Bitmap.Config.ARGB_8888)));
        MarkerStore store = (MarkerStore) ReflectionHelpers.getField(timeLine, "markerManager");
        assertEquals(1, store.getMarkers().size());
        assertEquals(marker, store.getMarkers().get(0).getPosition());
        assertTrue(store.hasTimestamps());

        // 20 px left of the marker is 11 s earlier, before the buffer start: only a snap lands on it.
        float x = timeLine.timeToX(marker) - 20;
        // The tap sits at y = 20 inside the timeline, so only the x offset decides where it lands.
        tap(timeLine, x, 20);
        assertEquals(marker, (long) seeks.get(seeks.size() - 1));
    }

    @Test
    public void markerParsing() throws Exception {
        // A Pos above the int range must survive as a long, and an explicit Type of 3 is kept.
        PlayerMarker numeric = new PlayerMarker(new JSONObject("{\"id\":1,\"Pos\":1767225600000,\"Type\":3}"));
        assertEquals(1767225600000L, numeric.getPosition());
        assertEquals(3, numeric.getType());
        assertFalse(numeric.isDeleted());
        // Pos given as the string "42" still parses to a number, a missing Type reads as 0, and
        // Deleted true is kept.
        PlayerMarker text = new PlayerMarker(new JSONObject("{\"Pos\":\"42\",\"Deleted\":true}"));
        assertEquals(42, text.getPosition());
        assertEquals(0, text.getType());
        assertTrue(text.isDeleted());
    }

    @Test
    public void storeKeepsMarkersInsideTheWindow() throws Exception {
        MarkerStore store = new MarkerStore(context(), null);
        // All six updates pass 1000 and 4000. The lookups below show that 999 and 10001 are left
        // out while 1000, 5000 and 10000 are kept.
        for (long pos : new long[] {999, 1000, 10000, 10001, 5000, 5000}) {
            store.updateTimestamps(marker(pos, false), 1000, 4000);
        }
        // A result of 0 means no kept marker lies in the range, as in the second lookup, where
        // 1001 to 4999 holds none.
        assertEquals(5000, store.findNearestInRange(0, 20000, 6000));
        assertEquals(0, store.findNearestInRange(1001, 4999, 3000));
        assertEquals(1000, store.findNearestInRange(0, 1000, 0));
        assertEquals(10000, store.findNearestInRange(10000, 20000, 20000));
        // A deleted update removes 5000, and no copy from the duplicate remains. Raising the
        // second argument to 2000 drops 1000, so 10000 is now nearest to 0.
        store.updateTimestamps(marker(5000, true), 1000, 4000);
        store.updateTimestamps(marker(1000, false), 2000, 4000);
        assertEquals(10000, store.findNearestInRange(0, 20000, 0));
        // With the second argument at 20000 every remaining marker falls out, and the store
        // reports no timestamps.
        store.updateTimestamps(marker(10000, false), 20000, 4000);
        assertFalse(store.hasTimestamps());
    }

    @Test
    public void nearestTimestampKeepsTheEarlierOnATie() {
        MarkerStore store = new MarkerStore(context(), null);
        // 20 is 10 away from both 10 and 30, and the tie goes to the earlier 10. For 28, 30 is 2
        // away against 18, so 30 wins. Empty and null lists both give 0.
        assertEquals(10, store.findClosestTimestamp(Arrays.asList(10L, 30L), 20));
        assertEquals(30, store.findClosestTimestamp(Arrays.asList(10L, 30L, 50L), 28));
        assertEquals(0, store.findClosestTimestamp(new ArrayList<>(), 20));
        assertEquals(0, store.findClosestTimestamp(null, 20));
    }

    private static PlayerMarker marker(long pos, boolean deleted) throws Exception {
        // Builds a marker from only Pos and Deleted, so its Type falls back to the default.
        return new PlayerMarker(new JSONObject().put("Pos", pos).put("Deleted", deleted));
    }
}
