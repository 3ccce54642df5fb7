/*
 * Drives the vendored Play-services classes under Robolectric and judges them only by what the
 * shadows record. These records are the shadow application's lists of bound and unbound service
 * connections, a package installed as stopped, a component declared unbindable, a bindService set
 * to throw, and thread names. Set-up changes to the shadow application are not undone within a
 * test, so the order of cases in trackerKeepsOnlyLiveBindings matters.
 */
package com.google.android.gms.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.braderel.playerlib.PlayerTestKit;
import com.google.android.gms.common.internal.m1;
import com.google.android.gms.common.k.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The vendored Play-services connection tracker, instant-app check and thread factory. */
@RunWith(RobolectricTestRunner.class)
public class VendoredGmsTest extends PlayerTestKit {
    private final Application app = (Application) context();

    @Test
    public void trackerBindsAndUnbindsEachConnectionOnce() {
        ServiceConnection first = new Connection();
        ServiceConnection second = new Connection();
        a tracker = a.a();
        // The second call passes Runnable::run where the first passes null, and both must report
        // success.
        assertTrue(tracker.c(app, "first", service(app.getPackageName()), first, Context.BIND_AUTO_CREATE, null));
        assertTrue(tracker.c(app, "second", service(app.getPackageName()), second, Context.BIND_AUTO_CREATE, Runnable::run));
        // Robolectric lists bound and unbound connections in call order, so the lists are compared
        // in that order.
        assertEquals(List.of(first, second), shadowOf(app).getBoundServiceConnections());
        tracker.b(app, first);
        tracker.b(app, second);
        assertEquals(List.of(first, second), shadowOf(app).getUnboundServiceConnections());
        assertTrue(tracker.a.isEmpty());
        assertSame(tracker, a.a());
    }

    @Test
    public void trackerKeepsOnlyLiveBindings() {
        a tracker = a.a();
        // This connection subclasses m1 rather than Connection. The test expects the map a to stay
        // empty for it even though the call succeeds, while it still shows up as unbound
        // afterwards.
        ServiceConnection untracked = new m1() {
            public void onServiceConnected(ComponentName name, IBinder binder) { }
            public void onServiceDisconnected(ComponentName name) { }
        };
        assertTrue(tracker.c(app, "m1", service(app.getPackageName()), untracked, 0, null));
        assertTrue(tracker.a.isEmpty());
        tracker.b(app, untracked);
        assertEquals(List.of(untracked), shadowOf(app).getUnboundServiceConnections());

        PackageInfo stopped = new PackageInfo();
        stopped.packageName = "org.example.stopped";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        // FLAG_STOPPED in the installed package's ApplicationInfo marks that package as stopped to
        // anything reading its flags through the package manager.
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app.getPackageManager()).installPackage(stopped);
        assertFalse(tracker.c(app, "stopped", service(stopped.packageName), new Connection(), 0, null));

        Intent refused = service(app.getPackageName());
        // declareComponentUnbindable makes Robolectric's bindService return false for that
        // component.
        shadowOf(app).declareComponentUnbindable(refused.getComponent());
        assertFalse(tracker.c(app, "refused", refused, new Connection(), 0, null));
        // From here on, every bindService throws this exception, so this case has to come last.
        shadowOf(app).setThrowInBindService(new SecurityException("denied"));
        assertThrows(SecurityException.class, () -> tracker.c(app, "denied", service("org.example.other"), new Connection(), 0, null));
        // None of the refused or failed calls may leave an entry in a.
        assertTrue(tracker.a.isEmpty());
    }

    @Test
    public void instantAppCheckAndThreadNames() throws Exception {
        assertFalse(com.google.android.gms.common.l.a.a(app));
        assertFalse(com.google.android.gms.common.l.a.a(app.getBaseContext()));

        com.google.android.gms.common.util.g.a factory = new com.google.android.gms.common.util.g.a("worker");
        boolean[] ran = new boolean[1];
        Thread thread = factory.newThread(() -> ran[0] = true);
        // The expected names count threads from 0 for each factory. The returned thread is started
        // by the test itself.
        assertEquals("worker[0]", thread.getName());
        assertEquals("worker[1]", factory.newThread(() -> { }).getName());
        thread.start();
        thread.join();
        assertTrue(ran[0]);
        assertThrows(IllegalArgumentException.class, () -> new com.google.android.gms.common.util.g.a(""));
    }

    private Intent service(String packageName) {
        // The component is built from the package name and is never declared, which is enough for
        // the shadow application's bindService to accept it.
        return new Intent().setComponent(new ComponentName(packageName, packageName + ".Service"));
    }

    /**
     * The callbacks do nothing, so only the shadow's bind and unbind records matter.
     */
    private static class Connection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder binder) { }
        public void onServiceDisconnected(ComponentName name) { }
    }
}
