// Stand-in for the Play-services package-manager wrapper used by the vendored common.k.a.
package com.google.android.gms.common.instantapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class c_2 {
    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    /** Wraps the context's package manager. */
    public static c_2 a(Context context) {
        return new c_2(context);
    }

    /** The package's ApplicationInfo; throws NameNotFoundException for an unknown package. */
    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
