package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.webkit.JsResult;

import com.midavo.mobile.bams.device2.AppProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;

/** Demo: the screen shows the demo pages from the assets; Menu and Exit Demo; the options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SalePage.Browser.class)
public class SaleDemoTest {

    @Test
    public void welcomeDemoShowsTheDemoPagesAndExitReturnsToWelcome() {
        WelcomeActivity welcome = Screens.open(WelcomeActivity.class);
        Screens.click(welcome, R.id.demobutton);
        // The screen must have been started with an intent for LiveCreditSaleActivity, and the
        // page is then built from that intent.
        SalePage page = new SalePage(Screens.open(Screens.next(LiveCreditSaleActivity.class)));
        assertEquals(welcome.getString(R.string.demo_start_page), page.web().pageUrl);
        // Runs the page-started and page-finished callbacks on the demo asset, so the answers that
        // follow come from that page's own markup.
        page.finish();
        // the page answered the device setup's questions
        assertEquals("0", page.activity.receiptInjector.getSignatureRequired());

        Screens.click(page.activity, R.id.BtnMenu);
        assertEquals(welcome.getString(R.string.demo_menu_page), page.web().pageUrl);
        page.finish();
        assertEquals("0", page.activity.receiptInjector.getSignatureRequired());

        Screens.click(page.activity, R.id.BtnExitDemo);
        Screens.next(WelcomeActivity.class);
    }

    @Test
    public void loginDemoExitsToLogin() {
        AppProperties.setProperty("Software Active", "Y");
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.click(login, R.id.demo_login);
        LiveCreditSaleActivity sale = Screens.open(Screens.next(LiveCreditSaleActivity.class));

        Screens.click(sale, R.id.BtnExitDemo);
        Screens.next(LoginActivity.class);
    }

    @Test
    public void optionsMenuOpensSettingsAndAbout() {
        LiveCreditSaleActivity sale = Screens.open(LiveCreditSaleActivity.class);

        shadowOf(sale).clickMenuItem(R.id.menu_settings);
        Screens.next(SettingsActivity.class);
        shadowOf(sale).clickMenuItem(R.id.menu_about);
        Screens.next(AboutActivity.class);
    }

    @Test
    public void closingTheScreenBeforeAnyCardReadKeepsTheMusicVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to a known value so that any change made on destroy shows in the check
        // below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        Robolectric.buildActivity(LiveCreditSaleActivity.class).setup().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPageAlertStaysUntilOkAnswersThePage() {
        LiveCreditSaleActivity sale = Screens.open(LiveCreditSaleActivity.class);
        // JsResult reports its confirmation through this flag. This is the only way the test can
        // see that the page got its answer.
        boolean[] answered = { false };
        shadowOf(sale.webView).getWebChromeClient().onJsAlert(sale.webView, "about:blank", "Swipe the card",
                new JsResult(result -> answered[0] = true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();

        // Back must not dismiss the alert. Dismissing it would leave the page's alert waiting on a
        // result that never comes.
        alert.onBackPressed();
        assertTrue("the back key closed the alert and left the page waiting", alert.isShowing());
        Screens.click(alert, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(answered[0]);
    }
}
