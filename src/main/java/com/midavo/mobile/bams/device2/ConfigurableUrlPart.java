/*
 * Base for the development host parts: toString picks one entry of the subclass's string array,
 * using the index stored under the url_config_environment preference, with a resource string as
 * default.
 */
package com.midavo.mobile.bams.device2;

import android.content.res.Resources;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;

abstract class ConfigurableUrlPart {

    final DevelopmentEndpoints environment;

    ConfigurableUrlPart(DevelopmentEndpoints environment) {
        this.environment = environment;
    }

    protected abstract String[] loadValues();

    @Override
    public String toString() {
        Resources resources = MidavoPay.getInstance().getResources();

        String[] values = this.loadValues();
        String selection = CertificateSources.preferences.getString(
                "url_config_environment",
                resources.getString(R.string.url_config_default_value));

        int index = 0;
        try {
            // A non-numeric selection falls back to index 0; an index past the array's end throws
            // ArrayIndexOutOfBoundsException, and a null array yields an empty string.
            index = Integer.parseInt(selection);
        } catch (NumberFormatException e) {}

        return values != null ? values[index] : "";
    }
}
