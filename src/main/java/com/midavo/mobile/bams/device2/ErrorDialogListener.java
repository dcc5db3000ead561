/*
 * Handles clicks on the certificate error dialog. The neutral button opens the dialer with the
 * branded service number; every button then makes the activity exit the app.
 */
package com.midavo.mobile.bams.device2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.midavo.mobile.bams.AbstractActivity;
import com.midavo.mobile.bams.branding.BrandingSettings;

final class ErrorDialogListener implements DialogInterface.OnClickListener {
    ErrorDialogListener(final AbstractActivity pActivity) {
        activity = pActivity;
    }

	final AbstractActivity activity;

	@Override
    public final void onClick(final DialogInterface pDialogInterface,
			final int pWhichButton) {
        switch (pWhichButton) {
        case DialogInterface.BUTTON_NEUTRAL:
            // ACTION_DIAL only fills in the number in the dialer and does not place the call;
            // exitApp runs as soon as startActivity returns.
            final Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"
					+ BrandingSettings.getInstance().getServiceNumber()));
            activity.startActivity(intent);
            // Falls through: the application exits for every button
        case DialogInterface.BUTTON_NEGATIVE:
        default:
			activity.exitApp();
        }
    }
}
