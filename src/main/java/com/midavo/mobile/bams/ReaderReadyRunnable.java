/*
 * Tells the transaction activity that the card reader is ready to read. Counting the 2000 ms post
 * delay, this happens about 6 seconds after DelayedPostRunnable runs.
 */
package com.midavo.mobile.bams;

final class ReaderReadyRunnable implements Runnable
{
    final DelayedPostRunnable parent;

    ReaderReadyRunnable(DelayedPostRunnable parent)
    {
        this.parent = parent;
    }

    public final void run()
    {
        try
        {
            // The sleep runs on the thread that owns the posting Handler. If it is interrupted, it
            // ends early and the ready callback still runs.
            Thread.sleep(4000L);
        }
        catch (InterruptedException e)
        {
        }
        parent.thread.activity.onCardReaderReadyForReading();
    }
}
