/*
 * When the confirm button is pressed, sends the stored list of commands on a new
 * SendCommandsThread, away from the UI thread. Each press starts another thread.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

import java.util.List;

final class ListConfirmListener implements DialogInterface.OnClickListener
{
    final AbstractTransactionActivity activity;
    final List list;

    ListConfirmListener(AbstractTransactionActivity activity, List list)
    {
        this.activity = activity;
        this.list = list;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        (new SendCommandsThread(activity, list)).start();
    }
}
