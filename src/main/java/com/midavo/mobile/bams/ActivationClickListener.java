/*
 * Opens the activation screen when the user presses any button on a WelcomeActivity dialog, then
 * finishes that activity so the Back button does not return to it.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class ActivationClickListener implements DialogInterface.OnClickListener
{
    final WelcomeActivity activity;

    ActivationClickListener(WelcomeActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        Intent activationIntent = new Intent(activity, ActivationActivity.class);
        activity.startActivity(activationIntent);
        activity.finish();
    }
}
