/*
 * View click listener that interrupts the settings activity's printer test thread. It does nothing
 * when no thread exists or the thread has already ended.
 */
package com.midavo.mobile.bams;

import android.view.View;

/**
 * Cancels the printer configuration test.
 */
final class SettingsCancelPrintListener implements View.OnClickListener {

	final SettingsActivity activity;

	SettingsCancelPrintListener(
			final SettingsActivity settingsActivity) {
		activity = settingsActivity;
	}

	public final void onClick(final View v) {
		if (activity.printerTestThread != null
				&& activity.printerTestThread.isAlive()) {
			activity.printerTestThread.interrupt();
		}
	}
}
