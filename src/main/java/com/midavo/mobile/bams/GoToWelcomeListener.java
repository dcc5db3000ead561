/*
 * Dialog button listener for the activation screen that starts the welcome screen and finishes the
 * activation activity, whichever dialog or button invoked it.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Returns to the welcome screen
 */
final class GoToWelcomeListener implements DialogInterface.OnClickListener {
    final ActivationActivity activity;

    GoToWelcomeListener(final ActivationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Intent i = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(i);
        // Finishing keeps the activation screen out of the back stack.
        activity.finish();
    }
}
