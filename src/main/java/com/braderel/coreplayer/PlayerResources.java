package com.braderel.coreplayer;

public final class PlayerResources {
    public static final int layoutResId;

    static {
        layoutResId = 2131689563;
    }
}
