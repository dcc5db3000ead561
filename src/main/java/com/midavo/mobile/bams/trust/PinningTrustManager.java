package com.midavo.mobile.bams.trust;

import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.CertificateValidator;
import com.midavo.mobile.bams.device2.DomainMatcher;
import com.midavo.mobile.bams.device2.CertificateSources;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks server certificates against the pinned intermediate certificate,
 * the app key store and the expected host
 */
final class PinningTrustManager implements X509TrustManager {
    
    // We keep a temporary reference to the outer host Trust Store Manager that we are referencing
    final TrustStoreManager owner;
    private String expectedHost;
    /**
     * Created on the first forHost call and reused after that; each later call rebinds its host.
     */
    private volatile PinningTrustManager cachedInstance;
    
    PinningTrustManager(TrustStoreManager tsm) {
        
        this.owner = tsm;
    }
    
    private String getThumbprint(X509Certificate cert) {

        String thumbPrint = null;
        long startTime = System.currentTimeMillis();

        try {

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(cert.getEncoded());

            byte[] digest = sha1.digest();
            // Signum 1 reads the digest as unsigned; otherwise a first byte of 0x80 or more would
            // give a negative value and a minus sign.
            BigInteger bigInt = new BigInteger(1, digest);
            // Width is two hex digits per digest byte, 40 for SHA-1, so leading zeros survive: a
            // digest starting 0x0A prints as "0A...", not "A...".
            thumbPrint = String.format("%0" + (digest.length << 1) + "X", bigInt);

        } catch (Throwable t) {

            // Any failure gives null instead of an exception, so a trust check never stops here.
            thumbPrint = null;

            // CertificateEncodingException, NoSuchAlgorithmException, ArithmeticException, IllegalFormatException, NullPointerException
            // we just catch all runtime errors here!

        } finally {
            AppLogger.debug("MidavoPay", "--getThumbprint-- thumb print code took " + (System.currentTimeMillis() - startTime) + " mSec to calculate");
        }

        return thumbPrint;
    }

