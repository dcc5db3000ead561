/*
 * Handles cancelling the inactivity dialog the same way as its OK button. If isExit is set, the
 * process is ended. Otherwise LoginActivity opens and the current activity finishes.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

final class InactivityCancelListener implements DialogInterface.OnCancelListener
{
    final InactivityDialogRunnable parent;

    InactivityCancelListener(InactivityDialogRunnable parent)
    {
        this.parent = parent;
    }

    public final void onCancel(DialogInterface paramDialogInterface)
    {
        if (parent.isExit)
        {
            // Ends this app's own process, so nothing after this point can be relied on to run.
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
