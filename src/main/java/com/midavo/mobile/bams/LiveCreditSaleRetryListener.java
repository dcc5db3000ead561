package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Retrying reloads the start page from the beginning.
 */
final class LiveCreditSaleRetryListener implements DialogInterface.OnClickListener {
	final LiveCreditSaleActivity activity;

	LiveCreditSaleRetryListener(
			final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.loadStartPage();
	}
}
