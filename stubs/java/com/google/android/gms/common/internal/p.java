// Stand-in for the Play-services argument checks used by the vendored common.k.a and util.g.a.
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class p {
    private p() {
    }

    /** Returns the reference, throwing NullPointerException when it is null. */
    public static <T> T g(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** Returns the string, throwing IllegalArgumentException with the message when it is empty. */
    public static String h(String string, Object message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return string;
    }
}
