package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the permission rationale dialog with the title and message that requestPermission gets.
 * Cancelling sends no request, so the stored callback stays unused.
 */
class DialogRunnable implements Runnable {
    final Context context;
    final String title;
    final String message;
    final Activity activity;
    final String permission;
    final Integer requestCode;

    DialogRunnable(MainPlayer mainPlayer, Context context, String title, String message, Activity activity, String permission, Integer requestCode) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", new DialogOkListener(this))
                .create();
        alertDialog.show();
    }
}
