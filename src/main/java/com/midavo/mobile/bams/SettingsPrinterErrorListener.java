/*
 * OK button listener for the printer error alert; its click does nothing, so the alert simply
 * closes as dialog buttons do by default.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;

final class SettingsPrinterErrorListener implements DialogInterface.OnClickListener {
	final SettingsPrinterErrorTask parentTask;

	SettingsPrinterErrorListener(
			final SettingsPrinterErrorTask errorTask) {
		parentTask = errorTask;
	}

	public final void onClick(final DialogInterface dialog,
			final int which) {
	}
}
