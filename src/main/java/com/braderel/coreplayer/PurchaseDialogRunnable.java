/*
 * Shows the purchase confirmation dialog for one media item, titled with the item's title and
 * carrying the owner's overlay text; Ok launches the purchase and Cancel dismisses the overlay.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

class PurchaseDialogRunnable implements Runnable {

	final CorePlayer owner;
	final Activity activity;
	final PurchaseHandler handler;
	final MediaSource source;

	PurchaseDialogRunnable(CorePlayer owner, Activity activity, MediaSource source, PurchaseHandler handler)
	{
		this.owner = owner;
		this.activity= activity;
		this.source = source;
		this.handler = handler;
	}

	@Override
	public void run()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(source.getTitle());
		builder.setMessage(owner.purchaseCallback.getText());
		// Neither the back button nor an outside touch closes it, so the user must choose one of
		// the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",new PositiveClickListener(this));
		builder.setNegativeButton("Cancel", new NegativeClickListener(this));
		Dialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}					

}
