/*
 * Calls createProgressDialog and then shows activity.dialog, so it must run on the UI thread.
 */
package com.midavo.mobile.bams;

final class ShowDialogRunnable implements Runnable {
    final ActivationActivity activity;

    ShowDialogRunnable(final ActivationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.createProgressDialog();
        activity.dialog.show();
    }
}
