/*
 * Returns a new CorePlayer for the context, typed as PlaybackController so callers depend only on
 * that interface.
 */
package com.braderel.coreplayer;

import android.content.Context;

public class PlayerFactory {
    public static PlaybackController create(Context context) {
        return new CorePlayer(context);
    }
}
