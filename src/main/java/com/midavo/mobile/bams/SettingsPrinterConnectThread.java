package com.midavo.mobile.bams;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.printer.ReportParser;
import com.midavo.mobile.bams.device.printer.ReportTemplate;
import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device2.DeviceUtils;

import java.io.IOException;

/**
 * Connects to the device's printer (if possible) and prints a test report.
 */
final class SettingsPrinterConnectThread extends Thread {
	final SettingsActivity activity;

	SettingsPrinterConnectThread(final SettingsActivity settingsActivity) {
		activity = settingsActivity;
	}

	public final void run() {
		// The printer is restored before it is looked up, so the lookup sees the current
		// printer.
		DeviceUtils.restorePrinter();
		final ReceiptCallback deviceListener = DeviceManager.getInstance()
				.getPrinter();
		// Asks the user to turn on Bluetooth, but does not wait for an answer before going on.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			final Intent enableBluetoothIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivity(enableBluetoothIntent);
		}
		if (deviceListener != null) {
			if (deviceListener.getState() == DeviceState.NoDeviceSelected) {
				activity.getString(R.string.printer_conf_communcation_error);
				activity.updateStatusOnUiThread();
				deviceListener.close();
			} else {
				// The listener is enabled before its state is checked and before printing.
				deviceListener.enable();
				if (deviceListener.getState() == DeviceState.Ready) {
					try {
						// Prints the test report only when the device is Ready, and closes the
						// listener after printing.
						deviceListener.onLines(ReportParser
								.parseReportLines(ReportTemplate.REPORT_TEMPLATE));
						deviceListener.close();
					} catch (final Exception e) {
					}
				} else {
					activity.getString(R.string.printer_conf_communcation_error);
					activity.updateStatusOnUiThread();
					deviceListener.close();
				}
			}
		} else {
			activity.getString(R.string.printer_conf_communcation_error);
			activity.updateStatusOnUiThread();
		}
		// Always runs at the end, on every path, so the activity can reset its test state.
		SettingsActivity.dismissPrinterTestDialog(activity);
	}
}
