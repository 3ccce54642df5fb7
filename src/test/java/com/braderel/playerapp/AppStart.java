/*
 * Drives the whole app inside Robolectric as a device would. launch() takes each activity through
 * its lifecycle, and follow() idles the main looper and chains into whatever service or activity
 * the app starts, so the two call each other until a screen starts nothing more. The current field
 * holds the last activity launched, so form filling, printing and saving all act on the screen the
 * app ended on. print() walks the visible view tree for texts and also reports any dialog, toast
 * and notification. savePng() renders the window, with SurfaceView layers drawn on top, into a
 * 480×800 PNG.
 */
package com.braderel.playerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braderel.playerlib.MainPlayer;
import com.braderel.playerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the host. Creates the app from the manifest, launches the launcher
 * activity, follows each activity and service it starts, runs the main looper on, then prints what
 * the screen shows and saves target/start.png. Inputs (system properties): start.email and
 * start.zip answer the terms form; start.config is a configuration JSON file opened with the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

    /**
     * The activity last launched; launch() replaces it, and follow() and every later step read
     * from it.
     */
    private Activity current;
    /**
     * The one service started so far; once it is set, later service start requests are read off
     * the queue but not built.
     */
    private Service service;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent names the launcher activity, and its component gives the
        // class to build.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher);

        String email = System.getProperty("start.email");
        // The form is filled only when an email is given and the current screen actually has the
        // terms checkbox; otherwise the step is skipped.
        if (email != null && current.findViewById(R.id.checkBox_terms) != null) {
            ((EditText) current.findViewById(R.id.editTextTextEmailAddress)).setText(email);
            ((EditText) current.findViewById(R.id.editZipcode)).setText(System.getProperty("start.zip", ""));
            ((Spinner) current.findViewById(R.id.spinner_birthday)).setSelection(1);
            ((CheckBox) current.findViewById(R.id.checkBox_terms)).setChecked(true);
            // Clicking continue may start the next activity; follow() picks it up and moves
            // current on to it.
            current.findViewById(R.id.continue_btn).performClick();
            follow();
        }

        String config = System.getProperty("start.config");
        // Only a MainPlayer screen is sent the configuration, and the path is made absolute so the
        // file: URI is complete.
        if (config != null && current instanceof MainPlayer) {
            // Opened with the app as a file manager would: a VIEW intent with a file: URI.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(config).getAbsoluteFile()));
            // setClass pins the intent to MainPlayer, because launch() reads the class to build
            // from the intent's component.
            view.setClass(app, MainPlayer.class);
            launch(view);
        }
        print();
        // The output path can be overridden with the start.png property.
        savePng(new File(System.getProperty("start.png", "target/start.png")));
    }

    private void launch(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so every intent passed here
        // must name a component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate goes no further, as on a device.
        if (!controller.get().isFinishing()) {
            // Runs the rest of the lifecycle up to visible so the window is attached and its views
            // can be read and drawn.
            controller.start().postCreate(null).resume().visible();
        }
        current = controller.get();
        // Follows whatever this activity started in its lifecycle callbacks.
        follow();
    }

    /** Runs the main looper on, starting each service and activity the app asks for. */
    private void follow() throws Exception {
        // At most four simulated seconds are run per screen; a screen that starts nothing within
        // that time becomes the final one.
        for (int second = 0; second < 4; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent started = shadowOf(current).getNextStartedService();
            // Only the first service request is built, created and given a start command with
            // flags 0 and start id 1.
            if (started != null && service == null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents without a component, such as implicit VIEW intents, are not followed.
            if (next != null && next.getComponent() != null) {
                launch(next);
                // Returns at once because the nested launch has already followed the new screen to
                // its end.
                return;
            }
        }
    }

    private void print() {
        // Marks a screen that called finish, such as a launcher that only hands off.
        System.out.println("== Screen: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        StringBuilder texts = new StringBuilder();
        collectTexts(current.getWindow().getDecorView(), texts);
        System.out.print(texts);
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            StringBuilder dialogTexts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.print(dialogTexts);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Lists every notification posted through the manager, with its title and text extras.
        NotificationManager manager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("== Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Returning here also skips the whole subtree, so hidden layouts add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; each line gives the view's simple class name and its text,
        // indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * A device composites each SurfaceView (the video and the channel tiles) as a layer of its own
     * size; software drawing of the whole window hands them the window's canvas instead.
     */
    private static void drawSurfaces(View view, Canvas canvas) {
        Rect visible = new Rect();
        // Views with no visible area are skipped with their children; the visible rectangle is
        // kept to clip the layer.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(visible)) {
            return;
        }
        if (view instanceof SurfaceView && view.getWidth() > 0 && view.getHeight() > 0) {
            // Each surface is drawn into a bitmap of its own size, then placed at its window
            // position and clipped to its visible part.
            Bitmap layer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(layer));
            int[] location = new int[2];
            view.getLocationInWindow(location);
            canvas.save();
            canvas.clipRect(visible);
            canvas.drawBitmap(layer, location[0], location[1], null);
            canvas.restore();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    private void savePng(File file) throws Exception {
        View decor = current.getWindow().getDecorView();
        // The decor is measured and laid out at exactly 480×800, matching the configured
        // qualifiers and the bitmap below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Surfaces are drawn after the window so their layers lie on top of it.
        drawSurfaces(decor, canvas);
        // Creates the output directory if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + file.getAbsolutePath());
    }
}
