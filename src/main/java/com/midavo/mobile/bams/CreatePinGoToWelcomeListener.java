/*
 * Dialog button listener that abandons PIN creation: it starts the welcome screen and finishes the
 * PIN activity, whichever dialog or button fired it.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Returns to the welcome screen
 */
final class CreatePinGoToWelcomeListener implements DialogInterface.OnClickListener {
    final CreatePinActivity activity;

    CreatePinGoToWelcomeListener(final CreatePinActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent i = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(i);
        // Finishing keeps the PIN screen out of the back stack.
        activity.finish();
    }       
}
