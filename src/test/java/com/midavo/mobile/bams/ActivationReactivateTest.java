package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;

import com.midavo.mobile.bams.device2.AppProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Forgotten PIN and reactivation: the flags, the wiped client certificate and a new PIN. */
@RunWith(RobolectricTestRunner.class)
public class ActivationReactivateTest {

    @Before
    public void setUp() {
        Screens.device();
        // Starts from an activated install, so Login is the screen that asks for the PIN.
        Screens.activated();
    }

    @Test
    public void forgotPinReactivatesWithTheKeyAndANewPin() {
        LoginActivity login = Screens.open(LoginActivity.class);
        // Saved so that dialogAfter returns only a dialog shown after this point.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.type(login, R.id.pin_login, "9999");
        Screens.click(login, R.id.done_login);
        AlertDialog wrong = Screens.dialogAfter(before);
        // After a wrong PIN, two dialogs accepted with their positive buttons lead to the key
        // prompt.
        Screens.click(wrong, AlertDialog.BUTTON_POSITIVE);
        Screens.click(Screens.dialogAfter(wrong), AlertDialog.BUTTON_POSITIVE);

        ActivationKeyPromptActivity prompt = Screens.open(Screens.next(ActivationKeyPromptActivity.class));
        AppProperties flags = AppProperties.getInstance();
        // The forgotten-PIN path sets this flag and marks the software inactive before a key is
        // entered.
        assertEquals("Y", flags.getProperty("ForgotPasswordFlag"));
        assertEquals("N", flags.getProperty("Software Active"));
        Screens.type(prompt, R.id.key_activation_prompt, Screens.KEY);
        Screens.click(prompt, R.id.done_activation_prompt);
        // Saved before ActivationActivity opens, so a dialog it shows can be told apart from older
        // ones.
        before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.open(Screens.next(ActivationActivity.class));
        Intent createPin = Screens.waitForScreenOrDialog(before);

        assertEquals(CreatePinActivity.class.getName(), createPin.getComponent().getClassName());
        // Reactivation deletes the old client certificate before a new PIN is created.
        assertFalse(prompt.getFileStreamPath("clientcert.p12").exists());
        AlertDialog success = Screens.createPin(Screens.open(createPin), "1357", "1357");
        assertEquals(prompt.getString(R.string.activation_success), Screens.message(success));
        // The flag is cleared only once the new PIN is accepted.
        assertEquals("N", flags.getProperty("ForgotPasswordFlag"));
    }

    @Test
    public void welcomesExpiryDialogReactivatesWithoutAKey() {
        // Activated with an expired certificate and inactive software, so Welcome shows its expiry
        // dialog.
        AppProperties.setProperty("AlreadyActivated", "Y");
        AppProperties.setProperty("Certificate Expiration", "Y");
        AppProperties.setProperty("Software Active", "N");

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        WelcomeActivity welcome = Screens.open(WelcomeActivity.class);
        // The neutral button goes straight to activation, with no key prompt.
        Screens.click(Screens.dialogAfter(before), AlertDialog.BUTTON_NEUTRAL);
        Intent activation = Screens.next(ActivationActivity.class);
        before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.open(activation);

        Intent createPin = Screens.waitForScreenOrDialog(before);
        assertEquals(CreatePinActivity.class.getName(), createPin.getComponent().getClassName());
        assertFalse(welcome.getFileStreamPath("clientcert.p12").exists());
    }
}
