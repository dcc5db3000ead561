package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;

import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.security.SecurityUtils;

import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create PIN after activation: the PIN rules, then clientcert.p12 and the live sale screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationPinTest {

    @Before
    public void setUp() {
        Screens.device();
    }

    @Test
    public void theRulesAreCheckedThenAGoodPinStoresTheCertificateAndOpensTheLiveSale() throws Exception {
        CreatePinActivity screen = Screens.open(Screens.activate(Screens.KEY));

        // Each rejected PIN shows its message; the neutral button dismisses it so the next attempt
        // can be made.
        AlertDialog shortPin = Screens.createPin(screen, "12", "12");
        assertEquals(screen.getString(R.string.pin_digit_restriction), Screens.message(shortPin));
        Screens.click(shortPin, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog mismatch = Screens.createPin(screen, "1234", "1235");
        assertEquals(screen.getString(R.string.pin_unmatch), Screens.message(mismatch));
        Screens.click(mismatch, AlertDialog.BUTTON_NEUTRAL);

        AlertDialog success = Screens.createPin(screen, Screens.PIN, Screens.PIN);
        assertEquals(screen.getString(R.string.activation_success), Screens.message(success));
        // Both activation flags are set only after a PIN is accepted.
        assertEquals("Y", AppProperties.getInstance().getProperty("Software Active"));
        assertEquals("Y", AppProperties.getInstance().getProperty("AlreadyActivated"));
        Screens.click(success, AlertDialog.BUTTON_NEUTRAL);
        Intent live = Screens.next(LiveCreditSaleActivity.class);
        // The default is true, so a missing extra also fails.
        assertFalse(live.getBooleanExtra("isDemo", true));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = screen.openFileInput("clientcert.p12")) {
            // The store is locked with the SHA-256 hex of the PIN, so opening it proves it was
            // written with this PIN.
            store.load(in, SecurityUtils.sha256Hex(Screens.PIN).toCharArray());
        }
        // The key has a separate password, derived from "KEY_MANAGER" and 8.
        assertNotNull(store.getKey("MidavoCertAlias", SecurityUtils.generatePassword("KEY_MANAGER", 8).toCharArray()));
    }
}
