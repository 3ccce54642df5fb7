/*
 * Builds the launcher activity named in the manifest and checks that it only hands off. It
 * finishes during create, starts MainPlayer, leaves the standalone flag and AppConfig values in
 * its own intent extras, and sets AppSettings.tagFilters to the product names.
 */
package com.braderel.playerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braderel.playerlib.AppSettings;
import com.braderel.playerlib.MainPlayer;
import com.braderel.playerlib.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher activity and the Application's per-activity setup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends PlayerTestKit {

    @Test
    public void launcherOpensPlayerWithAppConfigAndFinishes() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Only create() is run, since the launcher finishes there.
        Activity launcher = Robolectric.buildActivity(type, launch).create().get();

        assertTrue(launcher.isFinishing());
        assertEquals(MainPlayer.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher's own intent carries the extras, with isStandalone true and payTierId10
        // equal to the AppConfig value.
        Bundle extras = launcher.getIntent().getExtras();
        assertTrue(extras.getBoolean("isStandalone"));
        assertEquals(AppConfig.CONFIG.get("payTierId10"), extras.getString("payTierId10"));
        assertArrayEquals(AppConfig.PRODUCT_NAMES, AppSettings.tagFilters);
    }
}
