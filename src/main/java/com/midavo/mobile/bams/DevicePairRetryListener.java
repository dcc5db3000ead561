/*
 * OK button of the already-paired alert: it asks the pairing activity, reached through the
 * PairPinRunnable that created it, to return the paired device.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class DevicePairRetryListener implements DialogInterface.OnClickListener {
    final PairPinRunnable parent;

    DevicePairRetryListener(final PairPinRunnable parent) {
        super();
        this.parent = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        parent.activity.returnPairedDevice();
    }
}
