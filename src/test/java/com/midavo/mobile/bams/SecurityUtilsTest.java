package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midavo.mobile.bams.security.SecurityUtils;
import com.midavo.mobile.common.crypto.OpenSslData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Activation key material: the CSR sent at activation, and clientcert.p12 as CreatePinActivity
 * writes it and the live sale opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    private static final String IMEI = "358240051111110";
    private static final String PIN = "1234";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void csrCarriesImeiAndA2048BitKey() throws Exception {
        OpenSslData data = SecurityUtils.generateCsrAndPrivateKey(2048, IMEI,
                SecurityUtils.generatePassword("CSR_PASSWORD", 16));

        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                (PKCS10CertificationRequest) new PEMParser(new StringReader(new String(data.CsrData))).readObject());
        // A valid self-signature shows the CSR was signed with the private key that matches its
        // public key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // The subject must be exactly "CN=radiomac - " followed by the IMEI, spaces included.
        assertEquals("CN=radiomac - " + IMEI, csr.getSubject().toString());
        assertEquals(2048, ((RSAPublicKey) csr.getPublicKey()).getModulus().bitLength());
    }

    @Test
    public void exportedStoreOpensAsTheLiveSaleOpensIt() throws Exception {
        OpenSslData data = SecurityUtils.generateCsrAndPrivateKey(2048, IMEI, "x");
        String certificate = issue(data);
        File file = folder.newFile("clientcert.p12");

        // as CreatePinActivity calls it
        FileOutputStream out = new FileOutputStream(file);
        assertTrue(SecurityUtils.exportP12Certificate(certificate, SecurityUtils.generatePassword("PRIVATE_KEY", 8),
                new String(data.PrivateKeyData), "MidavoCertAlias", out, PIN));
        // Closed before the file is read back, so all bytes are written.
        out.close();

        // as LiveCreditSaleActivity and PaymentWebViewClient open it
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The store password is sha256Hex of the PIN, not the PIN itself.
        store.load(new FileInputStream(file), SecurityUtils.sha256Hex(PIN).toCharArray());
        // The key password differs from the store password; KeyManagerFactory.init fails if the
        // key cannot be recovered with it.
        char[] keyPassword = SecurityUtils.generatePassword("KEY_MANAGER", 8).toCharArray();
        KeyManagerFactory.getInstance("X509").init(store, keyPassword);
        assertNotNull(store.getKey("MidavoCertAlias", keyPassword));
        X509Certificate stored = (X509Certificate) store.getCertificate("MidavoCertAlias");
        assertTrue(stored.getSubjectX500Principal().toString().contains("radiomac - " + IMEI));

        // the raw PIN is not the store password
        try {
            // A PKCS12 load with the wrong password throws IOException, which is the expected
            // outcome here.
            KeyStore.getInstance("PKCS12").load(new FileInputStream(file), PIN.toCharArray());
            fail("store opened with the raw PIN");
        } catch (IOException expected) {
        }
    }

    /** Signs the CSR with the stand-in gateway's intermediate CA, as activation does. */
    private static String issue(OpenSslData data) throws Exception {
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                (PKCS10CertificationRequest) new PEMParser(new StringReader(new String(data.CsrData))).readObject());
        // Paths are relative to the working directory, so the test must run from the module root
        // where stubs/keys lives.
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/keys/inter.pem"));
        PrivateKey caKey = new JcaPEMKeyConverter().getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
                new PEMParser(new StringReader(new String(Files.readAllBytes(new File("stubs/keys/inter.key").toPath())))).readObject());
        // Serial from the clock; valid from 60000 ms (1 min) ago to 86400000 ms (24 h) ahead, so
        // it is already valid when checked straight away.
        long now = System.currentTimeMillis();
        // Issuer comes from the CA certificate; subject and public key are copied from the CSR.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ca,
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), csr.getSubject(), csr.getPublicKey())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        StringWriter pem = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(pem);
        writer.writeObject(cert);
        writer.close();
        return pem.toString();
    }
}
