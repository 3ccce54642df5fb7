/*
 * Exercises buying a locked paying channel through the app's billing path, with TestStore standing
 * in for the store. A tap on the channel tile asks the store and shows a dialog: the product title
 * when the tier's product exists, "Error" otherwise. Confirming a sale with a purchase token
 * unlocks the channel and posts the purchase to a local EventsServer. Confirming without one
 * leaves the tile on the unavailable icon and playback on Main.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.TestStore;
import com.braderel.coreplayer.MediaSource;
import com.braderel.eventsserver.EventsServer;
import com.braderel.playerapp.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 7: a locked paying channel asks the store, and a sale unlocks it and is posted. */
@RunWith(RobolectricTestRunner.class)
public class PaidChannelTest extends PlayerTestKit {
    /**
     * Channel 1 is free. Channel 3 pays at tier 1 and starts unpaid, and event_id 42 is expected
     * back in the purchase post.
     */
    private static final String CONFIG = "{\"event_id\":42,\"Channels\":[{\"id\":1,\"Title\":\"Main\"},"
            + "{\"id\":3,\"Title\":\"Premium\",\"Paying\":true,\"PayTier\":1,\"Paid\":false}]}";

    private MainPlayer player;

    private void tapPremium() {
        // Tile views carry the channel id plus 10, so 13 is channel 3's tile.
        View tile = player.findViewById(3 + 10);
        // A down and an up at (5, 5), 50 ms apart, make a tap the tile reacts to.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MediaSource premium() {
        // Index 1 of the media list is the second configured channel, Premium.
        return corePlayer().getMediaItems().get(1);
    }

    private static void addTierProduct() {
        // The product id is the tier-1 id from AppConfig. 1990000 is 1.99 in millionths, and the
        // post later reports that price as 1.99.
        TestStore.addProduct(AppConfig.CONFIG.get("payTierId1"), "Premium", "1.99 EUR", 1990000, "EUR");
    }

    @Test
    public void buyingALockedChannelUnlocksItAndPostsThePurchase() throws Exception {
        // Port 0 lets the system pick a free port, and the finally block stops the server even
        // when an assertion fails.
        HttpServer server = EventsServer.start(0);
        try {
            // AsyncTask work now runs inline, so the purchase post has reached the server before
            // its records are read.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            player = openPlayer(configIntent(CONFIG)
                    .putExtra("vogoEventsBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort()));
            addTierProduct();
            // With a token set, the store answers the confirm with a completed sale.
            TestStore.setPurchaseToken("token-1");
            tapPremium();
            assertEquals("Premium", shadowOf(dialog()).getTitle());
            // The positive button confirms the purchase.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);

            assertFalse(dialog().isShowing());
            assertTrue(premium().isPlayable());
            assertTrue(corePlayer().isPlayable(premium()));
            tapPremium();
            // After unlocking, a tap plays channel 3. The index reported equals the channel id,
            // which is 1 for Main in the other test.
            assertEquals(3, corePlayer().getCurrentMediaItem().getIndex());
            List<String> records = EventsServer.records();
            // The newest record holds the request path followed by its JSON body.
            String purchase = records.get(records.size() - 1);
            assertTrue(purchase, purchase.startsWith("/appPurchase/registerInAppPurchase {"));
            assertTrue(purchase, purchase.contains("\"channelId\":3") && purchase.contains("\"tier\":1")
                    && purchase.contains("\"eventId\":42") && purchase.contains("\"price\":1.99"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutProductTheErrorShowsAndAnUnpaidAnswerKeepsTheChannelLocked() throws Exception {
        player = openPlayer(CONFIG);
        // No product has been added, so the store cannot offer one and an Error dialog stays open.
        tapPremium();
        assertEquals("Error", shadowOf(dialog()).getTitle());
        assertTrue(dialog().isShowing());

        addTierProduct();
        tapPremium();
        assertEquals("Premium", shadowOf(dialog()).getTitle());
        // No purchase token is set here, and the confirm leaves the channel locked, as the asserts
        // below show.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog().isShowing());
        // The tile's private icon bitmap must match the decoded unavailable icon pixel for pixel.
        Bitmap icon = ReflectionHelpers.getField(player.findViewById(3 + 10), "iconBitmap");
        assertTrue(icon.sameAs(BitmapFactory.decodeResource(player.getResources(), ImageIds.unavailableIcon)));
        assertFalse(premium().isPlayable());
        assertFalse(corePlayer().isPlayable(premium()));
        // Playback stays on Main, whose index is 1.
        assertEquals(1, corePlayer().getCurrentMediaItem().getIndex());
    }
}
