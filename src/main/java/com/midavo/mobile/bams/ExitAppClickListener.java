/*
 * Exits the app through the current activity when any dialog button is pressed. It does not matter
 * which button or which owner.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class ExitAppClickListener implements DialogInterface.OnClickListener
{
    final CertificateDialogListener owner;

    ExitAppClickListener(CertificateDialogListener owner)
    {
        this.owner = owner;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        AbstractActivity.currentActivity.exitApp();
    }
}
