/*
 * Shows the inactivity logout dialog. Its OK button and its cancel path both act on isExit. True
 * ends the whole process, and false sends the user to the login screen.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;

final class InactivityDialogRunnable implements Runnable
{
    final AbstractTransactionActivity activity;
    final boolean isExit;

    InactivityDialogRunnable(AbstractTransactionActivity activity, boolean isExit)
    {
        this.activity = activity;
        this.isExit = isExit;
    }

    public final void run()
    {
        AlertDialog inactivityDialog = (new AlertDialog.Builder(activity)).create();
        inactivityDialog.setMessage(activity.getString(R.string.inactivity_log_out));
        inactivityDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.OK), new InactivityOkListener(this));
        // The dialog keeps the AlertDialog default of being cancelable, so this listener covers
        // Back and outside touches. It makes them behave exactly like OK.
        inactivityDialog.setOnCancelListener(new InactivityCancelListener(this));
        inactivityDialog.show();
    }

}
