package com.midavo.mobile.bams;

import android.content.DialogInterface;

/**
 * Clearing shownMessage lets the same error message be shown again later.
 */
final class ClearDialogListener implements DialogInterface.OnClickListener
{
    final TransactionHandler handler;

    ClearDialogListener(TransactionHandler handler)
    {
        this.handler = handler;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        handler.activity.shownMessage = "";
    }
}
