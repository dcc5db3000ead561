/*
 * Dialog click listener that passes any button press to the credit sale activity's loadStartPage,
 * ignoring both the dialog and the button.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Loads the start page again from the beginning.
 */
final class LiveCreditSaleStartPageListener implements DialogInterface.OnClickListener {
	final LiveCreditSaleActivity activity;

	LiveCreditSaleStartPageListener(
			final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.loadStartPage();
	}
}
