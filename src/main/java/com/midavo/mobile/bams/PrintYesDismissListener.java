/*
 * Answers Yes to "print receipt" by closing the prompt and posting message 7. That message makes
 * TransactionHandler open the printing dialog and start the print job.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.os.Message;

final class PrintYesDismissListener implements DialogInterface.OnClickListener
{
    final TransactionHandler handler;

    PrintYesDismissListener(TransactionHandler handler)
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
