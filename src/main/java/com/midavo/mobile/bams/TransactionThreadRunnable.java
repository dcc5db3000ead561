/*
 * Starts a card read on a worker thread that has its own looper, then waits in Looper.loop until
 * that looper is quit.
 */
package com.midavo.mobile.bams;

import android.os.Looper;

final class TransactionThreadRunnable implements Runnable
{
    final AbstractTransactionActivity activity;

    TransactionThreadRunnable(AbstractTransactionActivity activity)
    {
        this.activity = activity;
    }

    public final void run()
    {
        // The thread gets a Looper first, so code started by startCardRead can create Handlers on
        // it.
        Looper.prepare();
        activity.startCardRead();
        // Posting to the UI thread starts the 2000 ms plus 4000 ms countdown to
        // onCardReaderReadyForReading.
        AbstractActivity.currentActivity.runOnUiThread(new DelayedPostRunnable(this));
        activity.showProgress(true);
        Looper.loop();
    }
}
