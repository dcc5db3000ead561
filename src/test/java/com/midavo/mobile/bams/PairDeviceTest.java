package com.midavo.mobile.bams;

import example.paygateway.Gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairing a peripheral by serial number against the stand-in gateway (stubs/gateway/data/devices.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class PairDeviceTest {
    /**
     * This is the address bond() gives the paired device, and the tests expect it back as
     * result_bt_address.
     */
    private static final String ADDRESS = "00:15:83:0A:10:01";

    @BeforeClass
    public static void gateway() {
        // The gateway is started once for the whole class; every pairing request goes to it.
        Gateway.start();
    }

    @Test
    public void pairsKnownDeviceAndReturnsIt() {
        // The gateway lists this serial number, while "XX0000000" is unknown to it.
        DevicePairActivity activity = pair("WS1000001");

        // Passing null takes the first dialog the screen shows.
        AlertDialog pin = Screens.dialogAfter(null);
        assertEquals("Pairing PIN: 0000", String.valueOf(shadowOf(pin).getTitle()));
        // The pairing PIN is also copied to the clipboard for the system pairing prompt.
        assertEquals("0000", ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
        Screens.click(pin, AlertDialog.BUTTON_NEUTRAL);
        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());

        // The user pairs the device in the system prompt; the activity polls the bonded devices.
        bond(ADDRESS);
        // For the discoverable request, the result code is the discoverable duration in seconds.
        shadowOf(activity).receiveResult(discoverable, 20, null);
        // This lets the polling of bonded devices run. The device was bonded before the result
        // arrived, so a poll finds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog success = Screens.dialogAfter(pin);
        assertEquals(activity.getString(R.string.settings_device_pair_successful), Screens.message(success));
        Screens.click(success, AlertDialog.BUTTON_NEUTRAL);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra("result_bt_address"));
    }

    @Test
    public void blankSerialIsRefusedWithoutRequest() {
        // A serial number of only spaces counts as blank.
        DevicePairActivity activity = pair("  ");

        assertEquals(activity.getString(R.string.settings_device_serial_number_required), Screens.message(Screens.dialogAfter(null)));
        // No progress dialog means no pairing request was started.
        assertNull(activity.progressDialog);
    }

    @Test
    public void unknownDeviceShowsPairingError() {
        DevicePairActivity activity = pair("XX0000000");

        AlertDialog error = Screens.dialogAfter(null);
        assertEquals(activity.getString(R.string.device_pair_error_title), String.valueOf(shadowOf(error).getTitle()));
        assertEquals(activity.getString(R.string.device_pair_error_description, activity.getString(R.string.app_name)),
                Screens.message(error));
    }

    @Test
    public void alreadyPairedDeviceIsReturnedAsIs() {
        // When the device is already bonded, the prompt and polling are skipped and it is returned
        // straight away.
        bond(ADDRESS);
        DevicePairActivity activity = pair("WS1000001");

        AlertDialog paired = Screens.dialogAfter(null);
        assertEquals(activity.getString(R.string.settings_device_pair_already_paired_title), String.valueOf(shadowOf(paired).getTitle()));
        Screens.click(paired, AlertDialog.BUTTON_NEUTRAL);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra("result_bt_address"));
        assertEquals("Woosim", shadowOf(activity).getResultIntent().getStringExtra("result_bt_name"));
    }

    private static DevicePairActivity pair(String serial) {
        DevicePairActivity activity = Screens.open(DevicePairActivity.class);
        Screens.type(activity, R.id.pair_device_serial_txt, serial);
        Screens.click(activity, R.id.pair_start);
        return activity;
    }

    private static void bond(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Woosim");
        // This replaces the bonded set with just this one device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }
}
