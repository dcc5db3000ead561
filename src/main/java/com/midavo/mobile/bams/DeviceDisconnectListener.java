package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Dialog button that disconnects the activity's current printer.
 */
final class DeviceDisconnectListener implements DialogInterface.OnClickListener {
    final AbstractTransactionActivity activity;

    DeviceDisconnectListener(final AbstractTransactionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int item) {
        // Assumes the printer is not null when the button is pressed.
        activity.printer.close();
    }

}
