/*
 * Handles the OK button of the inactivity dialog. If isExit is set, the process is ended.
 * Otherwise the user goes to LoginActivity and the transaction activity finishes.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class InactivityOkListener implements DialogInterface.OnClickListener
{
    final InactivityDialogRunnable parent;

    InactivityOkListener(InactivityDialogRunnable parent)
    {
        this.parent = parent;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        if (parent.isExit)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else
        {
            Intent loginIntent = new Intent(parent.activity, LoginActivity.class);
            parent.activity.startActivity(loginIntent);
            parent.activity.finish();
        }
    }
}
