/*
 * Stops the receipt print job when the printing dialog's Cancel button is pressed.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class CancelPrintListener implements android.view.View.OnClickListener
{
    final TransactionHandler handler;

    CancelPrintListener(TransactionHandler transactionHandler)
    {
        handler = transactionHandler;
    }

    public final void onClick(View arg0)
    {
        // The job is interrupted only if it exists and is still running, so a press after it has
        // ended does nothing.
        if (handler.activity.printJob != null && handler.activity.printJob.isAlive())
            handler.activity.printJob.interrupt();
    }
}
