/*
 * Drives the player's controls through real view events and reads the effect back from the core
 * player, speed in percent and live desync in ms. The touch helper builds multi-pointer events on
 * a shared clock, and its downTime and eventTime carry over between calls, so each test's events
 * stay ordered. Markers change the rewind and forward buttons into previous and next, which land
 * on markers instead of seeking. Drags on the timeline and on the video pause while seeking and
 * then restore the speed. Pinch and pan change the zoom, and a double tap resets it.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.braderel.coreplayer.PlaybackController.PlayerEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: the playback buttons, status texts, timeline drag and video gestures drive the engine. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest extends PlayerTestKit {
    private static final String CONFIG = "{\"Channels\":[{\"id\":1,\"Title\":\"Main\"}]}";
    /**
     * The pointer index 1 is shifted into the action bits, so these actions refer to the second
     * pointer.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private MainPlayer player;
    private long downTime;
    /**
     * The clock starts at 1000 ms and advances 60 ms per event, so the two taps of the double tap
     * below fall 60 ms apart.
     */
    private long eventTime = 1000;

    private static int speed() {
        return corePlayer().getSpeed();
    }

    private static long behindLive() {
        return corePlayer().getLiveDesync();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        idle(100);
    }

    /** Sends a touch event with one pointer per (x, y) pair. */
    private void touch(View view, int action, float... xy) {
        eventTime += 60;
        if (action == MotionEvent.ACTION_DOWN) {
            // Later events in the gesture reuse this down time, as a real gesture does.
            downTime = eventTime;
        }
        // Coordinates come in pairs, so any trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the pointers come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private int icon(int id) {
        // Reads which drawable resource the button's current image was created from.
        return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsAndStatusTextDriveTheEngine() throws Exception {
        player = openPlayer(CONFIG);
        // The speed button toggles between 0 and 100, and the slow button between 40 and 100.
        assertEquals(100, speed());
        click(R.id.speed_button);
        assertEquals(0, speed());
        click(R.id.speed_button);
        assertEquals(100, speed());
        click(R.id.slow_button);
        assertEquals(40, speed());
        click(R.id.slow_button);
        assertEquals(100, speed());

        // Rewind moves behind live, and both forward and a click on the title text bring the
        // desync back to 0.
        click(R.id.rewind_button);
        assertTrue(behindLive() > 0);
        click(R.id.forward_button);
        assertEquals(0, behindLive());
        click(R.id.rewind_button);
        click(R.id.title_text);
        assertEquals(0, behindLive());
    }

    @Test
    public void whileMarkersExistPreviousAndNextLandOnTheMarkersInsteadOfSeeking() throws Exception {
        long now = System.currentTimeMillis();
        // Three markers at 40, 25 and 10 s before now.
        long[] marks = {now - 40000, now - 25000, now - 10000};
        JSONArray markers = new JSONArray();
        for (int i = 0; i < marks.length; i++) {
            markers.put(new JSONObject().put("id", i + 1).put("Pos", marks[i]));
        }
        player = openPlayer("{\"Channels\":[{\"id\":1,\"Title\":\"Main\"}],\"Markers\":" + markers + "}");
        // The buffer start is set 60 s back, so all three markers lie inside the buffer.
        ReflectionHelpers.setField(engine(), "bufferStart", now - 60000);
        List<Long> seeks = new ArrayList<>();
        corePlayer().addListener((core, event, json) -> {
            if (event == PlayerEvent.PositionChanged) {
                seeks.add(json.optLong("position"));
            }
        });
        // After the draw and 200 ms of looper time, the buttons show the previous and next icons.
        player.timeLine.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
        idle(200);
        assertEquals(R.drawable.ic_previous, icon(R.id.rewind_button));
        assertEquals(R.drawable.ic_next, icon(R.id.forward_button));
        // Starting at live, the first rewind lands on the newest marker (10 s back) and the second
        // on the one 25 s back. Forward then returns to the 10 s marker.
        click(R.id.rewind_button);
        click(R.id.rewind_button);
        assertEquals(Arrays.asList(marks[2], marks[1]), seeks);
        click(R.id.forward_button);
        assertEquals(marks[2], (long) seeks.get(2));
    }

    @Test
    public void timelineDragSeeksWhilePausedThenRestoresTheSpeed() throws Exception {
        player = openPlayer(CONFIG);
        click(R.id.slow_button);
        // Touching the timeline pauses at speed 0, dragging to x = 300 seeks behind live, and
        // lifting restores the 40 set by the slow button.
        touch(player.timeLine, MotionEvent.ACTION_DOWN, 100, 10);
        assertEquals(0, speed());
        touch(player.timeLine, MotionEvent.ACTION_MOVE, 200, 10);
        touch(player.timeLine, MotionEvent.ACTION_MOVE, 300, 10);
        assertTrue(behindLive() > 0);
        touch(player.timeLine, MotionEvent.ACTION_UP, 300, 10);
        assertEquals(40, speed());
    }

    @Test
    public void videoGesturesScrollSeekPinchAndPanZoomDoubleTapResets() throws Exception {
        player = openPlayer(CONFIG);
        View video = player.findViewById(R.id.surface_view);
        // A one-finger horizontal drag on the video pauses once it moves and seeks back by x =
        // 100. Lifting restores speed 100.
        touch(video, MotionEvent.ACTION_DOWN, 300, 100);
        touch(video, MotionEvent.ACTION_MOVE, 250, 100);
        assertEquals(0, speed());
        touch(video, MotionEvent.ACTION_MOVE, 100, 100);
        assertTrue(behindLive() > 0);
        touch(video, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(100, speed());

        // The second finger joins 200 px from the first, and the pair spreads to 300 px apart, so
        // the zoom ends above 1.
        touch(video, MotionEvent.ACTION_DOWN, 60, 100);
        touch(video, SECOND_DOWN, 60, 100, 260, 100);
        touch(video, MotionEvent.ACTION_MOVE, 30, 100, 290, 100);
        touch(video, MotionEvent.ACTION_MOVE, 10, 100, 310, 100);
        touch(video, SECOND_UP, 10, 100, 310, 100);
        touch(video, MotionEvent.ACTION_UP, 10, 100);
        assertTrue(corePlayer().getZoom() > 1);

        // zoomX is read before a one-finger drag of 60 px, which at this zoom pans instead of
        // seeking.
        double zoomX = ReflectionHelpers.getField(engine(), "zoomX");
        touch(video, MotionEvent.ACTION_DOWN, 160, 100);
        touch(video, MotionEvent.ACTION_MOVE, 100, 100);
        touch(video, MotionEvent.ACTION_UP, 100, 100);
        assertTrue((double) ReflectionHelpers.getField(engine(), "zoomX") != zoomX);

        // Two taps at the same point make a double tap, and the zoom returns to exactly 1.0.
        touch(video, MotionEvent.ACTION_DOWN, 160, 100);
        touch(video, MotionEvent.ACTION_UP, 160, 100);
        touch(video, MotionEvent.ACTION_DOWN, 160, 100);
        touch(video, MotionEvent.ACTION_UP, 160, 100);
        assertEquals(1.0, corePlayer().getZoom(), 0);
    }
}
