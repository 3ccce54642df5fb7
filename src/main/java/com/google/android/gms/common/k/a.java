/*
 * Process-wide helper that binds and unbinds Android services and remembers which
 * ServiceConnection objects it bound. a() creates the single instance lazily, using double-checked
 * locking on the volatile field c and the lock object b. c delegates to e, which may refuse to
 * bind based on the target package's flags. e records trackable connections in the map before
 * binding and removes them again if binding fails or throws. b unbinds, using the stored object
 * for tracked connections, and swallows the exceptions unbindService raises for stale or unknown
 * connections.
 */
package com.google.android.gms.common.k;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.m1;
import com.google.android.gms.common.internal.p;
import com.google.android.gms.common.instantapp.c_2;
import com.google.android.gms.common.util.f;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class a {
    /**
     * Maps each tracked connection to itself; an entry lives from a bind that did not fail until
     * the matching unbind.
     */
    public ConcurrentHashMap<ServiceConnection, ServiceConnection> a;
    /**
     * volatile so that the unsynchronized null check in a() can only see an instance whose
     * constructor has finished.
     */
    @Nullable private static volatile a c;
    private static final Object b;

    static {
        b = new Object();
    }

    private a() {
        this.a = new ConcurrentHashMap<ServiceConnection, ServiceConnection>();
    }

    public static a a() {
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = new a();
                }
            }
        }
        // The volatile field is read once into a local, so the returned value is the same one that
        // was checked.
        final a instance = c;
        p.g(instance);
        return instance;
    }

    private static void d(final Context context, final ServiceConnection serviceConnection) {
        // Unbind errors are ignored, so unbinding twice, or unbinding a connection that was never
        // bound, is silent.
        try {
            context.unbindService(serviceConnection);
        }
        catch (IllegalArgumentException ex) {}
        catch (IllegalStateException ex2) {}
        catch (NoSuchElementException ex3) {}
    }

    private final boolean e(final Context context, final String name, final Intent intent, final ServiceConnection serviceConnection, final int flags, final boolean flag, @Nullable final Executor executor) {
        final ComponentName component = intent.getComponent();
        // Only intents naming a component get the package check; others go straight to binding.
        if (component != null) {
            final String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            // If the package lookup throws NameNotFoundException, it is ignored and binding
            // proceeds.
            try {
                // Refuse to bind when flag 0x200000 is set for the target package.
                if ((c_2.a(context).a(packageName, 0).flags & 0x200000) != 0x0) {
                    return false;
                }
            }
            catch (PackageManager.NameNotFoundException ex) {}
        }
        if (f(serviceConnection)) {
            // putIfAbsent keeps the first registration; binding again with an equal but different
            // object leaves the entry pointing at the first one.
            final ServiceConnection value = this.a.putIfAbsent(serviceConnection, serviceConnection);
            if (value != null && serviceConnection != value) {
                String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, name, intent.getAction());
            }
            boolean bound;
            try {
                bound = g(context, intent, serviceConnection, flags, executor);
            }
            catch (Throwable t) {
                // Removes the entry only if it still maps to this object, then rethrows, so a
                // failed bind leaves no stale entry.
                this.a.remove(serviceConnection, serviceConnection);
                throw t;
            }
            if (!bound) {
                this.a.remove(serviceConnection, serviceConnection);
                return false;
            }
            return bound;
        }
        return g(context, intent, serviceConnection, flags, executor);
    }

    // Connections of type m1 are not tracked in the map.
    private static boolean f(final ServiceConnection serviceConnection) {
        return !(serviceConnection instanceof m1);
    }

    private static final boolean g(final Context context, final Intent intent, final ServiceConnection serviceConnection, final int flags, @Nullable final Executor executor) {
        // The executor overload of bindService is used only when f.g() is true and an executor was
        // given; otherwise the three-argument form runs and the executor is ignored.
        if (f.g() && executor != null) {
            return context.bindService(intent, flags, executor, serviceConnection);
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    public void b(final Context context, final ServiceConnection serviceConnection) {
        if (f(serviceConnection) && this.a.containsKey(serviceConnection)) {
            try {
                // Unbinds with the object stored for this key, which after a duplicate bind is the
                // first one registered; the finally block drops the key even if unbinding throws.
                d(context, this.a.get(serviceConnection));
            }
            finally {
                this.a.remove(serviceConnection);
            }
        }
        else {
            d(context, serviceConnection);
        }
    }

    public final boolean c(final Context context, final String name, final Intent intent, final ServiceConnection serviceConnection, final int flags, @Nullable final Executor executor) {
        // Always passes true for e's boolean argument.
        return this.e(context, name, intent, serviceConnection, flags, true, executor);
    }
}
