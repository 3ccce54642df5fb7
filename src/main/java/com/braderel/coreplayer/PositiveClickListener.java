/*
 * Ok button of the purchase dialog: closes it, then starts the store purchase flow for the
 * dialog's media item through its PurchaseHandler.
 */
package com.braderel.coreplayer;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	
	final PurchaseDialogRunnable runnable;
	
	PositiveClickListener(PurchaseDialogRunnable runnable)
	{
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();			
		runnable.handler.launchPurchaseFlow(runnable.source);
	}
}
