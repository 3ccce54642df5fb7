// Stand-in for the Play-services platform-version checks used by the vendored common.k.a and
// common.l.a.
package com.google.android.gms.common.util;

import android.os.Build;

public final class f {
    private f() {
    }

    /** Running on Android O (API 26) or later. */
    public static boolean f() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Running on Android Q (API 29) or later, where bindService takes an Executor. */
    public static boolean g() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
