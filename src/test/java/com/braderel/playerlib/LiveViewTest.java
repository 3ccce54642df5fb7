/*
 * Opens the player with a configuration of colours, a partner image and two channels, then fires
 * numbered engine events and checks each change on screen. The checks cover the tiles, the partner
 * link, the controls, the time and speed labels, subtitles, progress, the preview image and PDF,
 * the drag offset and a too-old warning. png() first writes the files the configuration names. A
 * second test calls the private formatTime by reflection with worked values.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/** Job 5: the live view follows the configuration and the engine events; MainPlayer.formatTime. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends PlayerTestKit {
    /**
     * The partner link; the same URI is registered with a browser and expected as the data of the
     * started activity.
     */
    private static final String LINK = "https://example.com/sponsor";

    @Test
    public void liveViewShowsConfigurationAndEngineEvents() throws Exception {
        // Both images must exist in the files directory before the player reads the configuration.
        png("sponsor.png");
        png("preview.png");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // A browser is registered for VIEW on the link, so the intent the sponsor click sends has
        // a handler.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), browser);
        // Colours are 0x00BBGGRR: 255 is red, 0xFF0000 blue.
        MainPlayer p = openPlayer("{\"CanReplay\":true,\"WithMirroring\":false,\"clrButtonNormal\":255,"
                + "\"clrButtonSelected\":16711680,\"img_partner1\":\"sponsor.png\",\"url_partner1\":\"" + LINK + "\","
                + "\"Channels\":[{\"id\":2,\"Title\":\"Goal camera\"},{\"id\":1,\"Title\":\"Main camera\"}]}");

        // Tiles are ordered by id, so channel 1 comes first although the configuration lists 2
        // first.
        ViewGroup tiles = p.findViewById(R.id.channels_container);
        assertEquals(2, tiles.getChildCount());
        assertEquals("Main camera", ReflectionHelpers.getField(tiles.getChildAt(0), "buttonTitle"));
        assertEquals("Goal camera", ReflectionHelpers.getField(tiles.getChildAt(1), "buttonTitle"));
        // The engine starts on the first channel it was given (id 2): its tile takes the normal colour.
        assertEquals(Color.BLUE, ((ColorDrawable) tiles.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) tiles.getChildAt(1).getBackground()).getColor());
        ImageView sponsor = p.findViewById(R.id.partner_image_1);
        assertNotNull(sponsor.getDrawable());
        // Only partner 1 is configured, so the second image slot stays empty.
        assertNull(((ImageView) p.findViewById(R.id.partner_image_2)).getDrawable());
        sponsor.performClick();
        // The click starts a VIEW activity whose data is the configured link.
        assertEquals(Uri.parse(LINK), shadowOf(p).getNextStartedActivity().getData());

        // Event 7 with hasTimeout hides the controls, and event 2 with state 3 shows them again.
        fire(7, "{\"hasTimeout\":true}");
        assertEquals(View.GONE, p.controlsLayout.getVisibility());
        fire(2, "{\"state\":3}");
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());

        TextView title = p.findViewById(R.id.title_text);
        TextView detail = p.findViewById(R.id.detail_text);
        assertEquals("LIVE", title.getText().toString());
        // Seeking 15 s back turns the LIVE title into a negative time starting with -00:.
        corePlayer().seek(-15000);
        idle(100);
        assertTrue(title.getText().toString().startsWith("-00:"));
        assertEquals(View.VISIBLE, title.getVisibility());
        // Speed 40 is labelled Slow motion, and speed 0 Paused.
        corePlayer().setSpeed(40);
        idle(100);
        assertEquals("Slow motion", detail.getText().toString());
        corePlayer().setSpeed(0);
        idle(100);
        assertEquals("Paused", detail.getText().toString());

        // Event 5 shows the subtitle for display_delay ms, so after 2000 ms of idle it is hidden.
        fire(5, "{\"text\":\"Goal!\",\"display_delay\":2000}");
        TextView subtitle = p.findViewById(R.id.subtitles_text);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Goal!", subtitle.getText().toString());
        idle(2000);
        assertEquals(View.GONE, subtitle.getVisibility());

        // Event 6 with isWaiting shows the progress bar.
        fire(6, "{\"isWaiting\":true}");
        assertEquals(View.VISIBLE, p.findViewById(R.id.progress_bar).getVisibility());

        // Event 14 with an image file shows it as the preview; with a PDF and displayAsked, it
        // hides the preview and shows the PDF container and its fragment.
        fire(14, "{\"Filename\":\"preview.png\"}");
        ImageView preview = p.findViewById(R.id.preview_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
        fire(14, "{\"Filename\":\"guide.pdf\",\"displayAsked\":true}");
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.pdf_container).getVisibility());
        assertNotNull(p.getSupportFragmentManager().findFragmentByTag("pdf_renderer_basic"));

        long t = SystemClock.uptimeMillis();
        // A touch down on the timeline starts a drag, and the time saved at that moment is the
        // base of the requested position.
        p.timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        long dragStart = ((TimeLineSync) ReflectionHelpers.getField(p, "timeLineSync")).getSavedTime();
        // Event 21 asks for 60000 ms after the drag start, so the offset label reads +1:00.
        fire(21, "{\"requestedPosition\":" + (dragStart + 60000) + "}");
        TextView offset = p.findViewById(R.id.time_label);
        assertEquals(View.VISIBLE, offset.getVisibility());
        assertEquals("+1:00", offset.getText().toString());

        // Event 3 shows the too-old toast with the app name filled in.
        fire(3, "{}");
        assertEquals(p.getString(R.string.player_too_old, p.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatTimeSignsAndUnits() throws Exception {
        // The activity is built but not created, since formatTime needs no lifecycle.
        MainPlayer p = Robolectric.buildActivity(MainPlayer.class).get();
        Method format = MainPlayer.class.getDeclaredMethod("formatTime", long.class);
        format.setAccessible(true);
        // Milliseconds are cut to whole seconds (5999 gives +5s). Under a minute prints seconds
        // only, under an hour m:ss (-75000 gives -1:15), and from an hour h:mm:ss with hours not
        // wrapped at 24 (90000000 gives 25:00:00). Zero carries a plus sign.
        assertEquals("+0s", format.invoke(p, 0L));
        assertEquals("+5s", format.invoke(p, 5999L));
        assertEquals("-59s", format.invoke(p, -59999L));
        assertEquals("-1:15", format.invoke(p, -75000L));
        assertEquals("+1:02:05", format.invoke(p, 3725000L));
        assertEquals("+25:00:00", format.invoke(p, 90000000L));
    }

    /**
     * Writes a blank 4×4 PNG under the given name into the app's files directory, where the
     * configuration's file names are looked up.
     */
    private static void png(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context().getFilesDir(), name))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
