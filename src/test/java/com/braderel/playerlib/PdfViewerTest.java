/*
 * Event 14 with a Filename opens PdfViewerFragment in the pdf_container. Under Robolectric the
 * file cannot be rendered, so the viewer toasts "Error! " and the path, and it stays open while
 * its page buttons are tapped. A second event with an empty Filename removes the fragment.
 */
package com.braderel.playerlib;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The PDF viewer opened by a DisplayAsked event; Robolectric has no PdfRenderer, so its error path, where the page buttons stay off. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest extends PlayerTestKit {

    @Test
    public void missingPdfShowsErrorAndViewerCloses() throws Exception {
        MainPlayer player = openPlayer("{}");
        // The path is a file that does not exist.
        fire(14, new JSONObject().put("Filename", "/missing/Guide.PDF").toString());
        PdfViewerFragment viewer = (PdfViewerFragment) player.getSupportFragmentManager().findFragmentById(R.id.pdf_container);
        assertTrue(viewer.isResumed());
        assertNotNull(viewer.getView().findViewById(R.id.next));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error! /missing/Guide.PDF"));
        // Taps on next and previous must do nothing on the error path, and the viewer stays
        // resumed.
        tap(viewer.getView().findViewById(R.id.next), 1, 1);
        tap(viewer.getView().findViewById(R.id.previous), 1, 1);
        assertTrue(viewer.isResumed());

        // An empty Filename closes the viewer.
        fire(14, "{\"Filename\": \"\"}");
        assertNull(player.getSupportFragmentManager().findFragmentById(R.id.pdf_container));
    }
}
