package com.midavo.mobile.bams.device2;

import java.net.URL;

/**
 * Builds URLs from the host entry chosen in settings; every call reads the preference again.
 */
final class DevelopmentEndpoints implements UrlProvider {

    @Override
    public final URL getLiveUrl() {
        return CertificateSources.parseUrl("https://" + new LiveSiteUrl(this).toString() + "/?brandname=DEMOBRAND");
    }

    @Override
    public final URL getSignupUrl() {
        return CertificateSources.parseUrl("https://" + new SignupUrl(this).toString() + "/security/signup/signup.aspx?brandName=DEMOBRAND");
    }

    @Override
    public final URL getWebServiceUrl() {
        return CertificateSources.parseUrl("https://" + new WebServiceUrl(this).toString());
    }
}
