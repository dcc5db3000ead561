package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Settings: the reader row opens the chooser, and the device chosen there is what Settings shows and
 * stores for the sale screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPeripheralTest {

    @Test
    public void chosenPairedReaderIsStored() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:0A:10:02");
        shadowOf(device).setName("Woosim");
        // Only bonded devices go into the paired category, so this one device should be its single
        // entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Preference readerRow = settings.getPreferenceScreen().findPreference("settings_card_reader_name");
        // Calls the listener directly, as a tap on the row would, so the chooser start can be read
        // back.
        settings.onPreferenceClick(readerRow);
        ShadowActivity.IntentForResult chooserStart = shadowOf(settings).getNextStartedActivityForResult();
        // Settings asks for the chooser's answer under request code 1; the result is handed back
        // with that same start intent below.
        assertEquals(1, chooserStart.requestCode);

        PeripheralChooseActivity chooser = Robolectric.buildActivity(PeripheralChooseActivity.class, chooserStart.intent)
                .setup().get();
        PreferenceCategory paired = (PreferenceCategory) chooser.getPreferenceScreen().findPreference("settings_paired_devices");
        assertEquals(1, paired.getPreferenceCount());
        chooser.onPreferenceClick(paired.getPreference(0));
        // Choosing a device finishes the chooser with its result set.
        assertTrue(chooser.isFinishing());
        // Delivers the chooser's result intent to Settings as Android would after the finish,
        // which updates the preferences and the row title.
        shadowOf(settings).receiveResult(chooserStart.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("Woosim", prefs.getString("settings_card_reader_name", null));
        assertEquals("00:15:83:0A:10:02", prefs.getString("settings_card_reader_address", null));
        assertEquals("Woosim", readerRow.getTitle());
    }

    @Test
    public void discoveredDeviceIsListed() {
        Intent start = new Intent().putExtra("extra_is_card_reader", false);
        PeripheralChooseActivity chooser = Robolectric.buildActivity(PeripheralChooseActivity.class, start).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        PreferenceCategory others = (PreferenceCategory) chooser.getPreferenceScreen().findPreference("settings_other_devices");
        // The other-devices category may already hold entries, so the count is taken before the
        // broadcast.
        int before = others.getPreferenceCount();

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:0A:10:03");
        chooser.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The broadcast reaches the chooser's receiver only when the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(before + 1, others.getPreferenceCount());
        // The new device is appended at the end, with its address as the summary.
        assertEquals("00:15:83:0A:10:03", others.getPreference(before).getSummary());
    }
}
