/*
 * Dialog click listener that leaves the credit sale screen for login, whichever button was
 * pressed. It starts the login activity first, then finishes the credit sale activity so that
 * screen is closed.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Handler that opens the login activity and closes the current activity.
 */
final class LiveCreditSaleRestartListener implements DialogInterface.OnClickListener {
	final LiveCreditSaleActivity activity;

	LiveCreditSaleRestartListener(final LiveCreditSaleActivity creditSaleActivity) {
		activity = creditSaleActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent loginIntent = new Intent(activity, LoginActivity.class);
		activity.startActivity(loginIntent);
		activity.finish();
	}
}
