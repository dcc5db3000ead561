/*
 * Logs a timeout and reports it to the transaction activity through showFailure(false); it does no
 * thread switching of its own.
 */
package com.midavo.mobile.bams;

import com.midavo.mobile.bams.device2.AppLogger;

final class TimeoutRunnable implements Runnable {
    final AbstractTransactionActivity activity;

    TimeoutRunnable(final AbstractTransactionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppLogger.debug("CardTerminal", "Timeout has occured");
        activity.showFailure(false);
   }
}
