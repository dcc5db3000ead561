/*
 * Handles the CALL button of the activation error dialog. It starts the welcome screen, opens the
 * phone dialer prefilled with the activity's service number as a tel: URI, and finishes the
 * activation screen.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class CallSupportClickListener implements DialogInterface.OnClickListener {
    /**
     * The dialog runnable that built this button; its activity is both the launch context and the
     * holder of serviceNumber.
     */
    final ShowActivationDialogRunnable dialog;

    CallSupportClickListener(final ShowActivationDialogRunnable dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent intent = new Intent(this.dialog.activity, WelcomeActivity.class);

        this.dialog.activity.startActivity(intent);
        // open the phone dialer and close this screen
        final Intent i = new Intent(Intent.ACTION_DIAL);
        // The dialer number comes from serviceNumber.
        i.setData(Uri.parse("tel:" + this.dialog.activity.serviceNumber));
        this.dialog.activity.startActivity(i);
        this.dialog.activity.finish();
    }
}
