/*
 * Delegates client and server certificate checks to the platform's default X509 trust manager,
 * which is looked up anew on every call. A default-algorithm TrustManagerFactory is initialised
 * with the system store, and its first X509TrustManager is used.
 */
package com.midavo.mobile.bams.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks certificate chains against the platform's default trust store.
final class PlatformTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(final X509Certificate[] certificates, final String authType)
            throws CertificateException {
        defaultTrustManager().checkClientTrusted(certificates, authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] certificates, final String authType)
            throws CertificateException {
        defaultTrustManager().checkServerTrusted(certificates, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // Returns an empty issuer list instead of asking the default manager.
        return new X509Certificate[] {};
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            factory.init((KeyStore) null);
            for (final TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (final GeneralSecurityException e) {
            // Lookup errors, such as an unknown algorithm, are rethrown as CertificateException to
            // match the check methods' throws clause, so a failed lookup rejects the chain.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
