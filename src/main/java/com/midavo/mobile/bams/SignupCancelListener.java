/*
 * Leaves signup when Cancel is pressed. It clears the web client's stored error and then opens
 * WelcomeActivity.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class SignupCancelListener implements DialogInterface.OnClickListener
{
    final SignupActivity activity;

    SignupCancelListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // The web client is a static shared field, so its error must be cleared here or it would
        // carry over to the next signup.
        SignupActivity.webViewClient.clearError();
        Intent welcomeIntent = new Intent(activity.getApplication(), WelcomeActivity.class);
        activity.startActivity(welcomeIntent);
        activity.finish();
    }
}
