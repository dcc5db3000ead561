package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The lock rules: three wrong PINs in a row lock for fifteen minutes, fifteen lock for good. */
@RunWith(RobolectricTestRunner.class)
public class LoginLockTest {

    @Before
    public void setUp() {
        Screens.device();
        Screens.activated();
    }

    /**
     * "9999" only has to differ from the PIN set at activation; each call is one failed attempt.
     */
    private static AlertDialog wrongPin(LoginActivity login) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Screens.type(login, R.id.pin_login, "9999");
        Screens.click(login, R.id.done_login);
        return Screens.dialogAfter(before);
    }

    @Test
    public void theThirdWrongPinLocksAndLoginThenOffersOnlyReactivateDemoOrCall() {
        LoginActivity login = Screens.open(LoginActivity.class);
        // The first two failures only report an invalid PIN. The third reports an authentication
        // failure, which is the lock.
        assertEquals(login.getString(R.string.invalid_pin_text), shadowOf(wrongPin(login)).getTitle().toString());
        assertEquals(login.getString(R.string.invalid_pin_text), shadowOf(wrongPin(login)).getTitle().toString());
        assertEquals(login.getString(R.string.merchantOrDevice_authentication_failed),
                shadowOf(wrongPin(login)).getTitle().toString());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The lock appears when Login is opened again, so the latest dialog is taken before
        // reopening.
        LoginActivity again = Screens.open(LoginActivity.class);
        AlertDialog locked = Screens.dialogAfter(before);
        // Only the start of the lock message is fixed.
        assertTrue(Screens.message(locked).startsWith(again.getString(R.string.application_lock)));
        assertEquals(again.getString(R.string.REACTIVATE), locked.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void fifteenWrongPinsLockForGoodWithOnlyCall() {
        LoginActivity login = Screens.open(LoginActivity.class);
        // All fifteen attempts go to the same screen without reopening it.
        for (int i = 0; i < 15; i++) {
            wrongPin(login);
        }

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        LoginActivity again = Screens.open(LoginActivity.class);
        AlertDialog locked = Screens.dialogAfter(before);
        // With the permanent lock the Reactivate button is hidden, leaving only Call.
        assertEquals(View.GONE, locked.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(again.getString(R.string.CALL), locked.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
