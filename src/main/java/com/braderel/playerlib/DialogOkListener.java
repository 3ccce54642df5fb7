/*
 * Positive-button handler for the permission rationale dialog: a tap asks the system for the one
 * permission, with the request code, that the DialogRunnable holds.
 */
package com.braderel.playerlib;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class DialogOkListener implements DialogInterface.OnClickListener {
    private final DialogRunnable dialog;

    DialogOkListener(DialogRunnable dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(dialog.activity, new String[]{dialog.permission}, dialog.requestCode);
    }
}
