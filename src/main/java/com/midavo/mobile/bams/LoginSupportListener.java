/*
 * Click listener for the OK button of the reactivation alert; it reaches the login activity
 * through its parent listener to open the reactivate screen.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class LoginSupportListener implements DialogInterface.OnClickListener {
	final LoginReactivateListener parentListener;

	LoginSupportListener(
			final LoginReactivateListener reactivateListener) {
		parentListener = reactivateListener;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		parentListener.activity.showReactivateScreen();
	}
}
