/*
 * Default OK button for the PIN error dialog when no listener is given; the click does nothing and
 * the AlertDialog closes itself.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class CreatePinNoOpClickListener implements DialogInterface.OnClickListener {
    final ShowCreatePinErrorDialogRunnable dialog;

    CreatePinNoOpClickListener(final ShowCreatePinErrorDialogRunnable dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Do nothing
    }
}
