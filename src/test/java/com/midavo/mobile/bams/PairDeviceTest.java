package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Collections;

import example.paygateway.Gateway;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pairing a peripheral by serial number against the stand-in gateway (stubs/gateway/data/devices.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class PairDeviceTest {
    private static final String ADDRESS = "00:15:83:0A:10:01";

    @BeforeClass
    public static void gateway() {
        Gateway.start();
    }

    @Test
    public void pairsKnownDeviceAndReturnsIt() {
        DevicePairActivity activity = pair("WS1000001");

        AlertDialog pin = awaitDialog(null);
        assertEquals("Pairing PIN: 0000", title(pin));
        assertEquals("0000", ((android.text.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
        pin.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());

        // The user pairs the device in the system prompt; the activity polls the bonded devices.
        bond(ADDRESS);
        shadowOf(activity).receiveResult(discoverable, 20, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        AlertDialog success = awaitDialog(pin);
        assertEquals(activity.getString(R.string.settings_device_pair_successful), message(success));
        success.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra("result_bt_address"));
    }

    @Test
    public void blankSerialIsRefusedWithoutRequest() {
        DevicePairActivity activity = pair("  ");

        assertEquals(activity.getString(R.string.settings_device_serial_number_required), message(awaitDialog(null)));
        assertNull(activity.progressDialog);
    }

    @Test
    public void unknownDeviceShowsPairingError() {
        DevicePairActivity activity = pair("XX0000000");

        AlertDialog error = awaitDialog(null);
        assertEquals(activity.getString(R.string.device_pair_error_title), title(error));
        assertEquals(activity.getString(R.string.device_pair_error_description, activity.getString(R.string.app_name)),
                message(error));
    }

    @Test
    public void alreadyPairedDeviceIsReturnedAsIs() {
        bond(ADDRESS);
        DevicePairActivity activity = pair("WS1000001");

        AlertDialog paired = awaitDialog(null);
        assertEquals(activity.getString(R.string.settings_device_pair_already_paired_title), title(paired));
        paired.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra("result_bt_address"));
        assertEquals("Woosim", shadowOf(activity).getResultIntent().getStringExtra("result_bt_name"));
    }

    private static DevicePairActivity pair(String serial) {
        DevicePairActivity activity = Robolectric.buildActivity(DevicePairActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pair_device_serial_txt)).setText(serial);
        activity.findViewById(R.id.pair_start).performClick();
        return activity;
    }

    private static void bond(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Woosim");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the pairing worker thread to put up a dialog other than the one given. */
    static AlertDialog awaitDialog(AlertDialog previous) {
        for (int i = 0; i < 200; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No dialog shown");
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }
}
