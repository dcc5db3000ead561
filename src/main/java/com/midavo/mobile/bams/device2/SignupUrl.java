/*
 * Supplies the signup host array; DevelopmentEndpoints appends /security/signup/signup.aspx, the
 * page name that signupPage later replaces in the path.
 */
package com.midavo.mobile.bams.device2;

import android.content.res.Resources;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;

final class SignupUrl extends ConfigurableUrlPart {

    SignupUrl(DevelopmentEndpoints environment) {
        super(environment);
    }

    @Override
    protected final String[] loadValues() {
        Resources resources = MidavoPay.getInstance().getResources();
        return resources.getStringArray(R.array.url_config_signup_values);
    }
}
