/*
 * Subclasses call openPlayer first. After that, corePlayer, engine, fire and tap reach the running
 * player through PlayerService.getPlayer, so they fail if no player is held. idle moves the paused
 * main looper on, and every helper that sends input calls it, so posted work has run before
 * assertions. resetAppState runs before each test and owns the snapshot of static fields.
 */
package com.braderel.playerlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.TestStore;
import com.braderel.coreplayer.PlaybackController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Robolectric tests: drives the app as it joins itself (terms answered, MainPlayer
 * opened with a configuration file, PlayerService started by the intent MainPlayer sends, the
 * engine stand-in answering) and puts the app's static state back before each test, since
 * Robolectric keeps one class loader for all tests.
 */
public abstract class PlayerTestKit {
    /**
     * Non-final static fields of these classes are restored before each test.
     */
    private static final Class<?>[] STATEFUL = {AppSettings.class, PlayerService.class, PlayerState.class,
            PdfViewerFragment.class, com.braderel.coreplayer.PlayerConfig.class,
            com.google.android.gms.common.k.a.class, com.google.android.gms.common.l.a.class};
    /**
     * Static, so the values seen at the first reset are kept for all later tests.
     */
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    protected ActivityController<MainPlayer> playerController;
    protected ServiceController<PlayerService> serviceController;

    @Before
    public void resetAppState() throws Exception {
        java.util.List<Class<?>> types = new java.util.ArrayList<>(java.util.Arrays.asList(STATEFUL));
        // DisplayMonitor is added to the list by name.
        types.add(Class.forName("com.braderel.coreplayer.DisplayMonitor"));
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                // Only static, non-final fields are restored. Instance and final fields are
                // skipped.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                // The snapshot is taken the first time a field is met, and later resets only
                // restore from it.
                if (!initialStatics.containsKey(field)) {
                    initialStatics.put(field, copy(field.get(null)));
                }
                // A fresh copy is written back, so the app never changes the stored snapshot.
                field.set(null, copy(initialStatics.get(field)));
            }
        }
        // Clears products and tokens a test added to TestStore.
        TestStore.reset();
    }

    /** Arrays are changed in place by the app, so each test gets a fresh copy. */
    private static Object copy(Object value) {
        // Only int arrays are cloned. Any other object is restored by reference.
        return value instanceof int[] ? ((int[]) value).clone() : value;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the terms form stores once it is answered. */
    protected static void answerTerms() {
        // commit writes synchronously, so the stored answers are in place before the activity is
        // built.
        context().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit()
                .putString("email", "fan@example.com").putString("zipcode", "75001")
                .putString("birthday", "25").putString("sex", "F").commit();
    }

    /** The intent a file manager sends to open a configuration file with the app. */
    protected static Intent configIntent(String configJson) throws Exception {
        // The temp file is removed when the JVM exits, and the intent names MainPlayer explicitly.
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(configJson);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(context(), MainPlayer.class);
    }

    /**
     * Opens MainPlayer (terms answered) with the intent, starts the service it asks for and runs
     * the looper until the player is bound.
     */
    protected MainPlayer openPlayer(Intent intent) {
        answerTerms();
        // setup takes the activity through create, start and resume.
        playerController = Robolectric.buildActivity(MainPlayer.class, intent).setup();
        // Robolectric records started services without running them, so the one MainPlayer asked
        // for is built and started here.
        Intent serviceIntent = shadowOf(playerController.get()).getNextStartedService();
        serviceController = Robolectric.buildService(PlayerService.class, serviceIntent).create().startCommand(0, 1);
        // 1000 ms of looper time lets the activity bind to the player.
        idle(1000);
        return playerController.get();
    }

    protected MainPlayer openPlayer(String configJson) throws Exception {
        return openPlayer(configIntent(configJson));
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap at (x, y) of the view: down, up 50 ms later, then the looper runs on. */
    protected static void tap(View view, float x, float y) {
        // Both events share the down time t.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    protected static PlaybackController corePlayer() {
        // Only valid while PlayerService holds a player. After Stop, getPlayer returns null.
        return PlayerService.getPlayer().getCorePlayer();
    }

    /** Fires an engine event as the native engine does, through JNILoader.onGenericPlayerEvent. */
    protected static void fire(int eventId, String json) throws Exception {
        // Calls the private loader's onGenericPlayerEvent(int, String) reflectively, then lets its
        // posted work run.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(corePlayer(), "loader"), "onGenericPlayerEvent",
                ClassParameter.from(int.class, eventId), ClassParameter.from(String.class, json));
        idle(100);
    }

    /** The engine stand-in behind the running player. */
    protected static Object engine() {
        // Shadow.extract returns the Robolectric shadow attached to the loader object.
        return Shadow.extract(ReflectionHelpers.getField(corePlayer(), "loader"));
    }

    /** A field of the engine stand-in behind the running player. */
    protected static Object engine(String name) {
        return ReflectionHelpers.getField(engine(), name);
    }
}
