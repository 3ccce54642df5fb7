/*
 * Cancel button of the purchase dialog: dismisses the owner's overlay through purchaseCallback,
 * then cancels the dialog itself.
 */
package com.braderel.coreplayer;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	
	final PurchaseDialogRunnable runnable;
	
	NegativeClickListener(PurchaseDialogRunnable runnable)
	{
		this.runnable = runnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		runnable.owner.purchaseCallback.onDismiss();
		dialog.cancel();
		
	}
}
