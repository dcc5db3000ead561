package com.midavo.mobile.bams.device2;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Checks a host name against a certificate's subject CN and its DNS subject alternative names. A
 * leading "*." matches exactly one label, so "*.example.com" covers "a.example.com" but neither
 * "example.com" nor "a.b.example.com".
 */
public final class DomainMatcher {

    private DomainMatcher() {
    }

    public static boolean matchesHost(X509Certificate cert, String host) {
        // A null certificate or host never matches. A certificate with no names never matches
        // either.
        if (cert == null || host == null) {
            return false;
        }
        for (String name : names(cert)) {
            if (matches(name, host)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> names(X509Certificate cert) {
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> alternatives = cert.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> entry : alternatives) {
                    // type 2 is dNSName
                    if (Integer.valueOf(2).equals(entry.get(0))) {
                        names.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            AppLogger.debug("MidavoPay", "Unable to read subject alternative names", e);
        }
        // The CN is checked after the DNS names. Any single match accepts the host, so the order
        // does not change the result.
        X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        for (RDN rdn : subject.getRDNs(BCStyle.CN)) {
            names.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        return names;
    }

    private static boolean matches(String pattern, String host) {
        // Locale.US keeps lower-casing the same in every default locale.
        pattern = pattern.toLowerCase(Locale.US);
        host = host.toLowerCase(Locale.US);
        if (pattern.startsWith("*.")) {
            String suffix = pattern.substring(1);
            // Example with "*.example.com": the suffix ".example.com" has 12 characters.
            // "a.example.com" (13) has its first dot at 1 = 13 - 12 and matches. "a.b.example.com"
            // (15) needs its first dot at 3 and fails. ".example.com" fails the length check.
            return host.endsWith(suffix) && host.length() > suffix.length()
                    && host.indexOf('.') == host.length() - suffix.length();
        }
        // Only a leading "*." is a wildcard. A '*' anywhere else is compared literally.
        return pattern.equals(host);
    }
}
