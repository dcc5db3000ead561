/*
 * Builds and shows an AlertDialog from the parts given to the constructor. It holds the title,
 * message, button arrays and cancel listener until run is called. Each field is read once when run
 * builds the dialog.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

final class AlertDialogRunnable implements Runnable
{
    final AbstractActivity activity;
    final Context context;
    final String title;
    final String message;
    /**
     * buttonIds, buttonLabels and buttonListeners are parallel arrays read at the same index, so
     * the labels and listeners need at least as many entries as buttonIds. A null listener entry
     * gives a button that just closes the dialog.
     */
    final int[] buttonIds;
    final String[] buttonLabels;
    final DialogInterface.OnClickListener[] buttonListeners;
    final DialogInterface.OnCancelListener cancelListener;

    AlertDialogRunnable(AbstractActivity activity, Context context, String title, String message, int[] buttonIds, String[] buttonLabels, DialogInterface.OnClickListener buttonListeners[], DialogInterface.OnCancelListener cancelListener)
    {
        this.activity = activity;
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonIds = buttonIds;
        this.buttonLabels = buttonLabels;
        this.buttonListeners = buttonListeners;
        this.cancelListener = cancelListener;
    }

    public final void run()
    {
        AlertDialog dialog = (new AlertDialog.Builder(context)).create();
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(message);
        // With no buttonIds the dialog still gets one neutral OK button, so the user can always
        // close it.
        if (buttonIds != null)
        {
            for (int i = 0; i < buttonIds.length; i++)
                dialog.setButton(buttonIds[i], buttonLabels[i], buttonListeners[i]);

        } else
        {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.OK), (android.content.DialogInterface.OnClickListener)null);
        }
        dialog.setOnKeyListener(AbstractActivity.keyListener);
        // A null cancelListener makes the dialog non-cancelable, so Back or a touch outside cannot
        // dismiss it and the user must press a button.
        if (cancelListener == null)
            dialog.setCancelable(false);
        else
        {
            dialog.setCancelable(true);
            dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();
    }
}
