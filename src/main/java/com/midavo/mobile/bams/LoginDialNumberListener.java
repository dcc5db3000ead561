package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.midavo.mobile.bams.branding.BrandingSettings;

/**
 * A simple listener for launching a dialer using the service number from the
 * branding settings.
 */
final class LoginDialNumberListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	LoginDialNumberListener(final LoginActivity loginActivity) {
		activity = loginActivity;
	}

	/**
	 * Start up the android phone dialer with the service number, then finish
	 * the activity.
	 * 
	 * @param dialog
	 *            the dialog calling this listener.
	 * @param which
	 *            the button pressed (the call button).
	 */
	public final void onClick(final DialogInterface dialog, final int which) {
		// ACTION_DIAL only fills in the number in the dialer and does not place the call.
		final Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		// The service number comes from the branding settings and is added after "tel:" as it
		// stands.
		phoneIntent.setData(Uri.parse("tel:"
				+ BrandingSettings.getInstance().getServiceNumber()));
		activity.startActivity(phoneIntent);
		// The login activity finishes after the dialer starts, so going back from the dialer does
		// not return to it.
		activity.finish();
	}
}
