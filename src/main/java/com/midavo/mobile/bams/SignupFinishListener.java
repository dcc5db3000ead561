/*
 * Opens WelcomeActivity when the signup dialog's finish button is pressed. It then finishes
 * SignupActivity so the Back button does not return to signup.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class SignupFinishListener implements DialogInterface.OnClickListener
{
    final SignupActivity activity;

    SignupFinishListener(SignupActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        Intent welcomeIntent = new Intent(activity.getApplication(), WelcomeActivity.class);
        activity.startActivity(welcomeIntent);
        activity.finish();
    }
}
