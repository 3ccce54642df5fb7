/*
 * Decides once per application context whether the app runs as an instant app, and caches the
 * answer in two static fields. When f.f() is true it asks PackageManager.isInstantApp. Otherwise
 * it tries to load the InstantAppsRuntime class by name and treats success as true. Because the
 * method is synchronized, the context and answer are always updated together.
 */
package com.google.android.gms.common.l;

import android.content.Context;

import com.google.android.gms.common.util.f;

public class a
{
  private static Context a;
  private static Boolean b;

  public static synchronized boolean a(final Context context)
  {
    final Context applicationContext = context.getApplicationContext();
    // The cache hits only for the identical application context object; any other context
    // recomputes and replaces the stored pair.
    if ((a != null) && (b != null) && (a == applicationContext)) {
      return b;
    }
    b = null;
    if (f.f()) {
      b = applicationContext.getPackageManager().isInstantApp();
    }
    else {
      try {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        b = Boolean.TRUE;
      }
      catch (ClassNotFoundException ex) {
        b = Boolean.FALSE;
      }
    }
    a = applicationContext;
    return b;
  }
}
