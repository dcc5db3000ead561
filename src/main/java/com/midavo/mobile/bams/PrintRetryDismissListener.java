/*
 * Answers Yes to "retry printing" by closing the prompt and posting message 7. That message makes
 * TransactionHandler show the printing dialog and start a new PrintJobThread.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.os.Message;

final class PrintRetryDismissListener implements DialogInterface.OnClickListener
{
    final TransactionHandler handler;

    PrintRetryDismissListener(TransactionHandler handler)
    {
        this.handler = handler;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        Message message = handler.activity.uiHandler.obtainMessage(7);
        message.sendToTarget();
    }
}
