package com.midavo.mobile.bams;

import android.app.AlertDialog;

/**
 * Displays the printer error on the UI method loop in a new runnable task.
 */
final class SettingsPrinterErrorTask implements Runnable {
	final SettingsActivity activity;

	SettingsPrinterErrorTask(
			final SettingsActivity settingsActivity) {
		activity = settingsActivity;
	}

	/**
	 * Must run on the UI thread because it builds and shows a dialog.
	 */
	public final void run() {
		new AlertDialog.Builder(activity)
				.setMessage(
						activity
								.getString(R.string.printer_conf_communcation_error))
				.setPositiveButton(activity.getString(R.string.OK),
						new SettingsPrinterErrorListener(SettingsPrinterErrorTask.this))
				.show();
	}
}
