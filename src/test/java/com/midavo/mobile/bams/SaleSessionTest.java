package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebViewClient;

import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The live screen in use: the title bar's Menu, the network-error dialog, the inactivity logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SalePage.Browser.class)
public class SaleSessionTest {
    private SalePage page;

    @Before
    public void setUp() {
        Screens.device();
        Screens.activated();
        // the PIN stays cached from the create-PIN screen, as when it opens the live screen
        Intent live = new Intent(RuntimeEnvironment.getApplication(), LiveCreditSaleActivity.class).putExtra("isDemo", false);
        // No PIN is put in the cache here, unlike the live tests. Opening the screen relies on the
        // cached PIN this setup arranges.
        page = new SalePage(Screens.open(live));
        page.next("Demo Coffee Shop");
    }

    /** Opens the credit-sale page, whose device setup asks for a card read. */
    private void creditSale() throws Exception {
        page.click("CreditSale.aspx");
        page.next("name=\"Amount\"");
        // The setSignatureRequired(1) call shows the device setup ran. Waiting for it also clears
        // the calls that came earlier.
        page.call("javascript:setSignatureRequired(1);");
    }

    @Test
    public void menuReloadsTheStartPage() throws Exception {
        creditSale();

        Screens.click(page.activity, R.id.BtnMenu);
        page.next("<a href=\"CreditSale.aspx\">");
    }

    @Test
    public void networkFailureOffersRetryAndExit() throws Exception {
        String url = page.web().pageUrl;
        // The first error offers Retry as the neutral button. The second error, below, offers Exit
        // as the negative button.
        LiveCreditSaleActivity.liveWebClient.onReceivedError(page.activity.webView, WebViewClient.ERROR_CONNECT, "unreachable", url);
        AlertDialog error = Screens.dialogAfter(null);
        assertEquals("unreachable", Screens.message(error));
        assertEquals(page.activity.getString(R.string.RETRY), error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        Screens.click(error, AlertDialog.BUTTON_NEUTRAL);
        page.next("Demo Coffee Shop");
        creditSale();

        LiveCreditSaleActivity.liveWebClient.onReceivedError(page.activity.webView, WebViewClient.ERROR_CONNECT, "unreachable", url);
        // Waits for a dialog other than the first one.
        error = Screens.dialogAfter(error);
        assertEquals(page.activity.getString(R.string.EXIT), error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Screens.click(error, AlertDialog.BUTTON_NEGATIVE);
        page.next("Demo Coffee Shop");
        creditSale();
    }

    @Test
    public void inactivityLogsOutToLogin() {
        // "2" means two minutes: nothing appears by 119 seconds, and the logout appears by 121
        // seconds. The key is spelled "inactvity" and must match the one the app reads.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("settings_inactvity_timeout", "2").commit();
        page.finish();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // The page callbacks ran just after the timeout was saved, so the 120 seconds are counted
        // from that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog logout = Screens.dialogAfter(before);
        assertEquals(page.activity.getString(R.string.inactivity_log_out), Screens.message(logout));
        Screens.click(logout, AlertDialog.BUTTON_NEUTRAL);
        Screens.next(LoginActivity.class);
        // Logging out also finishes the live screen.
        assertTrue(page.activity.isFinishing());
    }
}
