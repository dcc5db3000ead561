package com.midavo.mobile.bams.security;

import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.common.crypto.OpenSslData;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Key and password helpers for the client certificate: the CSR sent at activation, the PKCS12 file
 * clientcert.p12 written when the PIN is created, and the passwords that open it.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Derives a password of len hex characters from the label, the same on every call, so a store
     * written with it can be opened again.
     */
    public static String generatePassword(String label, int len) {
        StringBuilder password = new StringBuilder();
        // The input includes len, so passwords of different lengths are not prefixes of each
        // other. Example: len 8 takes the first 8 hex characters of sha256Hex(label + ":8:0"). len
        // 100 uses two rounds (128 characters) cut to 100. len 0 returns "". A negative len makes
        // substring throw.
        for (int round = 0; password.length() < len; round++) {
            password.append(sha256Hex(label + ":" + len + ":" + round));
        }
        return password.substring(0, len);
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 text.
     */
    public static String sha256Hex(String text) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 gives exactly two digits per byte, so the result always has 64
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates an RSA key of the given size and a PKCS#10 request whose subject is
     * "CN=radiomac - imei", the value the login checks in the issued certificate. The password
     * goes into the request as its challenge password. Returns null on failure.
     */
    public static OpenSslData generateCsrAndPrivateKey(int bits, String imei, String password) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // An unsupported size throws, which is caught below and returns null.
            generator.initialize(bits);
            KeyPair keyPair = generator.generateKeyPair();

            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name("CN=radiomac - " + imei), keyPair.getPublic())
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(password))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));

            OpenSslData data = new OpenSslData();
            // PEM is ASCII text, so US-ASCII keeps the bytes exact.
            data.CsrData = toPem(csr).getBytes(StandardCharsets.US_ASCII);
            data.PrivateKeyData = toPem(keyPair.getPrivate()).getBytes(StandardCharsets.US_ASCII);
            return data;
        } catch (Exception e) {
            AppLogger.error("MidavoPay", "Unable to generate the CSR", e);
            return null;
        }
    }

    /**
     * Writes the certificate and its private key to out as a PKCS12 store under alias. The store
     * password is sha256Hex(pin), as the login opens it. The key entry password is
     * generatePassword("KEY_MANAGER", 8), the one the live client's key manager is given, so
     * p12Password is not used. Returns false on failure.
     */
    public static boolean exportP12Certificate(String certPem, String p12Password, String keyPem, String alias,
            FileOutputStream out, String pin) {
        try {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII)));

            Object parsed = new PEMParser(new StringReader(keyPem)).readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // Accepts both a key-pair PEM and a PKCS#8 key PEM. Any other object fails the cast
            // and returns false.
            PrivateKey privateKey = parsed instanceof PEMKeyPair
                    ? converter.getKeyPair((PEMKeyPair) parsed).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) parsed);

            KeyStore store = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before entries can be set. Null input creates an empty
            // store.
            store.load(null, null);
            store.setKeyEntry(alias, privateKey, generatePassword("KEY_MANAGER", 8).toCharArray(),
                    new Certificate[] { certificate });
            store.store(out, sha256Hex(pin).toCharArray());
            // out is flushed but not closed; the caller keeps ownership of the stream.
            out.flush();
            return true;
        } catch (Exception e) {
            AppLogger.error("MidavoPay", "Unable to export the client certificate", e);
            return false;
        }
    }

    private static String toPem(Object object) throws java.io.IOException {
        StringWriter text = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(text);
        writer.writeObject(object);
        // Closing flushes the writer's buffer into text, so it has to come before toString.
        writer.close();
        return text.toString();
    }
}
