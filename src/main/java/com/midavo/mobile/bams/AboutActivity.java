/*
 * Builds the About screen as a two-line list of title and caption rows: app name, version,
 * customer service number, device IMEI, development-only tool rows and the bundled release notes.
 * Taps on some rows dial the service number or open the peripheral test or server URL screens.
 * Each row is a map read by the adapter through the keys title and caption, and the click handler
 * inspects those same keys again, so the two must stay in step.
 */
package com.midavo.mobile.bams;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.device2.BuildFlavor;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.CertificateSources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Displays the <b>About</b> screen
 * 
 */
public class AboutActivity extends ListActivity {
	/**
	 * Rows in display order; the position passed to onListItemClick indexes straight into this
	 * list, so rows must not be reordered after the adapter is set.
	 */
	List items = null;

	/**
	 * Copies the raw release notes resource one byte at a time into memory and decodes it with the
	 * platform default charset; if reading fails the error is printed and whatever was read so far
	 * is returned, possibly an empty string.
	 */
	private String readReleaseNotes() {
		InputStream noteInput = getResources().openRawResource(
				R.raw.releasenotes);
		ByteArrayOutputStream noteOutput = new ByteArrayOutputStream();
		try {
			int r = noteInput.read();
			while (r != -1) {
				noteOutput.write(r);
				r = noteInput.read();
			}
			noteInput.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return noteOutput.toString();
	}

	/**
	 * The keys title and caption must match the from-array given to SimpleAdapter and the lookups
	 * in onListItemClick.
	 */
	private static Map createRow(String title, String caption) {
		Map item = new HashMap();
		item.put("title", title);
		item.put("caption", caption);
		return item;
	}

	/**
	 * When the user hits the hardware <em>Back</em> button, restart the inactivity timer of the current
	 * transaction activity before closing.
	 */
	@Override
	public void onBackPressed() {
		// Because this screen is a ListActivity rather than an AbstractActivity, opening it leaves
		// AbstractActivity's current activity pointing at the screen that opened it.
		LiveCreditSaleActivity.restartCurrentInactivityTimer();
		finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The custom title feature must be requested before setContentView or Android throws; the
		// title bar is set up only after the layout is inflated.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		DeviceUtils.setupTitleBar(this);

		String appname = getString(R.string.app_name);

		items = new LinkedList();

		items.add(createRow(getString(R.string.title_label), appname));

		if ("BAMS".equals("Midavo"))
			items.add(createRow(getString(R.string.package_name_label), MidavoPay.getInstance().getPackageName()));

		items.add(createRow(getString(R.string.version_label), DeviceUtils.getAppVersionName(this)));
		items.add(createRow(getString(R.string.about_call_customer_service), BrandingSettings.getInstance()
				.getServiceNumber()));
		items.add(createRow(getString(R.string.about_imei), DeviceUtils.getPhoneIMEI(this)));
		// The peripheral test and server URL rows exist only in development builds, and the click
		// handler finds them by their text, so in other builds those branches never match.
		if (CertificateSources.getBuildType() == BuildFlavor.DEVELOPMENT) {
			items.add(createRow(getString(R.string.about_peripheral_test_title),
					getString(R.string.about_peripheral_test_summary)));
			items.add(createRow(getString(R.string.about_configure_server_urls_title),
					getString(R.string.about_configure_server_urls_summary)));
		}
		items.add(createRow(getString(R.string.about_release_notes), readReleaseNotes()));
		SimpleAdapter aboutReader = new SimpleAdapter(this, items, R.layout.list_complex, new String[] { "title",
				"caption" }, new int[] { R.id.list_complex_title, R.id.list_complex_caption });

		setListAdapter(aboutReader);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String serviceNumber = BrandingSettings.getInstance().getServiceNumber();

		// Rows are matched by text, not by position: a row whose caption equals the service number
		// opens the dialer with it pre-filled rather than calling, and a null service number skips
		// this branch.
		if (serviceNumber != null && ((Map) items.get(position)).get("caption").equals(serviceNumber)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);

			intent.setData(Uri.parse("tel:" + serviceNumber));
			startActivity(intent);
		} else if (getString(R.string.about_peripheral_test_summary).equals(
				((Map) items.get(position)).get("caption"))) {
			startActivity(new Intent(getApplication(), PeripheralTestActivity.class));
		} else if (((Map) items.get(position)).get("title")
				.equals(getString(R.string.about_configure_server_urls_title))) {
			startActivity(new Intent(getApplication(), ConfigureURLsActivity.class));
		}
	}
}
