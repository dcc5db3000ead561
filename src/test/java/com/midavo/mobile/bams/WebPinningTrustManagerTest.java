package com.midavo.mobile.bams;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.midavo.mobile.bams.trust.TrustStoreManager;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server trust of the web-service and live clients: the chain must be signed by the intermediate
 * pinned as R.raw.production_intermediate and the leaf must name the host.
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
        // Leaf first, then its issuer, the order servers send.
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
        // The forgery copies issuer name, authority key id and SANs, so only its signature tells
        // it apart; a check by names or ids alone would accept it.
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
        // The chain is genuine; only the host differs, so the host check alone must refuse it.
        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.othergateway.example", true);
        try {
            tm.checkServerTrusted(new X509Certificate[] { load("server.pem"), load("inter.pem") }, "RSA");
            fail("chain accepted for another host");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void refusesALeafThePinSignedForAnotherHost() throws Exception {
        // Strips the PEM armour; the MIME decoder skips the line breaks left behind, and the
        // remaining bytes are a PKCS#8 key.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/keys/inter.key")), "US-ASCII");
        PKCS8EncodedKeySpec interKey = new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(pem.replaceAll("-----[A-Z ]+-----", "")));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        X509Certificate inter = load("inter.pem"), leaf = load("server.pem");
        long now = System.currentTimeMillis();
        // Signed with the pinned intermediate's own key, so the signature check passes and only
        // the host name can reject it.
        X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                inter.getSubjectX500Principal(), BigInteger.TEN, new Date(now - 60000), new Date(now + 86400000L),
                new javax.security.auth.x500.X500Principal("CN=shop.othergateway.example"), generator.generateKeyPair().getPublic())
                .copyAndAddExtension(Extension.authorityKeyIdentifier, false, leaf)
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, "shop.othergateway.example")))
                .build(new JcaContentSignerBuilder("SHA256withRSA")
                        .build(KeyFactory.getInstance("RSA").generatePrivate(interKey))));

        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.paygateway.example", true);
        try {
            tm.checkServerTrusted(new X509Certificate[] { other, inter }, "RSA");
            fail("leaf for another host accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void aChainOfTheLeafAloneGoesToTheKeyStore() throws Exception {
        X509TrustManager tm = TrustStoreManager.getTrustManager("ws.paygateway.example", true);
        try {
            // A one-certificate chain is checked against the key store, which refuses this leaf
            // without its issuer.
            tm.checkServerTrusted(new X509Certificate[] { load("server.pem") }, "RSA");
            fail("leaf without its issuer accepted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void aSecondStartOpensTheSavedKeyStore() throws Exception {
        TrustStoreManager.deleteTrustCertificates(); // the first start saves the store
        // initTrustManagers and keyStore are private, so they are reached by reflection; renaming
        // either breaks this test only when it runs.
        Method start = TrustStoreManager.class.getDeclaredMethod("initTrustManagers");
        start.setAccessible(true);
        start.invoke(null);
        Field keyStore = TrustStoreManager.class.getDeclaredField("keyStore");
        keyStore.setAccessible(true);
        // A non-null keyStore after the second start shows the saved store was opened.
        assertNotNull(keyStore.get(null));
    }
}
