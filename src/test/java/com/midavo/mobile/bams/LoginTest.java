package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PIN login on an activated device: Splash opens Login, and the PIN opens the live sale. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Screens.device();
        Screens.activated();
    }

    @Test
    public void splashOpensLoginAndTheRightPinOpensTheLiveSale() throws Exception {
        // On an activated device the first screen after start-up must be Login; the cast fails
        // otherwise.
        LoginActivity login = (LoginActivity) AppStart.launch();

        Screens.type(login, R.id.pin_login, Screens.PIN);
        Screens.click(login, R.id.done_login);
        Intent live = Screens.next(LiveCreditSaleActivity.class);
        // The default is true, so this also fails if the extra is missing.
        assertFalse(live.getBooleanExtra("isDemo", true));
    }

    @Test
    public void aBlankPinIsRefusedAndDemoOpensTheDemoSale() {
        LoginActivity login = Screens.open(LoginActivity.class);

        AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Pressing Done without typing a PIN submits a blank one.
        Screens.click(login, R.id.done_login);
        assertEquals(login.getString(R.string.login_blank_pin_error), Screens.message(Screens.dialogAfter(before)));

        Screens.click(login, R.id.demo_login);
        assertTrue(Screens.next(LiveCreditSaleActivity.class).getBooleanExtra("isDemo", true));
    }
}
