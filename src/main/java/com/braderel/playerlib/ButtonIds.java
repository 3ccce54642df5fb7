/*
 * Holds integer resource ids as constants: button size, button margin, and subtitle and title text
 * sizes.
 */
package com.braderel.playerlib;

public final class ButtonIds {
    public static final int buttonSizeId = 2131165270;
    public static final int buttonMarginId = 2131165271;
    public static final int subtitleTextSizeId = 2131165286;
    public static final int titleTextSizeId = 2131165300;
}
