/*
 * Dialog click listener that opens the live credit sale screen from the application context, then
 * finishes the login activity, whichever button was pressed.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class LoginOpenCreditSaleListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	LoginOpenCreditSaleListener(final LoginActivity loginActivity) {
		activity = loginActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(activity.getApplication(),
				LiveCreditSaleActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
