/*
 * Confirms the new PIN. It puts the PIN into the shared ObjectCache under SIGN_IN_PIN_FOR_LIVE,
 * starts the live credit sale screen with isDemo false, and finishes the PIN screen.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;

import com.midavo.mobile.bams.device2.ObjectCache;

final class PinSaveClickListener implements DialogInterface.OnClickListener {
    final CreatePinActivity activity;
    final String pin;

    PinSaveClickListener(final CreatePinActivity activity, final String pin) {
        super();
        this.activity = activity;
        this.pin = pin;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final ObjectCache cache = ObjectCache.getInstance();
        // The PIN travels through the cache, not the intent, so any screen wanting it must look it
        // up under this exact key.
        cache.put("SIGN_IN_PIN_FOR_LIVE", pin);
        final Intent live = new Intent(activity.getApplication(), LiveCreditSaleActivity.class);
        live.putExtra("isDemo", false);
        activity.startActivity(live);
        activity.finish();
    }
}
