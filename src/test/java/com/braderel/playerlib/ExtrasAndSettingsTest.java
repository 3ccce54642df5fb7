/*
 * Checks two rules. ExtrasParser.toBundle gives each known extra key its own type and throws for
 * unknown keys or unparsable values. AppSettings.refreshPreferences loads the stored settings on
 * its first call, and on later calls saves the fields before reloading them.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Rules: ExtrasParser.toBundle typing and AppSettings save/load. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasAndSettingsTest extends PlayerTestKit {

    /**
     * Passes only if toBundle throws exactly the given class; a subclass or no exception fails.
     */
    private static void assertRejected(String key, String value, Class<? extends Exception> error) {
        try {
            ExtrasParser.toBundle(Collections.singletonMap(key, value));
            fail(key + " accepted");
        } catch (Exception e) {
            assertEquals(error, e.getClass());
        }
    }

    @Test
    public void toBundleTypesEachKnownKeyAndRejectsOthers() {
        Map<String, String> extras = new HashMap<>();
        extras.put("CguHidden", "TRUE");
        // Boolean keys accept any text: TRUE reads as true and yes as false.
        extras.put("autoFullscreen", "yes");
        // primaryColor must be a decimal integer; -65536 is kept as an int.
        extras.put("primaryColor", "-65536");
        extras.put("vogoEventsBaseUrl", "http://events.test");
        Bundle bundle = ExtrasParser.toBundle(extras);

        assertTrue(bundle.getBoolean("CguHidden"));
        assertFalse(bundle.getBoolean("autoFullscreen", true));
        assertEquals(-65536, bundle.getInt("primaryColor"));
        assertEquals("http://events.test", bundle.getString("vogoEventsBaseUrl"));
        // Four entries go in and four come out, so no key is added or dropped.
        assertEquals(4, bundle.size());

        // Keys are matched case-sensitively, so cguHidden is unknown, and a hex colour fails the
        // integer parse.
        assertRejected("cguHidden", "true", IllegalArgumentException.class);
        assertRejected("primaryColor", "#FF0000", NumberFormatException.class);
    }

    @Test
    public void settingsLoadOnFirstRefreshThenSaveBeforeReload() {
        SharedPreferences prefs = context().getSharedPreferences("VogoTSharedPref", 0);
        // Values stored before the first refresh: logcatArgs and debugUnlock load, but the stored
        // IP is not taken into jsonListeningIp.
        prefs.edit().putString("logcatArgs", "-v time").putString("debugUnlock", "guess")
                .putString("myJsonListeningIp", "239.9.9.9").commit();
        String ip = AppSettings.jsonListeningIp;
        // This unsaved value is overwritten by the stored one on the first refresh.
        AppSettings.logcatArgs = "-b unsaved";

        AppSettings.refreshPreferences(context());
        assertEquals("-v time", AppSettings.logcatArgs);
        assertEquals("guess", AppSettings.debugUnlock);
        // The stored phrase guess does not unlock debug.
        assertFalse(AppSettings.debugUnlocked);
        // jsonListeningIp keeps its value even though a different one is stored.
        assertEquals(ip, AppSettings.jsonListeningIp);

        AppSettings.logcatArgs = "-b main";
        AppSettings.hasShownBackgroundNotification = true;
        AppSettings.jsonListeningIp = "239.1.1.1";
        // The second refresh saves first, so logcatArgs and hasShownBackgroundNotification reach
        // the preferences and survive the reload.
        AppSettings.refreshPreferences(context());
        assertEquals("-b main", prefs.getString("logcatArgs", null));
        assertTrue(prefs.getBoolean("hasShownBackgroundNotification", false));
        assertEquals("-b main", AppSettings.logcatArgs);
        assertTrue(AppSettings.hasShownBackgroundNotification);
        // The changed jsonListeningIp is not written, and the stored IP stays 239.9.9.9.
        assertEquals("239.9.9.9", prefs.getString("myJsonListeningIp", null));
    }
}
