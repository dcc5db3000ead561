/*
 * Swaps the activation progress dialog for an error alert. After dismissing the progress dialog it
 * builds an AlertDialog with the title if any, the message, an OK button that runs the given
 * listener or NoOpClickListener when none is given, and a CALL button running
 * CallSupportClickListener. It creates and shows a dialog, so it must run on the UI thread.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ShowActivationDialogRunnable implements Runnable {
    final ActivationActivity activity;
    final String title;
    final String message;
    final DialogInterface.OnClickListener listener;

    ShowActivationDialogRunnable(final ActivationActivity activity, final String t, final String m, final DialogInterface.OnClickListener l) {
        super();
        this.activity = activity;
        title = t;
        message = m;
        listener = l;
    }

    @Override
    public final void run() {
        activity.dismissProgressDialog();
        final AlertDialog d = new AlertDialog.Builder(activity).create();
        if (title != null) {
            d.setTitle(title);
        }
        d.setMessage(message);
        if (listener == null) {
            d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new NoOpClickListener(this));
        } else {
            d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), listener);
        }
        d.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CALL), new CallSupportClickListener(this));
        d.setOnKeyListener(AbstractActivity.keyListener);
        // Not cancelable, so back or an outside touch cannot close it; only OK or CALL can.
        d.setCancelable(false);
        d.show();
    }
}
