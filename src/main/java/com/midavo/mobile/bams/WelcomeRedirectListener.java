/*
 * Closes signup after the success dialog's OK button. It opens WelcomeActivity through the
 * handler's SignupActivity and then finishes that activity.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class WelcomeRedirectListener implements DialogInterface.OnClickListener
{
    final SignupHandler handler;

    WelcomeRedirectListener(SignupHandler handler)
    {
        this.handler = handler;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        Intent welcomeIntent = new Intent(handler.activity.getApplication(), WelcomeActivity.class);
        handler.activity.startActivity(welcomeIntent);
        handler.activity.finish();
    }
}
