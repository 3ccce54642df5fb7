/*
 * Holds a single integer string resource id as a constant.
 */
package com.braderel.playerlib;

public final class StringIds {
    public static final int stringId = 2131034114;
}
