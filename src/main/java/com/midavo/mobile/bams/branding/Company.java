package com.midavo.mobile.bams.branding;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;

/**
 * The company named in error messages: the application's brand name.
 */
public final class Company {

    private static final Company instance = new Company();

    private Company() {
    }

    public static Company getInstance() {
        return instance;
    }

    /**
     * Read from the application's resources on every call, so it follows the current resource
     * configuration.
     */
    public String getCompanyName() {
        return MidavoPay.getInstance().getString(R.string.app_name);
    }
}
