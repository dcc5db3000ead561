/*
 * Sends the transaction activity back to its start page, through loadStartPage, when the attached
 * view is clicked.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class TransactionMenuListener implements android.view.View.OnClickListener
{
    final AbstractTransactionActivity activity;

    TransactionMenuListener(AbstractTransactionActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(View v)
    {
        activity.loadStartPage();
    }
}
