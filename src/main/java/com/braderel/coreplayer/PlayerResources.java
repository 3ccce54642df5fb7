/*
 * Exposes one fixed integer constant, assigned once in a static initializer and shared by all
 * callers.
 */
package com.braderel.coreplayer;

public final class PlayerResources {
    public static final int sourceNameResId;

    static {
        sourceNameResId = 2131689563;
    }
}
