/*
 * Holds one integer resource id as a constant, named for age values.
 */
package com.braderel.playerlib;

public final class LayoutIds {
    public static final int ageValuesId = 2130903041;
}
