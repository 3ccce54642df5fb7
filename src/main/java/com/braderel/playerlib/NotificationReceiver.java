/*
 * On any broadcast, re-posts the player's foreground notification with sound requested, but only
 * while PlayerService has a live instance and player, since showNotification reads the player's
 * extras.
 */
package com.braderel.playerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        if(PlayerService.getInstance() == null) return;
        if(PlayerService.getPlayer() == null) return;

        PlayerService.getInstance().showNotification(true);
    }
}
