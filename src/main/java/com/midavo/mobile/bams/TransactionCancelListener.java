/*
 * Moves the transaction activity to its next screen, through openNextScreen, when the attached
 * view is clicked.
 */
package com.midavo.mobile.bams;

import android.view.View;

final class TransactionCancelListener implements android.view.View.OnClickListener
{
    final AbstractTransactionActivity activity;

    TransactionCancelListener(AbstractTransactionActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(View v)
    {
        activity.openNextScreen();
    }
}
