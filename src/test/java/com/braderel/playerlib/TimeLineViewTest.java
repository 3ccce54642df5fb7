/*
 * Checks how TimeLineView maps epoch-millisecond times to fractions and x positions of its visible
 * window. The window is set by the span tied to the scale ratio and by its start.
 * setCurrentPosition recentres the start on the position, while setScaleRatio alone changes the
 * span but keeps the start.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Rules: the timeline's scale ratio gives its span, and times map to fractions of the window. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineViewTest extends PlayerTestKit {
    private static final long NOW = 1_800_000_000_000L;
    private static final long MINUTE = 60_000;

    @Test
    public void scaleRatioSetsTheSpanOfAWindowCentredOnThePosition() {
        TimeLineView view = new TimeLineView(context(), null);
        // Each pair is a ratio and its window span in minutes. For example, ratio 3 gives 9
        // minutes, so half is 270000 ms and NOW - 270000 maps to 0.
        int[][] ratioToMinutes = {{1, 3}, {2, 3}, {3, 9}, {4, 27}, {5, 60}, {6, 75}, {9, 120}};
        for (int[] pair : ratioToMinutes) {
            view.setScaleRatio(pair[0]);
            view.setCurrentPosition(NOW);
            long half = pair[1] * MINUTE / 2;
            assertEquals(pair[0], view.getScaleRatio());
            assertEquals(0.5f, view.timeToFraction(NOW), 1e-6);
            assertEquals(0f, view.timeToFraction(NOW - half), 1e-6);
            assertEquals(1f, view.timeToFraction(NOW + half), 1e-6);
            // A time one full span before the position lies half a window left of the start,
            // giving -0.5, so fractions outside the window are not clamped.
            assertEquals(-0.5f, view.timeToFraction(NOW - 2 * half), 1e-6);
        }
    }

    @Test
    public void aNewRatioKeepsTheWindowStartUntilThePositionMoves() {
        TimeLineView view = new TimeLineView(context(), null);
        view.setCurrentPosition(NOW);
        view.setScaleRatio(3);
        // The window was centred with the default 3-minute span, so it starts at NOW - 1.5 min.
        // The 9-minute span of ratio 3 then puts NOW at 1.5/9, about 0.167, until the position is
        // set again.
        assertEquals(1.5f / 9, view.timeToFraction(NOW), 1e-6);
        view.setCurrentPosition(NOW);
        assertEquals(0.5f, view.timeToFraction(NOW), 1e-6);
    }

    @Test
    public void thePlayedRangeStartsAtTheMediaStartInTheMovedWindow() {
        TimeLineView view = new TimeLineView(context(), null);
        // timelineWidth is set by reflection so that timeToX has a width to scale by.
        ReflectionHelpers.setField(view, "timelineWidth", 600f);
        view.mediaStart = NOW - MINUTE;
        view.setCurrentPosition(NOW);
        assertEquals(view.timeToX(NOW - MINUTE), view.startX, 1e-3);
    }
}
