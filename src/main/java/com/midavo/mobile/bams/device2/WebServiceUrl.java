package com.midavo.mobile.bams.device2;

import android.content.res.Resources;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;

/**
 * Supplies the web-service host choices for the development environments.
 */
final class WebServiceUrl extends ConfigurableUrlPart {

    WebServiceUrl(DevelopmentEndpoints environment) {
        super(environment);
    }

    @Override
    protected final String[] loadValues() {
        Resources resources = MidavoPay.getInstance().getResources();
        return resources.getStringArray(R.array.url_config_webservice_values);
    }
}
