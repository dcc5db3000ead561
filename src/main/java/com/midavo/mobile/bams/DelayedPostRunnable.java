/*
 * Runs on the UI thread and schedules ReaderReadyRunnable 2000 ms later through a Handler bound to
 * that thread.
 */
package com.midavo.mobile.bams;

import android.os.Handler;

final class DelayedPostRunnable implements Runnable
{
    final TransactionThreadRunnable thread;

    DelayedPostRunnable(TransactionThreadRunnable thread)
    {
        this.thread = thread;
    }

    public final void run()
    {
        (new Handler()).postDelayed(new ReaderReadyRunnable(this), 2000L);
    }
}
