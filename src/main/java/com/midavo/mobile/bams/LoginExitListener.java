/*
 * Dialog click listener that exits through the login activity's exitApp, whichever button was
 * pressed.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class LoginExitListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	LoginExitListener(final LoginActivity loginActivity) {
		activity = loginActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.exitApp();
	}
}
