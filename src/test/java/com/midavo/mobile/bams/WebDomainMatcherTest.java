package com.midavo.mobile.bams;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midavo.mobile.bams.device2.DomainMatcher;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Host check of the pinned chain: the stand-in gateway's certificates from stubs/keys. */
@RunWith(RobolectricTestRunner.class)
public class WebDomainMatcherTest {

    private static X509Certificate load(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/keys/" + name));
    }

    @Test
    public void wildcardCoversExactlyOneLabel() throws Exception {
        X509Certificate intermediate = load("inter.pem"); // *.paygateway.example
        assertTrue(DomainMatcher.matchesHost(intermediate, "pro.paygateway.example"));
        // Host comparison ignores case.
        assertTrue(DomainMatcher.matchesHost(intermediate, "WS.PayGateway.example"));
        // The wildcard needs a label of its own, so the bare domain does not match.
        assertFalse(DomainMatcher.matchesHost(intermediate, "paygateway.example"));
        // The wildcard covers one label, never two.
        assertFalse(DomainMatcher.matchesHost(intermediate, "a.pro.paygateway.example"));
        // The suffix must start at a label boundary; a longer label ending in the same text does
        // not match.
        assertFalse(DomainMatcher.matchesHost(intermediate, "pro.evilpaygateway.example"));
    }

    @Test
    public void namesWithoutWildcardMustMatchWholly() throws Exception {
        X509Certificate server = load("server.pem"); // SANs pro., m., ws., protest.
        assertTrue(DomainMatcher.matchesHost(server, "m.paygateway.example"));
        assertFalse(DomainMatcher.matchesHost(server, "x.paygateway.example"));
        // invalid.pem matches none of the hosts the other certificates cover.
        assertFalse(DomainMatcher.matchesHost(load("invalid.pem"), "pro.paygateway.example"));
    }
}
