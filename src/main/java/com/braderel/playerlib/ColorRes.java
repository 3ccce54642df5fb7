/*
 * Copies two colour resource ids from R.color under the names callers use.
 */
package com.braderel.playerlib;

/**
 * Holds the colour ids CGUActivity uses for the age spinner's selected text.
 */
public final class ColorRes {
    public static final int txtSpinnerColorRes = R.color.spinner_hint_text;
    public static final int btnAcceptBackgroundColorRes = R.color.accept_button_background;
}
