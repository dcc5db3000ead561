/*
 * Three endpoint URLs that CertificateSources reads from whichever implementation its constructor
 * chose.
 */
package com.midavo.mobile.bams.device2;

import java.net.URL;

interface UrlProvider {
    public URL getLiveUrl();
    public URL getSignupUrl();
    public URL getWebServiceUrl();
}
