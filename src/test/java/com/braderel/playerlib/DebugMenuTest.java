/*
 * Drives the debug menu through the logo. tapLogo() clicks it five times, openMenu() long-presses
 * it and reads the item titles, choose() clicks an item by title, and type() answers a text input
 * dialog. Every helper acts on the newest AlertDialog, so the calls must follow the order the
 * menus open in. The third test calls DebugMenu.toggleDebugOption directly with hand-built items
 * to show how group and id map onto AppSettings.debugOptions.
 */
package com.braderel.playerlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The debug overlay and context menu behind five taps on the logo, and the settings it changes. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest extends PlayerTestKit {
    /**
     * The player opened by the running test; the helpers find the logo and surface view through
     * it.
     */
    private MainPlayer player;

    @Test
    public void logoTapsToggleOverlayAndMenu() throws Exception {
        player = openPlayer("{}");
        tapLogo();
        // Five taps turn the overlay on, and its text starts with the state.
        assertTrue(overlay().startsWith("state "));
        assertEquals(Arrays.asList("Unlock debug"), openMenu());
        choose("Unlock debug");
        // A wrong phrase leaves debug locked, so the menu still offers only the unlock item.
        type("not the phrase");
        assertFalse(AppSettings.debugUnlocked);
        assertEquals(Arrays.asList("Unlock debug"), openMenu());

        // After 2100 ms of idle, five more taps turn the overlay off, and the long press is then
        // no longer handled.
        idle(2100);
        tapLogo();
        assertEquals("", overlay());
        assertFalse(player.findViewById(R.id.main_logo).performLongClick());
    }

    @Test
    public void unlockedOptionsChangeSettingsThatSurviveRefresh() throws Exception {
        player = openPlayer("{}");
        tapLogo();
        // Setting the flag directly gives the full menu without typing a phrase.
        AppSettings.debugUnlocked = true;
        assertEquals(Arrays.asList("Informations", "Reception Stats", "Advanced", "Help"), openMenu());
        choose("Reception Stats");
        choose("Time");
        // Reception Stats opens a submenu; choosing Time and then Last 10 FECs leaves 10 in
        // debugOptions[2].
        choose("Last 10 FECs");
        openMenu();
        choose("Advanced");
        choose("Log to file");
        openMenu();
        choose("Advanced");
        choose("JSON IP");
        // The one IP typed here sets both jsonListeningIp and its fallback.
        type("239.1.2.3");
        openMenu();
        choose("Advanced");
        choose("Acme Events project");
        type("12");
        assertEquals(10, AppSettings.debugOptions[2]);

        // The refresh saves the changed fields and reads them back, so both the fields and the
        // stored preferences are checked.
        AppSettings.refreshPreferences(context());
        assertTrue(AppSettings.loggingToFile);
        assertEquals("239.1.2.3", AppSettings.jsonListeningIp);
        assertEquals("239.1.2.3", AppSettings.jsonListeningIpFallback);
        assertEquals(12, AppSettings.vogoEventsProjectId);
        // Preference keys differ from field names: the IP is stored as myJsonListeningIp and the
        // project id as myVogoEventsProjectId.
        SharedPreferences prefs = context().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("loggingToFile", false));
        assertEquals("239.1.2.3", prefs.getString("myJsonListeningIp", null));
        assertEquals(12, prefs.getInt("myVogoEventsProjectId", 0));
    }

    @Test
    public void optionIdsDecodeByGroup() {
        Menu menu = new RoboMenu(context());
        int[] before = AppSettings.debugOptions.clone();
        // Items in group 4 and group -1 leave debugOptions unchanged.
        DebugMenu.toggleDebugOption(menu.add(4, 400010, 0, "info"));
        DebugMenu.toggleDebugOption(menu.add(-1, -103, 0, "Help"));
        assertArrayEquals(before, AppSettings.debugOptions);
        // Trace: group 0 id 3 sets slot 0 to 3, group 1 id 99999 leaves slot 1 at -1, and group 2
        // id 200100 sets slot 2 to 100. In group 3, ids 300001, 300004 and 300001 again end at 4,
        // as bits toggled in turn would: 1, then 5, then 4.
        DebugMenu.toggleDebugOption(menu.add(1, 99999, 0, "Current channel"));
        DebugMenu.toggleDebugOption(menu.add(2, 200100, 0, "Last 100 FECs"));
        DebugMenu.toggleDebugOption(menu.add(0, 3, 0, "Audio"));
        MenuItem absolute = menu.add(3, 300001, 0, "Absolute Values");
        MenuItem timeline = menu.add(3, 300004, 0, "Packetloss Timeline");
        DebugMenu.toggleDebugOption(absolute);
        DebugMenu.toggleDebugOption(timeline);
        DebugMenu.toggleDebugOption(absolute);
        assertArrayEquals(new int[] {3, -1, 100, 4}, AppSettings.debugOptions);
    }

    private void tapLogo() {
        View logo = player.findViewById(R.id.main_logo);
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
    }

    private String overlay() {
        // Reads the overlay text from the surface view's private subtitleText field; an overlay
        // that is off reads as an empty string.
        return ReflectionHelpers.getField(player.findViewById(R.id.surface_view), "subtitleText");
    }

    /** Long-presses the logo and returns the titles the context menu shows. */
    private List<String> openMenu() {
        // The long press must be handled, or the menu did not open.
        assertTrue(player.findViewById(R.id.main_logo).performLongClick());
        return titles();
    }

    private static List<String> titles() {
        // The titles come from the adapter of the newest alert dialog, whose items are MenuItems.
        Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void choose(String title) {
        // Finds the item's position by title in the list now shown, then idles 100 ms so the
        // choice takes effect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles().indexOf(title));
        idle(100);
    }

    /** Types into the latest text input dialog and presses OK. */
    private static void type(String text) {
        // The dialog's view must be the EditText that is filled before OK is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
