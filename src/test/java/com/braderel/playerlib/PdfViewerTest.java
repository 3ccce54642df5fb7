package com.braderel.playerlib;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The PDF viewer opened by a DisplayAsked event; Robolectric has no PdfRenderer, so its error path, where the page buttons stay off. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest extends PlayerTestKit {
    private static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    @Test
    public void missingPdfShowsErrorAndViewerCloses() throws Exception {
        MainPlayer player = openPlayer("{}");
        fire(14, new JSONObject().put("Filename", "/missing/Guide.PDF").toString());
        PdfViewerFragment viewer = (PdfViewerFragment) player.getSupportFragmentManager().findFragmentById(R.id.pdf_container);
        assertTrue(viewer.isResumed());
        assertNotNull(viewer.getView().findViewById(R.id.next));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! /missing/Guide.PDF"));
        tap(viewer.getView().findViewById(R.id.next));
        tap(viewer.getView().findViewById(R.id.previous));
        assertTrue(viewer.isResumed());

        fire(14, "{\"Filename\": \"\"}");
        assertNull(player.getSupportFragmentManager().findFragmentById(R.id.pdf_container));
    }
}
