/*
 * Fixed production URLs: the live site and web service come from MidavoConstants, and signup is an
 * inline literal. Each call parses the string again through parseUrl, giving a new URL object
 * every time.
 */
package com.midavo.mobile.bams.device2;

import java.net.URL;

final class ProductionEndpoints implements UrlProvider {

    @Override
    public final URL getLiveUrl() {
        return CertificateSources.parseUrl(MidavoConstants.LIVE_URL);
    }

    @Override
    public final URL getSignupUrl() {
        return CertificateSources.parseUrl("https://m.paygateway.example/security/signup/signup.aspx?brandName=DEMOBRAND");
    }

    @Override
    public final URL getWebServiceUrl() {
        return CertificateSources.parseUrl(MidavoConstants.WEBSERVICES_URL);
    }
}
