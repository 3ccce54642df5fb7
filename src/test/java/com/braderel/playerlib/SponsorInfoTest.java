/*
 * Feeds SponsorInfo JSON updates and intent extras, then reads back the partner link, the chosen
 * image slot with its image and link, and the countdown text from formatTime. The assertions pin
 * three rules: the order in which updates are accepted, the precedence of extras over updates, and
 * a GIF-based slot choice. partner1Image is read by reflection.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.braderel.playerlib.SponsorInfo.ImageSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** SponsorInfo.parseUpdate and formatTime rules. */
@RunWith(RobolectricTestRunner.class)
public class SponsorInfoTest extends PlayerTestKit {

    @Test
    public void staleUpdatesAreDropped() throws Exception {
        SponsorInfo info = new SponsorInfo(context());
        info.parseUpdate(new JSONObject("{\"current_timestamp\":5,\"url_partner1\":\"a\"}"));
        // An update whose current_timestamp equals the last accepted one (5 after 5) or is lower
        // (4) is dropped, so partner 1 keeps "a".
        info.parseUpdate(new JSONObject("{\"current_timestamp\":5,\"url_partner1\":\"b\"}"));
        info.parseUpdate(new JSONObject("{\"current_timestamp\":4,\"url_partner1\":\"c\"}"));
        assertEquals("a", info.getPartner1Url());
        // An update without current_timestamp is taken. A later one with a newer stamp (6) that
        // lacks url_partner1 resets the link to an empty string.
        info.parseUpdate(new JSONObject("{\"url_partner1\":\"d\"}"));
        assertEquals("d", info.getPartner1Url());
        info.parseUpdate(new JSONObject("{\"current_timestamp\":6}"));
        assertEquals("", info.getPartner1Url());
        // A stamp in epoch milliseconds still counts as newer than 6, so the stamps are compared
        // as plain numbers.
        info.parseUpdate(new JSONObject("{\"current_timestamp\":1700000000000,\"url_partner1\":\"e\"}"));
        assertEquals("e", info.getPartner1Url());
    }

    @Test
    public void extrasWinOverUpdates() throws Exception {
        SponsorInfo info = new SponsorInfo(context());
        Bundle extras = new Bundle();
        extras.putString("sponsor1", "extra.gif");
        // The sponsor1 extra is applied before any update and then holds partner 1: the update's
        // img_partner1 is ignored, and its url_partner1 is not taken either.
        info.applyExtras(extras);
        info.parseUpdate(new JSONObject("{\"img_partner1\":\"update.png\",\"url_partner1\":\"u\",\"img_partner2\":\"two.gif\"}"));
        assertEquals("extra.gif", ReflectionHelpers.getField(info, "partner1Image"));
        assertEquals("", info.getPartner1Url());
        // Partner 2 takes the slot because two.gif is a GIF. Once partner 2 turns to a PNG, the
        // slot falls back to partner 1, whose image from the extra is a GIF.
        assertEquals(ImageSlot.Parter2Img, info.getImageSlot());
        assertEquals("two.gif", info.getImageUrlForSlot());
        info.parseUpdate(new JSONObject("{\"img_partner2\":\"two.png\"}"));
        assertEquals(ImageSlot.Parter1Img, info.getImageSlot());
    }

    @Test
    public void lastGifTakesTheSlotUntilAnUpdateDropsIt() throws Exception {
        SponsorInfo info = new SponsorInfo(context());
        info.parseUpdate(new JSONObject("{\"img_partner2\":\"a.GIF\",\"url_partner2\":\"l2\","
                + "\"img_partner3\":\"b.gif\",\"url_partner3\":\"l3\",\"img_partner4\":\"c.png\"}"));
        // Both a.GIF and b.gif count, so the extension check ignores case. The later partner 3
        // wins over partner 2, and c.png never counts.
        assertEquals(ImageSlot.Parter3Img, info.getImageSlot());
        assertEquals("b.gif", info.getImageUrlForSlot());
        assertEquals("l3", info.getLinkUrlForSlot());
        // This update names only partner 3, yet the slot becomes None, so partner 2's a.GIF is
        // expected to be dropped as well, leaving no GIF and an empty link.
        info.parseUpdate(new JSONObject("{\"img_partner3\":\"b.png\"}"));
        assertEquals(ImageSlot.None, info.getImageSlot());
        assertEquals("", info.getLinkUrlForSlot());
    }

    @Test
    public void formatTimeIsNegativeMinutesAndSeconds() {
        SponsorInfo info = new SponsorInfo(context());
        assertEquals("-00:00", info.formatTime(0));
        // Milliseconds are truncated to whole seconds: 125500 is 125 s, shown as 2 min 5 s, and
        // 59999 stays at 59 s. Minutes pad to two digits, and 600000 gives 10.
        assertEquals("-02:05", info.formatTime(125500));
        assertEquals("-00:59", info.formatTime(59999));
        assertEquals("-10:00", info.formatTime(600000));
    }
}
