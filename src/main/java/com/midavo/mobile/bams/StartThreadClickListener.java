/*
 * Dialog button that runs RunActivationTask on a new thread, so the stored number reaches
 * AbstractActivity.postToUiThread off the UI thread; each click starts another thread.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class StartThreadClickListener implements DialogInterface.OnClickListener {
    final ActivationActivity activity;
    final String number;

    StartThreadClickListener(final ActivationActivity activity, final String number) {
        super();
        this.activity = activity;
        this.number = number;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        new Thread(new RunActivationTask(this)).start();
    }
}
