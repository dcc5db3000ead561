package com.midavo.mobile.bams;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

/**
 * Lists each Bluetooth device found by discovery, and not yet paired, under the chooser's other
 * devices.
 */
final class DeviceFoundReceiver extends BroadcastReceiver {
	final PeripheralChooseActivity activity;

	DeviceFoundReceiver(final PeripheralChooseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Other broadcasts that reach this receiver are ignored.
		if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			return;
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// Paired devices are already listed by populatePairedDevices.
		if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED)
			return;
		final Preference pref = new Preference(activity);
		pref.setTitle(device.getName());
		pref.setSummary(device.getAddress());
		// Clicks go to the activity, where the address in the summary identifies the device.
		pref.setOnPreferenceClickListener(activity);
		// Nothing checks for an entry already listed, so each ACTION_FOUND for the same device
		// adds another.
		activity.otherDevicesCategory.addPreference(pref);
	}
}
