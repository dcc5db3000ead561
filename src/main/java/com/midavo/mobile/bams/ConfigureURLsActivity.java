/*
 * Shows the URL settings screen loaded from an XML resource and keeps the environment list's
 * summary equal to its selected entry's label. The summary is set once in onCreate and refreshed
 * whenever any shared preference changes.
 */
package com.midavo.mobile.bams;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.midavo.mobile.bams.device2.DeviceUtils;

/**
 * This activity is to configure URLs for BAMS service.
 */
public class ConfigureURLsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private ListPreference environmentPreference = null;

	/**
	 * Updates the summary of the preference(s).
	 */
	private void updateSummary() {
		// getEntry gives the display label that matches the stored value, not the value itself.
		environmentPreference.setSummary(environmentPreference.getEntry());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Custom title must be requested before the content view is created, so this comes ahead
		// of super.onCreate.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		DeviceUtils.setupTitleBar(this);

		this.addPreferencesFromResource(R.xml.configure_urls_settings);

		PreferenceScreen screen = getPreferenceScreen();
		// Any key change triggers updateSummary, not only the environment key.
		screen.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		environmentPreference = (ListPreference) screen
				.findPreference("url_config_environment");

		// Shows the already stored choice before the user changes anything.
		updateSummary();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = false;

		// Always reports the click as not handled.
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key is ignored; the summary is recomputed on every change.
		updateSummary();
	}
}
