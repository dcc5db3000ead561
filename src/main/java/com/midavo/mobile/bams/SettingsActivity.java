/*
 * Preference screen for the inactivity and card reader timeouts, the Bluetooth card reader and
 * printer choices, and a printer test. Clicking a device entry starts PeripheralChooseActivity
 * with request code 1 for the reader or 2 for the printer. onActivityResult then shows the
 * returned name as the entry's title and the address as its summary, and commits both to shared
 * preferences. Each commit triggers onSharedPreferenceChanged, which reruns refreshSummaries so
 * the timeout labels and the enabled state of the printer test follow the stored values. The
 * printer test shows a dialog and starts SettingsPrinterConnectThread; the static
 * dismissPrinterTestDialog and updateStatusOnUiThread let other classes close that dialog or post
 * a status task to the UI thread.
 */
package com.midavo.mobile.bams;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Button;

import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.reader.CardReader;
import com.midavo.mobile.bams.device2.DeviceUtils;

/**
 * Configure the settings for this application. These include the central
 * timeout (which is set in a ListPreference), the card reader settings, and the
 * printer settings. The latter two are custom UI elements which connect to a
 * separate activity which does device discovery.
 */
public class SettingsActivity
	extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Thread for the current printer test; replaced on each click of the test entry and null
	 * before the first.
	 */
	protected SettingsPrinterConnectThread printerTestThread = null;
	/**
	 * Dialog for the current printer test, with the same lifetime as printerTestThread; protected
	 * so helper classes in the package can reach it.
	 */
	protected Dialog printerTestDialog = null;
	private ListPreference inactivityTimeoutPref, cardReaderTimeoutPref;
	
	/**
	 * Dismiss the printer test dialog if it is showing.
	 */
	static void dismissPrinterTestDialog(SettingsActivity activity) {
		// Checks both null and isShowing, so it can be called before any test has run or after the
		// dialog has already gone.
		if (activity.printerTestDialog != null && activity.printerTestDialog.isShowing()) {
			activity.printerTestDialog.dismiss();
		}
	}

	/**
	 * Update the summaries of the preferences.
	 */
	private void refreshSummaries() {
		// getEntry gives the label of the selected value rather than the stored value itself.
		inactivityTimeoutPref.setSummary(inactivityTimeoutPref.getEntry());
		cardReaderTimeoutPref.setSummary(cardReaderTimeoutPref.getEntry());
	
		Preference printerConf = getPreferenceScreen().findPreference("settings_printer_name");
		if(printerConf != null) {
			Preference printerTest = getPreferenceScreen().findPreference("settings_printer_test");
			// The printer entry's summary holds the stored printer address, and the test is
			// enabled only when it passes Android's address check of six colon-separated pairs of
			// uppercase hex digits.
			if(BluetoothAdapter.checkBluetoothAddress((String)printerConf.getSummary())) {
				printerTest.setEnabled(true);
			}
			else {
				printerTest.setEnabled(false);
			}
		}
		
		/*
		 * If the current handset does not have Bluetooth capabilities, disable
		 * the card reader and printer settings.
		 */
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			CheckBoxPreference cardReaderEnabled = (CheckBoxPreference) getPreferenceScreen().findPreference("settings_card_reader_enabled");
			cardReaderEnabled.setChecked(false);
			cardReaderEnabled.setEnabled(false);

			CheckBoxPreference printerEnabled = (CheckBoxPreference) getPreferenceScreen().findPreference("settings_printer_enabled");
			printerEnabled.setChecked(false);
			printerEnabled.setEnabled(false);
		}
	}
	
	/**
	 * Post a printer status update to the UI thread.
	 */
	final void updateStatusOnUiThread() {
		// Can be called from any thread, because the task itself runs on the UI thread.
		runOnUiThread(new SettingsPrinterErrorTask(this));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		Preference deviceConf = null;
		String prefMainName = null, prefMainAddr = null;
		
		if (resCode == Activity.RESULT_OK) {
			switch (reqCode) {
			// Request codes match onPreferenceClick, 1 for the card reader chooser and 2 for the
			// printer chooser; any other code leaves deviceConf null and nothing is saved.
			case 1:
				deviceConf = getPreferenceScreen().findPreference("settings_card_reader_name");
				prefMainName = "settings_card_reader_name";
				prefMainAddr = "settings_card_reader_address";
				break;
			case 2:
				deviceConf = getPreferenceScreen().findPreference("settings_printer_name");
				prefMainName = "settings_printer_name";
				prefMainAddr = "settings_printer_address";
				break;
			}

			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null && deviceConf != null) {
					// The title holds the device name and the summary its address, the same layout
					// that onCreate restores from the stored values.
					deviceConf.setTitle(extras.getString("result_bt_name"));
					deviceConf.setSummary(extras.getString("result_bt_address"));
					SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
					// The values are read back from the preference that was just set.
					editor.putString(prefMainName, (String) deviceConf.getTitle());
					editor.putString(prefMainAddr, (String) deviceConf.getSummary());
					// commit writes synchronously and notifies onSharedPreferenceChanged, which
					// reruns refreshSummaries and so enables or disables the printer test for the
					// new address.
					editor.commit();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		/* See if there are device instances which are not yet released */
		CardReader cardReaderInstance = DeviceUtils.restoreCardReader();
		ReceiptCallback printerInstance = DeviceUtils.restorePrinter();

		if(cardReaderInstance != null || printerInstance != null) {
			if(DeviceUtils.isPeripheralConnected()) {
				// The system request to enable Bluetooth starts only when a peripheral counts as
				// connected and Bluetooth is off; it is fired without waiting for a result.
				if(BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
					/*
					 * Ask the user to turn the Bluetooth interface back on.
					 */
					Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivity(i);
				}
			}
		}

		// The timer restart and finish run on every back press, whether or not the Bluetooth
		// request was shown.
		AbstractTransactionActivity.restartCurrentInactivityTimer();
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		/* Configure the window titlebar */
		DeviceUtils.setupTitleBar(this);
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen prefScreen = getPreferenceScreen();

		// Registered on the same shared preferences that onActivityResult commits to, so those
		// commits reach onSharedPreferenceChanged.
		prefScreen.getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);

		// Both preferences must be found here, because refreshSummaries dereferences them without
		// a null check.
		inactivityTimeoutPref = (ListPreference)prefScreen.findPreference("settings_inactvity_timeout");
		cardReaderTimeoutPref = (ListPreference)prefScreen.findPreference("settings_card_reader_timeout");
		
		// The card reader entry uses the same key under which the reader's name is stored.
		Preference crPref = prefScreen.findPreference("settings_card_reader_name");
		crPref.setOnPreferenceClickListener(this);

		Preference printerPref = prefScreen.findPreference("settings_printer_name");
		printerPref.setOnPreferenceClickListener(this);

		printerPref = prefScreen.findPreference("settings_printer_test");
		printerPref.setOnPreferenceClickListener(this);
		
		/* Set up the stored values */
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(MidavoPay.getInstance()
				.getApplicationContext());

		// A stored value overrides the entry's title or summary only when it is present; otherwise
		// the text from the settings XML stays.
		String cardreaderAddr = settings.getString("settings_card_reader_address", null);
		String cardreaderName = settings.getString("settings_card_reader_name", null);
		
		/* Set the card reader current settings */
		Preference cardreaderConf = prefScreen.findPreference("settings_card_reader_name");
		if(cardreaderConf != null) {
			if(cardreaderName != null) { cardreaderConf.setTitle(cardreaderName); }
			if(cardreaderAddr != null) { cardreaderConf.setSummary(cardreaderAddr); }
		}
		
		String printerAddr = settings.getString("settings_printer_address", null);
		String printerName = settings.getString("settings_printer_name", null);
		
		/* Set the printer current settings */
		Preference printerConf = prefScreen.findPreference("settings_printer_name");
		if(printerConf != null) {
			if(printerName != null) { printerConf.setTitle(printerName); }
			if(printerAddr != null) { printerConf.setSummary(printerAddr); }
		}
		// Runs last, after the timeout fields are assigned and the stored printer address is in
		// the summary.
		refreshSummaries();
	}
	
	/**
	 * Restore the peripheral instances on pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		DeviceUtils.restoreCardReader();
		DeviceUtils.restorePrinter();
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Any click on an entry restarts the inactivity timer.
		AbstractTransactionActivity.restartCurrentInactivityTimer();
		
		if(preference.getKey().equals("settings_card_reader_name")) {
			Intent i = new Intent(getApplication(), PeripheralChooseActivity.class);
			// The boolean extra tells the card reader request apart from the printer one.
			i.putExtra("extra_is_card_reader", true);
			startActivityForResult(i, 1);
			
			// True marks the click as handled.
			return true;
		}
		if(preference.getKey().equals("settings_printer_name")) {
			Intent i = new Intent(getApplication(), PeripheralChooseActivity.class);
			i.putExtra("extra_is_card_reader", false);
			startActivityForResult(i, 2);
			
			return true;
		}
		else if(preference.getKey().equals("settings_printer_test")) {
			// A new dialog and a new thread are built on each click; the fields simply replace the
			// previous ones.
			printerTestDialog = new Dialog(this);
			printerTestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			printerTestDialog.setContentView(R.layout.printing_dialog);
			printerTestDialog.setCancelable(false);

			/* Suppress hard key events during printing */
			printerTestDialog.setOnKeyListener(AbstractActivity.keyListener);

			/* Show the dialog */
			printerTestDialog.show();

			/* Prepare the cancel button */
			Button cancelButton = (Button) printerTestDialog.findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new SettingsCancelPrintListener(this));

			/* Invoke the printing process */
			printerTestThread = new SettingsPrinterConnectThread(this);
			// The thread starts after show, so the dialog is already up when the thread runs.
			printerTestThread.start();
			
			return false;
		}

		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		/* Remove devices if mismatched */
		DeviceUtils.removeMismatchedPeripherals();
	}
	
	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any key change refreshes all summaries; the key itself is not inspected.
		refreshSummaries();
	}

}
