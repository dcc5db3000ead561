/*
 * Dialog click listener for a market prompt. The positive button opens this app's market page and
 * finishes login. The negative button rebuilds the login views. Any other button does nothing.
 */
package com.midavo.mobile.bams;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LoginMarketListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	LoginMarketListener(
			final LoginActivity loginActivity) {
		activity = loginActivity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
		case DialogInterface.BUTTON1:
			// The ComponentName only supplies the package name of the base context, which is
			// appended to the market url string resource.
			final ComponentName cn = new ComponentName(
					activity
							.getBaseContext(), AbstractActivity.class);
			final String packageName = cn.getPackageName();
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(activity.getString(R.string.url_android_market)
					+ packageName));
			activity.startActivity(i);
			activity.finish();
			break;
		case DialogInterface.BUTTON2:
			activity.initViews();
			break;
		}
	}
}