    /**
     * This method basically "binds" the PinningTrustManager to the hostname
     * @param hostname - name of the host
     * @return PinningTrustManager
     */
    public X509TrustManager forHost(String hostname) {

        if (cachedInstance == null) {

            cachedInstance = new PinningTrustManager(owner);
        }

        // Read by checkServerTrusted for the host match; a later forHost call on this object
        // replaces it.
        cachedInstance.expectedHost = hostname;

        return cachedInstance;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {

        // Client trust failures are only logged
        try {

            // Failures are swallowed, so this method never rejects a client chain.
            TrustStoreManager.defaultTrustManager.checkClientTrusted(chain, authType);

        } catch (Exception e) {

            AppLogger.debug("MidavoPay", "--checkClientTrusted-- CLIENT TRUST FAIL");
        }
    }


    /**
     * Check server trust
     */
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        long startTime = System.currentTimeMillis();
        // kept so the user can accept this chain into the key store if it is refused
        TrustStoreManager.serverCertificates = chain;

        // Calculate thumbprint of server certificate if not already known for trust purposes
        try {

            // Check if we've already trusted this thumbprint to prevent useless keystore system
            // call to check if a certificate with the same thumbprint is in the key store; this
            // will effectively decrease the time to check trust on all intermediary certificates sent
            // from the server after the first certificate in the chain is trusted (which is unfortunate)!
            if (TrustStoreManager.trustedThumbprints.get(getThumbprint(chain[0])) != null) {

                AppLogger.debug("MidavoPay", "--checkServerTrusted-- returning trusted from cached thumb print");
                return;
            }

            // First try to validate the chain against the pinned intermediate certificate
            try {

                // Check for intermediate certs
                if (chain.length < 2) {

                    // Thrown only to reach the key store fallback below, like every failure in
                    // this block.
                    throw new CertificateException("No intermediate certificate in the chain!");
                }
                X509Certificate serverCert = chain[0];
                X509Certificate serverIntermediateCert = chain[1];

                // Verify the authority key identifier on serverIntermediateCert matches the authority key identifier of the pinned
                // intermediate cert
                X509Certificate publicAppIntermediateCert = CertificateSources.loadIntermediateCertificate();
                if (!CertificateValidator.sameCertificateBytes(serverIntermediateCert.getExtensionValue("2.5.29.35"), publicAppIntermediateCert.getExtensionValue("2.5.29.35"))) {

                    throw new CertificateException("Authority key identifiers of intermediate certificates do not match!");
                }

                // Verify the subject key identifier on serverIntermediateCert matches the subject key identifier of
                // the pinned intermediate cert
                if (!CertificateValidator.sameCertificateBytes(serverIntermediateCert.getExtensionValue("2.5.29.14"), publicAppIntermediateCert.getExtensionValue("2.5.29.14"))) {

                    throw new CertificateException("Subject key identifiers of intermediate certificates do not match!");
                }

                // Verify the authority key identifier on the active leaf cert matches subject key identifier of the
                // pinned intermediate cert
                if (!CertificateValidator.sameCertificateBytes(serverCert.getExtensionValue("2.5.29.35"), publicAppIntermediateCert.getExtensionValue("2.5.29.14"))) {

                    throw new CertificateException("Trust chain is not valid!");
                }

                // Verify the server certificate is currently valid and signed by the pinned intermediate cert
                try {

                    // Validity first, then signature; expiry and a bad signature both become the
                    // same CertificateException.
                    serverCert.checkValidity();
                    serverCert.verify(publicAppIntermediateCert.getPublicKey());

                } catch (GeneralSecurityException gse) {

                    throw new CertificateException("Server certificate is not signed by the intermediate certificate!", gse);
                }

                AppLogger.debug(null, "Validated certificates");

            } catch (CertificateException eae) { // may not contain a valid authority key for verification, try the keystore!

                // Need to check the app key store!
                AppLogger.debug("MidavoPay", "--checkServerTrusted-- APP KEYSTORE CHECK FOR THE PROVIDED CERTIFICATE");
                // Only the leaf is passed, so it must be trusted by the app key store on its own;
                // a failure here propagates to the caller.
                TrustStoreManager.appTrustManager.checkServerTrusted(new X509Certificate[]{chain[0]}, authType);
                AppLogger.debug("MidavoPay", "--checkServerTrusted-- SERVER AUTHENTICATION PASSED VIA APPLICATION KEYSTORE CHECK");
            }

            // The above code we've either received a CertificateException or checked the key store and now we can now check the domain certificate
            if (!DomainMatcher.matchesHost(chain[0], expectedHost)) {

                // Last hope for trust: check to see if we have the certificate in the key store!
                boolean throwException = true;
                try {

                    // A host mismatch is forgiven only when the leaf is stored under an alias
                    // equal to its subject DN, ignoring case, which is how addTrustedCertificates
                    // names entries.
                    String dn =  chain[0].getSubjectDN().toString();
                    if ((TrustStoreManager.keyStore != null) && (dn != null)) {

                        String certAlias = TrustStoreManager.keyStore.getCertificateAlias(chain[0]);
                        if ((certAlias != null) && (dn.equalsIgnoreCase(certAlias))) {

                            // The certificate is in the KeyStore
                            throwException = false;
                            TrustStoreManager.trustedThumbprints.put(getThumbprint(chain[0]), "");
                        }
                    }

                } catch (KeyStoreException e) {

                    throw new CertificateException("Certificate cannot be verified; KeyStore Exception: " + e);
                }

                if (throwException) {
                    throw new CertificateException("Certificate domain name does not match " + expectedHost);
                }

            } else if (chain.length > 1) {

                // Caches the second certificate, not the leaf, and only after a host match.
                TrustStoreManager.trustedThumbprints.put(getThumbprint(chain[1]), "");
            }

        } finally {

            // Runs on success and on rejection alike.
            AppLogger.debug("MidavoPay", "--checkServerTrusted-- completed check in " + (System.currentTimeMillis() - startTime) + " mSec");
        }
    }

    /**
     * Return a list of accepted issuers
     * @return default Trust Manager list of accepted issuers
     */
    @Override
    public final X509Certificate[] getAcceptedIssuers() {

        // Issuers come from the platform default CA set, not from the pinned certificate or the
        // app key store.
        return TrustStoreManager.defaultTrustManager.getAcceptedIssuers();
    }
}
