/*
 * Dialog button that dismisses its own dialog and then queues a DevicePairShowProgressTask, built
 * from this listener, on the pairing activity's UI thread.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class DevicePairDismissListener implements DialogInterface.OnClickListener {
    final DevicePairActivity activity;

    DevicePairDismissListener(final DevicePairActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        activity.runOnUiThread(new DevicePairShowProgressTask(this));

    }
}
