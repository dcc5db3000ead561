/*
 * Acts on a peripheral pairing response. It first records the response's Bluetooth address on the
 * activity, where DevicePairHandler later polls it. Then it either shows an already-paired alert
 * whose OK button calls returnPairedDevice, or copies the pairing PIN to the clipboard and shows
 * the PIN-required dialog.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

import com.midavo.mobile.bams.trust.PeripheralPairResponse;
import com.midavo.mobile.bams.device2.AppLogger;

final class PairPinRunnable implements Runnable {
    final DevicePairActivity activity;
    final PeripheralPairResponse pairInfo;

    PairPinRunnable(final DevicePairActivity activity, final PeripheralPairResponse pairInfo) {
        super();
        this.activity = activity;
        this.pairInfo = pairInfo;
    }

    @Override
    public final void run() {
        activity.btAddress = pairInfo.getBluetoothNumber();

        // Make sure the device isn't already paired
        if (activity.findBondedDevice(pairInfo.getBluetoothNumber())) {
            final String title = activity.getString(R.string.settings_device_pair_already_paired_title);
            final String pairAlreadyPairedMessage = activity.getString(R.string.settings_device_pair_already_paired_text);
            final int[] buttons = {AlertDialog.BUTTON_NEUTRAL};
            final String[] labels = {activity.getString(R.string.OK)};
            final DialogInterface.OnClickListener pairRetry = new DevicePairRetryListener(this);

            activity.showAlertMessage(activity, title, pairAlreadyPairedMessage, buttons, labels, new DialogInterface.OnClickListener[] {pairRetry}, null);
        }
        else {
            // The PIN is copied so it can be pasted rather than retyped; if the clipboard service
            // is missing only the copy is skipped, and the PIN dialog still appears.
            final ClipboardManager clipBoard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipBoard != null) {
                AppLogger.info("CardTerminal", "PIN placed on clipboard.");
                clipBoard.setText(pairInfo.getPin());
            }

            activity.showPinRequiredDialog(pairInfo);
        }
    }
}
