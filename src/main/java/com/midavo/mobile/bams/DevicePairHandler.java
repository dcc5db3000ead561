/*
 * Drives Bluetooth pairing through two messages: what 1 resets the shared counter in
 * activity.resultCode and requests 20 seconds of discoverability; what 2 checks whether
 * activity.btAddress is bonded and otherwise reposts itself through messageHandler a second later,
 * ending in onPairSuccess or onPairFailure after the progress dialog is dismissed.
 */
package com.midavo.mobile.bams;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Handler class for the DevicePairActivity class: requests discoverable
 * mode and polls for the bonded device.
 */
final class DevicePairHandler extends Handler {
    final DevicePairActivity activity;

    DevicePairHandler(final DevicePairActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1:
                // resultCode serves as the poll counter in case 2, so it must be zero before
                // polling starts.
                activity.resultCode = 0;
                final Intent pairDevice = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                pairDevice.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 20);
                activity.startActivityForResult(pairDevice, 0);
                break;

            case 2:
                // check once a second, giving up after 20 tries
                if (activity.findBondedDevice(activity.btAddress)) {
                    activity.progressDialog.dismiss();
                    activity.onPairSuccess();
                }
                else if (activity.resultCode < 20) {
                    // Counting from 0, the 21st failed check gives up, about 20 seconds after the
                    // first check.
                    activity.resultCode = activity.resultCode + 1;
                    final Message newMsg = activity.messageHandler.obtainMessage(2);

                    activity.messageHandler.sendMessageDelayed(newMsg, 1000L);
                }
                else {
                    activity.progressDialog.dismiss();
                    activity.onPairFailure();
                }
                break;

            default:
                break;
        }

    }
}
