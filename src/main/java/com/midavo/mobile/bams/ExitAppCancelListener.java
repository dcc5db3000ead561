/*
 * When a dialog is cancelled, exits the app through the current activity. The owner field plays no
 * part in this.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class ExitAppCancelListener implements DialogInterface.OnCancelListener
{
    final CertificateDialogListener owner;

    ExitAppCancelListener(CertificateDialogListener owner)
    {
        this.owner = owner;
    }

    public final void onCancel(DialogInterface dialog)
    {
        AbstractActivity.currentActivity.exitApp();
    }
}
