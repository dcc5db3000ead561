package com.midavo.mobile.bams;

import static org.junit.Assert.fail;

import com.midavo.mobile.bams.trust.TrustStoreManager;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server trust of the web-service and live clients: the chain must be signed by the intermediate
 * pinned as R.raw.production_intermediate and the intermediate must name the host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPinningTrustManagerTest {

    private static X509Certificate load(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/keys/" + name));
    }

    @Test
    public void acceptsTheGatewayChain() throws Exception {
        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.paygateway.example", true);
        tm.checkServerTrusted(new X509Certificate[] { load("server.pem"), load("inter.pem") }, "RSA");
    }

    @Test
    public void refusesALeafNotSignedByThePin() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // same issuer name and key identifier as the gateway leaf, but signed by another key
        X509Certificate leaf = load("server.pem");
        long now = System.currentTimeMillis();
        X509Certificate forged = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                leaf.getIssuerX500Principal(), BigInteger.ONE, new Date(now - 60000), new Date(now + 86400000L),
                leaf.getSubjectX500Principal(), keys.getPublic())
                .copyAndAddExtension(Extension.authorityKeyIdentifier, false, leaf)
                .copyAndAddExtension(Extension.subjectAlternativeName, false, leaf)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.paygateway.example", true);
        try {
            tm.checkServerTrusted(new X509Certificate[] { forged, load("inter.pem") }, "RSA");
            fail("forged leaf accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void refusesAHostTheIntermediateDoesNotName() throws Exception {
        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.othergateway.example", true);
        try {
            tm.checkServerTrusted(new X509Certificate[] { load("server.pem"), load("inter.pem") }, "RSA");
            fail("chain accepted for another host");
        } catch (CertificateException expected) {
        }
    }
}
