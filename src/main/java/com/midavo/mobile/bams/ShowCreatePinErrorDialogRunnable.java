/*
 * Swaps the PIN screen's progress dialog for an error alert. After dismissing the progress dialog
 * it builds an AlertDialog with the title if any, the message, an OK button running the given
 * listener or CreatePinNoOpClickListener when null, and a CALL button running
 * CreatePinCallSupportClickListener. It creates and shows a dialog, so it must run on the UI
 * thread.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ShowCreatePinErrorDialogRunnable implements Runnable {
    final CreatePinActivity activity;
    final String title;
    final String message;
    final DialogInterface.OnClickListener listener;

    ShowCreatePinErrorDialogRunnable(final CreatePinActivity activity, final String title, final String message, final DialogInterface.OnClickListener listener) {
        super();
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.listener = listener;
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
            d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), new CreatePinNoOpClickListener(this));
        } else {
            d.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK), listener);
        }
        d.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CALL), new CreatePinCallSupportClickListener(this));
        d.setOnKeyListener(AbstractActivity.keyListener);
        // Not cancelable, so back or an outside touch cannot close it; only OK or CALL can.
        d.setCancelable(false);
        d.show();
    }
}
