package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation with a key: Welcome, the key prompt, the request to the gateway, then Create PIN. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Before
    public void setUp() {
        Screens.device();
    }

    @Test
    public void aKnownKeyOpensCreatePinWithTheKeyAndCertificate() throws Exception {
        Intent createPin = Screens.activate("demokey01");

        assertNotNull(createPin);
        assertEquals(CreatePinActivity.class.getName(), createPin.getComponent().getClassName());
        // The key and the certificate arrive as PEM text in the intent extras.
        assertTrue(createPin.getStringExtra("privateKey").contains("PRIVATE KEY"));
        java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate)
                java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
                        new java.io.ByteArrayInputStream(createPin.getStringExtra("certificate").getBytes("US-ASCII")));
        // The certificate is issued for this device's IMEI.
        assertTrue(certificate.getSubjectX500Principal().toString().contains("radiomac - " + Screens.IMEI));
    }

    @Test
    public void anUnknownKeyShowsTheErrorAndOkReturnsToWelcome() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // An unknown key opens no Create PIN screen.
        assertNull(Screens.activate("XXX-XXX-XX9"));

        AlertDialog error = Screens.dialogAfter(before);
        // The message is also the failure text, so a wrong error shows what was displayed.
        assertTrue(Screens.message(error), Screens.message(error).contains("error 1"));
        Screens.click(error, AlertDialog.BUTTON_POSITIVE);
        Screens.next(WelcomeActivity.class);
    }
}
