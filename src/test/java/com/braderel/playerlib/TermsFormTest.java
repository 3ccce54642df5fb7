/*
 * Runs the first-start flow under Robolectric. MainPlayer hands over to CGUActivity when it should
 * ask, and the form validates its fields with alert dialogs. It then stores the answers in shared
 * preferences and starts MainPlayer again. The helpers build the form directly, fill its public
 * views, press continue and read the latest alert's title, so each check sees only what one tap
 * produced.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Job 2: the terms form on first start, its alerts and the cases that skip it. */
@RunWith(RobolectricTestRunner.class)
public class TermsFormTest extends PlayerTestKit {

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("VogoTSharedPref", 0);
    }

    private static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CGUActivity form() {
        Intent intent = new Intent(context(), CGUActivity.class).putExtra("screenOrientation", -1);
        // Built with setup(), so create, start and resume have all run before any view is touched.
        return Robolectric.buildActivity(CGUActivity.class, intent).setup().get();
    }

    private static void fill(CGUActivity form, String email, String zip, int age) {
        form.emailField.setText(email);
        form.zipcodeField.setText(zip);
        // The spinner takes a position, not an age: position 2 is stored as "18-24", and position
        // 0 counts as no answer.
        form.birthdaySpinner.setSelection(age);
    }

    private static String alertAfterContinue(CGUActivity form) {
        form.continueButton.performClick();
        // Only the latest dialog is read, so each call must follow exactly one continue tap.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstStartFormStoresAnswersAndOpensPlayer() {
        Intent start = new Intent(context(), MainPlayer.class).putExtra("playerTitle", "Final");
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, start).create().get();
        // MainPlayer starts the form and finishes itself instead of staying open.
        Intent toForm = nextActivity(player);
        assertEquals(CGUActivity.class.getName(), toForm.getComponent().getClassName());
        assertTrue(player.isFinishing());

        CGUActivity form = Robolectric.buildActivity(CGUActivity.class, toForm).setup().get();
        // Continue stays disabled until the terms box is checked.
        assertFalse(form.continueButton.isEnabled());
        form.termsCheckBox.setChecked(true);
        assertTrue(form.continueButton.isEnabled());
        fill(form, "fan@example.com", "75001", 2);
        form.femaleRadio.setChecked(true);
        form.continueButton.performClick();

        assertEquals("fan@example.com", prefs().getString("email", null));
        assertEquals("75001", prefs().getString("zipcode", null));
        assertEquals("18-24", prefs().getString("birthday", null));
        assertEquals("F", prefs().getString("sex", null));
        Intent toPlayer = nextActivity(form);
        assertEquals(MainPlayer.class.getName(), toPlayer.getComponent().getClassName());
        // The player's own extras travel through the form, and the relaunching intent also carries
        // isStandalone set to true.
        assertEquals("Final", toPlayer.getStringExtra("playerTitle"));
        assertTrue(toPlayer.getBooleanExtra("isStandalone", false));
        assertTrue(form.isFinishing());
    }

    @Test
    public void badEmailAndMissingFieldsGiveTheirAlert() {
        CGUActivity form = form();
        // The e-mail is checked first. "fan@" fails even though the zip is empty and no age is
        // chosen, and an empty e-mail fails even with the other fields set.
        fill(form, "fan@", "", 0);
        assertEquals("Invalid e-mail", alertAfterContinue(form));
        fill(form, "", "75001", 2);
        assertEquals("Invalid e-mail", alertAfterContinue(form));
        // Only with a valid e-mail does the missing-field alert appear, here for an empty zip and
        // then for spinner position 0.
        fill(form, "fan@example.com", "", 2);
        assertEquals("Missing information", alertAfterContinue(form));
        fill(form, "fan@example.com", "75001", 0);
        assertEquals("Missing information", alertAfterContinue(form));
        // After four refusals nothing is stored, no activity is started and the form stays open.
        assertNull(prefs().getString("email", null));
        assertNull(nextActivity(form));
        assertFalse(form.isFinishing());
    }

    @Test
    public void japaneseLocaleOrCguHiddenSkipsForm() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is process-wide, so the old locale is restored in finally even if an
        // assertion fails.
        try {
            Locale.setDefault(Locale.JAPAN);
            MainPlayer player = Robolectric.buildActivity(MainPlayer.class).create().get();
            assertNull(nextActivity(player));
            assertFalse(player.isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
        // The CguHidden extra also skips the form, with the default locale back in place.
        Intent hidden = new Intent(context(), MainPlayer.class).putExtra("CguHidden", true);
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, hidden).create().get();
        assertNull(nextActivity(player));
        assertFalse(player.isFinishing());
    }
}
