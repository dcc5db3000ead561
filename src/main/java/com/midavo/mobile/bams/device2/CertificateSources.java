/*
 * Chooses one UrlProvider from the constant buildType: ProductionEndpoints for PRODUCTION,
 * otherwise DevelopmentEndpoints. From that provider it derives site URLs, loads bundled
 * certificates from raw resources and maps request hosts to ConnectionInfo values. The static
 * fields initialise in textual order: preferences first, which needs the MidavoPay instance, then
 * instance, whose constructor assigns the static endpoints that every other method reads. isLive
 * decides both the port used when rewriting URLs and which certificate resources are opened.
 */
package com.midavo.mobile.bams.device2;

import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.preference.PreferenceManager;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateSources {

    public static final BuildFlavor buildType = BuildFlavor.PRODUCTION;

    /**
     * Shared with ConfigurableUrlPart, which reads the selected development environment from it.
     */
    static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MidavoPay.getInstance());
    private static SslCertificate[] certificateCache;
    private static UrlProvider endpoints;

    /**
     * Its constructor runs during class initialisation and assigns endpoints; buildType is
     * declared above it, so it is already set when the constructor reads it.
     */
    private static CertificateSources instance = new CertificateSources();

    public static BuildFlavor getBuildType() {
        return buildType;
    }

    private CertificateSources() {
        if (buildType == BuildFlavor.PRODUCTION) {
            endpoints = new ProductionEndpoints();
        } else {
            endpoints = new DevelopmentEndpoints();
        }
    }

    /**
     * Returns null instead of throwing on MalformedURLException. A port of -1, which URL.getPort
     * returns when the source has no explicit port, keeps the protocol's default port.
     */
    private static URL buildUrl(String protocol, String host, int port, String path) {
        URL result = null;

        try {
            result = new URL(protocol, host, port, path);
        }
        catch (MalformedURLException error) {
            AppLogger.debug("MidavoPay", "Unable to create URL: " + result + " exception: " + error.getMessage());
        }
        return result;
    }

    public static URL signupPage(String pageName) {
        URL sourceUrl = getSignupUrl();
        // getPath excludes the query, so the brandName parameter is dropped; e.g.
        // /security/signup/signup.aspx with pageName "terms.aspx" becomes
        // /security/signup/terms.aspx.
        String signupPath = sourceUrl.getPath().replace("signup.aspx", pageName);

        if (isLive()) {
            return buildUrl(
                    sourceUrl.getProtocol(),
                    sourceUrl.getHost(),
                    sourceUrl.getPort(),
                    signupPath);
        } else {
            // Outside live mode the signup host is reached on port 9444 instead of the port in the
            // signup URL.
            return buildUrl(
                    sourceUrl.getProtocol(),
                    sourceUrl.getHost(),
                    9444,
                    signupPath);
        }
    }

    public static URL toLiveUrl(URL sourceUrl) {
        if (isLive()) {
            URL urlToConvert = CertificateSources.getLiveUrl();

            return buildUrl(
                    urlToConvert.getProtocol(),
                    urlToConvert.getHost(),
                    urlToConvert.getPort(),
                    sourceUrl.getFile());
        } else {
            URL urlToConvert = CertificateSources.getLiveUrl();

            // Outside live mode the port is forced to 9445, the counterpart of the 9444 used for
            // signup URLs.
            return buildUrl(
                    urlToConvert.getProtocol(),
                    urlToConvert.getHost(),
                    9445,
                    sourceUrl.getFile());
        }
    }

    /**
     * Same rewrite as toLiveUrl, but onto the signup host, with port 9444 outside live mode.
     */
    public static URL toSignupUrl(URL sourceUrl) {
        if (isLive()) {
            URL urlToConvert = CertificateSources.getSignupUrl();

            return buildUrl(
                    urlToConvert.getProtocol(),
                    urlToConvert.getHost(),
                    urlToConvert.getPort(),
                    sourceUrl.getFile());
        } else {
            URL urlToConvert = CertificateSources.getSignupUrl();

            return buildUrl(
                    urlToConvert.getProtocol(),
                    urlToConvert.getHost(),
                    9444,
                    sourceUrl.getFile());
        }
    }

    public final static boolean isLive() {
        // Short-circuit: isProtest, which resolves the live URL, is evaluated only when buildType
        // is not PRODUCTION.
        return buildType == BuildFlavor.PRODUCTION || CertificateSources.isProtest();
    }

    private static boolean isProtest() {
        return CertificateSources.getLiveUrl().getHost().equalsIgnoreCase(MidavoConstants.PROTEST_LIVE_URL);
    }

    /**
     * Used by both UrlProvider implementations; a malformed string yields null, and the getters
     * below then throw NullPointerException when they log it.
     */
    static URL parseUrl(String url) {
        URL result = null;

        try {
            result = new URL(url);
        }
        catch (MalformedURLException error) {
            AppLogger.debug("MidavoPay", "Unable to create URL: " + result + " exception: " + error.getMessage());
        }
        return result;
    }

    public final static URL getLiveUrl() {
        // Each call asks endpoints again, so development URLs pick up a changed environment
        // preference at once; the URL is logged in debug builds only.
        URL result = endpoints.getLiveUrl();
        AppLogger.debug("MidavoPay", "Live URL: " + result.toExternalForm());
        return result;
    }

    public final static URL getSignupUrl() {
        URL result = endpoints.getSignupUrl();
        AppLogger.debug("MidavoPay", "Signup URL: " + result.toExternalForm());
        return result;
    }

    public final static URL getWebServiceUrl() {
        URL result = endpoints.getWebServiceUrl();
        AppLogger.debug("MidavoPay", "WebService URL: " + result.toExternalForm());
        return result;
    }

    /**
     * Both branches load the production root certificate.
     */
    public final static X509Certificate loadRootCertificate() {
        // Stays null if the factory, the resource or parsing throws; any Throwable is caught and
        // logged.
        X509Certificate rootCertificate = null;

        try {
            CertificateFactory rootCert = CertificateFactory.getInstance("X.509");

            if (CertificateSources.isLive()) {
                rootCertificate = (X509Certificate) rootCert.generateCertificate(
                        MidavoPay.getInstance().getResources().openRawResource(R.raw.production_root));
            } else {
                rootCertificate = (X509Certificate) rootCert.generateCertificate(
                        MidavoPay.getInstance().getResources().openRawResource(R.raw.production_root));
            }

        } catch (Throwable e) {
            AppLogger.debug("MidavoPay", "Unable to get root certificate with exception: " + e.getMessage());
        }

        return rootCertificate;
    }

    /**
     * Live mode reads production_intermediate, otherwise dev_intermediate; like the root loader it
     * returns null on any failure.
     */
    public final static X509Certificate loadIntermediateCertificate() {
        X509Certificate intermediateCertificate = null;

        try {
            CertificateFactory intermediateCert = CertificateFactory.getInstance("X.509");

            if (CertificateSources.isLive()) {
                intermediateCertificate = (X509Certificate) intermediateCert.generateCertificate(
                        MidavoPay.getInstance().getResources().openRawResource(R.raw.production_intermediate));
            } else {
                intermediateCertificate = (X509Certificate) intermediateCert.generateCertificate(
                        MidavoPay.getInstance().getResources().openRawResource(R.raw.dev_intermediate));
            }

        } catch (Throwable e) {
            AppLogger.debug("MidavoPay", "Unable to get intermediate certificate with exception: " + e.getMessage());
        }

        return intermediateCertificate;
    }

    /**
     * Returns one or two certificates for the host; a second resource is read only for the
     * non-protest live site and web service. A null host throws NullPointerException at the
     * switch. Only PROAPRIVAPAYCOM results are cached, and only after parsing completes, so a
     * CertificateException leaves the cache empty and the next call retries.
     */
    public final static SslCertificate[] loadCertificates(ConnectionInfo host) {
        InputStream instream = null;
        InputStream secondInstream = null;

        switch (host) {
        case MAPRIVAPAYCOM:
            if (CertificateSources.isProtest()) {
                instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.m_midavo_pay);
            } else {
                instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.m_midavo_pay);
            }
            break;

        case PROAPRIVAPAYCOM:
            if (certificateCache != null) {
                return certificateCache;
            } else {
                if (CertificateSources.isProtest()) {
                    instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.protest_aprivapay);
                } else {
                    instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.pro_midavo_pay);
                    secondInstream = MidavoPay.getInstance().getResources().openRawResource(R.raw.pro_midavo_pay_2);
                }
            }
            break;

        case WSAPRIVAPAYCOM:
            if (CertificateSources.isProtest()) {
                instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.wstest_aprivapay);
            } else {
                instream = MidavoPay.getInstance().getResources().openRawResource(R.raw.ws_midavo_pay);
                secondInstream = MidavoPay.getInstance().getResources().openRawResource(R.raw.ws_midavo_pay_2);
            }
            break;

        default:
            break;
        }

        // Sized before parsing: e.g. WSAPRIVAPAYCOM outside protest gives length 2, while with no
        // stream opened the array has length 1 and its entry stays null.
        SslCertificate[] certificates = new SslCertificate[secondInstream != null ? 2 : 1];

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            if (instream != null) {
                X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(instream);
                certificates[0] = new SslCertificate(x509Certificate);
            }

            if (secondInstream != null) {
                X509Certificate secondX509Certificate = (X509Certificate) certificateFactory.generateCertificate(secondInstream);
                certificates[1] = new SslCertificate(secondX509Certificate);
            }

            if (host == ConnectionInfo.PROAPRIVAPAYCOM) {
                // only the live site's certificates are cached
                certificateCache = certificates;
            }
        } catch (CertificateException e) {
            // On a parse failure the partly filled array is still returned, with null in each slot
            // that was not parsed.
            AppLogger.debug("MidavoPay", "Unable to create certificates: " + e.getMessage());
        }

        return certificates;
    }

    /**
     * Checks the signup, then the live, then the web service host, case-insensitively, and returns
     * the first match, or null when none matches; each getter call re-resolves and logs its URL.
     */
    public final static ConnectionInfo identifyHost(URL url) {
        if (url.getHost().equalsIgnoreCase(CertificateSources.getSignupUrl().getHost())) {
            return ConnectionInfo.MAPRIVAPAYCOM;
        } else if  (url.getHost().equalsIgnoreCase(CertificateSources.getLiveUrl().getHost())) {
            return ConnectionInfo.PROAPRIVAPAYCOM;
        } else if  (url.getHost().equalsIgnoreCase(CertificateSources.getWebServiceUrl().getHost())) {
            return ConnectionInfo.WSAPRIVAPAYCOM;
        } else {
            return null;
        }
    }

    /**
     * String.matches must match the whole host; e.g. ".*\\.paygateway\\.example" matches
     * pro.paygateway.example. Reads endpoints directly, so nothing is logged.
     */
    public final static boolean matchesHost(String pattern) {
        if (endpoints.getLiveUrl().getHost().matches(pattern)) {
            return true;
        } else if  (endpoints.getSignupUrl().getHost().matches(pattern)) {
            return true;
        } else if  (endpoints.getWebServiceUrl().getHost().matches(pattern)) {
            return true;
        } else {
            return false;
        }
    }
}
