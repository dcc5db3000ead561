/*
 * Fallback OK button for the activation dialog when no listener is supplied; the click does
 * nothing and the AlertDialog closes itself.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final ShowActivationDialogRunnable dialog;

    NoOpClickListener(final ShowActivationDialogRunnable dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Do nothing
    }
}
