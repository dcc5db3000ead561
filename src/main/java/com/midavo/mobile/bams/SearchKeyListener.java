/*
 * Dialog key listener that swallows both the down and up events of SEARCH by returning true; any
 * other key returns false and gets the dialog's normal handling.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements DialogInterface.OnKeyListener {
    /* Ignore the keypress completely if it's the SEARCH key */
    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        boolean retVal = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                retVal = true;
                break;

            default:
                break;
        }

        return retVal;
    }
}
