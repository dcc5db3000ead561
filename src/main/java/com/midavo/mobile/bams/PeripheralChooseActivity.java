/*
 * Lets the user pick a card reader or printer from a preference screen and returns its Bluetooth
 * address and name to the caller as result extras. onCreate loads one of two preference XML files,
 * chosen by the extra_is_card_reader extra with true as the default, wires click handling and
 * lists bonded devices. onResume refreshes that list, registers a receiver for ACTION_FOUND and
 * starts discovery; onPause undoes both. A pick comes from a paired-device entry, one of two fixed
 * reader entries, or a DevicePairActivity result passed on through onActivityResult.
 */
package com.midavo.mobile.bams;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Window;

import com.midavo.mobile.bams.device2.DeviceUtils;

import java.util.Set;

public class PeripheralChooseActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	/**
	 * Null when the device has no Bluetooth adapter; populatePairedDevices, onResume and onPause
	 * check for that.
	 */
	BluetoothAdapter bluetoothAdapter;
	PreferenceCategory pairedDevicesCategory;
	PreferenceCategory otherDevicesCategory;
	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver deviceFoundReceiver = new DeviceFoundReceiver(
			this);

	/**
	 * Clears the category first, so repeated calls from onCreate and onResume don't add
	 * duplicates. Each bonded device gets a preference with no key, titled with its name and
	 * summarised with its address. onPreferenceClick recognises such entries by that null key.
	 */
	final void populatePairedDevices() {
		// remove existing list
		pairedDevicesCategory.removeAll();

		if (bluetoothAdapter != null) {
			// add new list
			final Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (final BluetoothDevice device : pairedDevices) {
					final Preference pref = new Preference(this);
					pref.setTitle(device.getName());
					pref.setSummary(device.getAddress());
					pref.setOnPreferenceClickListener(this);
					pairedDevicesCategory.addPreference(pref);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		// Request code 1 matches the pairing launch in onPreferenceClick. The Bluetooth settings
		// screen uses 0 and its result is ignored.
		case 1: // device pairing request
			if (resultCode == Activity.RESULT_OK) {
				if (null != data) {
					final Bundle extras = data.getExtras();

					if (null != extras) {
						// Passes the pairing screen's address and name on unchanged as this
						// activity's result.
						final Intent intent = new Intent();
						intent.putExtra("result_bt_address",
								extras.getString("result_bt_address"));
						intent.putExtra("result_bt_name",
								extras.getString("result_bt_name"));
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Requested before super.onCreate so the custom title can still be applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		DeviceUtils.setupTitleBar(this);
		getPreferenceManager().setSharedPreferencesName(
				"com.midavo.mobile.bams.preferences");

		// Load the preferences from an XML resource
		if (Boolean.valueOf(getIntent().getBooleanExtra(
				"extra_is_card_reader", true))) {
			// When the extra is absent, the card-reader XML is used.
			addPreferencesFromResource(R.xml.peripheral_settings_card_reader);
		} else {
			addPreferencesFromResource(R.xml.peripheral_settings_printer);
		}

		final PreferenceScreen preferenceScreen = getPreferenceScreen();

		pairedDevicesCategory = (PreferenceCategory) preferenceScreen
				.findPreference("settings_paired_devices");
		otherDevicesCategory = (PreferenceCategory) preferenceScreen
				.findPreference("settings_other_devices");

		preferenceScreen.findPreference(
				"settings_launch_settings")
				.setOnPreferenceClickListener(this);
		preferenceScreen.findPreference(
				"settings_new_unpaired_secure")
				.setOnPreferenceClickListener(this);
		// Looked up with a null check, so an XML file without this entry still loads.
		Preference pref = preferenceScreen
				.findPreference("settings_idtech_unimag");
		if (null != pref) {
			pref.setOnPreferenceClickListener(this);
		}
		pref = preferenceScreen
				.findPreference("settings_midavo_reader");
		if (null != pref) {
			pref.setOnPreferenceClickListener(this);
		}

		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter != null) {
			populatePairedDevices();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister broadcast listeners
		unregisterReceiver(deviceFoundReceiver);
		// Pairs with onResume: the receiver is registered and discovery started there, and both
		// are undone here.
		if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String key = preference.getKey();

		String macAddress = null;
		String deviceName = null;
		Intent serverIntent = null;

		// Keyed entries are the fixed settings items; a null key marks a paired device added by
		// populatePairedDevices.
		if (null != key) {
			if (key.equals("settings_new_unpaired_secure")) {
				// find and pair a new device
				serverIntent = new Intent(getApplication(),
						DevicePairActivity.class);
				startActivityForResult(serverIntent, 1);
				return true;
			} else if (key.equals("settings_launch_settings")) {
				// launch device settings window
				final ComponentName componentToLaunch = new ComponentName(
						"com.android.settings",
						"com.android.settings.bluetooth.BluetoothSettings");
				final Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(componentToLaunch);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, 0);
				return true;
			} else if (key.equals("settings_idtech_unimag")
					|| key.equals("settings_midavo_reader")) {
				// iDTech Unimag or Midavo Reader selected
				macAddress = preference.getSummary().toString();
				deviceName = preference.getTitle().toString();
			} else {
				return false;
			}
		} else {
			// check for paired devices
			macAddress = (String) preference.getSummary();

			// A paired entry is accepted only if the adapter returns a device for its summary
			// address.
			final BluetoothDevice device = BluetoothAdapter
					.getDefaultAdapter().getRemoteDevice(macAddress);

			if (null != device) {
				deviceName = (String) preference.getTitle();
			} else {
				return false;
			}
		}


		// Returns the chosen address and name to the caller and closes this screen.
		final Intent intent = new Intent();
		intent.putExtra("result_bt_address", macAddress);
		intent.putExtra("result_bt_name", deviceName);
		setResult(Activity.RESULT_OK, intent);
		finish();

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register the BroadcastReceiver for ACTION_FOUND
		final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registered on every resume, because onPause unregisters it each time.
		registerReceiver(deviceFoundReceiver, filter);
		if (bluetoothAdapter != null) bluetoothAdapter.startDiscovery();
		populatePairedDevices();
	}

}
