package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.security.SecurityUtils;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What Login does with the stored certificate: another device's, an expired one, one near expiry. */
@RunWith(RobolectricTestRunner.class)
public class LoginCertificateTest {

    /**
     * One day in milliseconds; certificate validity dates are set in whole days from now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        Screens.device();
    }

    /**
     * Remembers the latest dialog before signing in, so dialogAfter returns only a dialog this
     * sign-in showed and not one left from earlier.
     */
    private static AlertDialog signIn() {
        LoginActivity login = Screens.open(LoginActivity.class);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.type(login, R.id.pin_login, Screens.PIN);
        Screens.click(login, R.id.done_login);
        return Screens.dialogAfter(before);
    }

    /** Stores clientcert.p12 for this device as CreatePinActivity does, with the given expiry. */
    private static void storeCertificate(long notAfter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The CN carries this device's IMEI. The certificate is self-signed, with issuer and
        // subject the same and signed with its own private key.
        X500Principal subject = new X500Principal("CN=radiomac - " + Screens.IMEI);
        // Validity starts 400 days before expiry, so even the near-expiry certificate is already
        // valid when the test runs.
        String cert = pem(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(notAfter - 400 * DAY),
                new Date(notAfter), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        // The PKCS#12 file is protected with the same PIN that signIn types.
        SecurityUtils.exportP12Certificate(cert, null, pem(keys.getPrivate()), "MidavoCertAlias",
                MidavoPay.getInstance().openFileOutput("clientcert.p12", 0), Screens.PIN);
    }

    private static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    @Test
    public void aCertificateOfAnotherDeviceIsRefused() {
        Screens.activated();
        // Changing the IMEI after activation leaves the stored certificate naming a different
        // device.
        Screens.setImei("490154203237518");

        assertEquals(MidavoPay.getInstance().getString(R.string.login_device_not_authenticated), Screens.message(signIn()));
    }

    @Test
    public void anExpiredCertificateForcesReactivation() throws Exception {
        storeCertificate(System.currentTimeMillis() - DAY);

        AlertDialog expired = signIn();
        assertEquals(MidavoPay.getInstance().getString(R.string.certificate_message_expiration), Screens.message(expired));
        Screens.click(expired, AlertDialog.BUTTON_POSITIVE);
        Screens.next(ActivationKeyPromptActivity.class);
        // Expiry marks the certificate as expired but still counts the device as activated.
        assertEquals("Y", AppProperties.getInstance().getProperty("Certificate Expiration"));
        assertEquals("Y", AppProperties.getInstance().getProperty("AlreadyActivated"));
    }

    @Test
    public void aCertificateNearExpiryWarnsWithTheDaysLeftAndMayContinue() throws Exception {
        // The extra hour keeps the whole days left at 10 rather than 9, even after the time the
        // test takes to reach the check.
        storeCertificate(System.currentTimeMillis() + 10 * DAY + 60 * 60 * 1000);

        AlertDialog warning = signIn();
        assertEquals(String.format(MidavoPay.getInstance().getString(R.string.certificate_message_expiry_days_left), 10),
                Screens.message(warning));
        // The neutral button lets the user go on to the live sale despite the warning.
        Screens.click(warning, AlertDialog.BUTTON_NEUTRAL);
        Screens.next(LiveCreditSaleActivity.class);
    }
}
