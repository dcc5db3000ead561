package com.midavo.mobile.bams.device2;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements DialogInterface.OnKeyListener {
    @Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode,
			final KeyEvent event) {
        switch (keyCode) {
        // The Search key is consumed, other keys go to the default handler
        case KeyEvent.KEYCODE_SEARCH:
            // Returning true marks the event handled, so the dialog takes no further action on it.
            return true;
        default:
            return false;
        }
    }
}
