package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device2.CertificateSources;
import com.midavo.mobile.bams.device2.CertificateValidator;
import com.midavo.mobile.bams.device2.ObjectCache;

import example.paygateway.Gateway;
import java.io.FileInputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The live sale: Login opens the screen, which fetches the gateway's pages with the client
 * certificate; the credit-sale page starts a card read, its post gives the receipt page, which
 * asks for the signature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SalePage.Browser.class)
public class SaleLiveTest {
    private IscLink link;

    @After
    public void tearDown() {
        if (link != null) {
            link.close();
        }
        // The reader lives in the DeviceManager singleton, so it is cleared to keep the next test
        // from inheriting a reader bound to a closed link.
        DeviceManager.getInstance().setReader(null);
    }

    @Test
    public void loginToReceiptWithItsReceiptId() throws Exception {
        Screens.device();
        Screens.activated();
        link = new IscLink();
        // The 60-second read timeout is longer than the 20-second wait for the pending read below,
        // so the read is still pending when the swipe arrives.
        SaleScreen.chooseCardReader("Woosim", IscLink.ADDRESS, 60);
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.type(login, R.id.pin_login, Screens.PIN);
        Screens.click(login, R.id.done_login);
        SalePage page = new SalePage(Screens.open(Screens.next(LiveCreditSaleActivity.class)));

        page.next("Demo Coffee Shop");
        page.click("CreditSale.aspx");
        String form = page.next("name=\"Amount\"");
        assertTrue("the form lost what follows its action", form.contains("action=\"javascript:doPost();\" method=\"post\""));
        SaleScreen.await("the card read", link.device::isReadPending, 20000);
        // Track 1 and track 2 of the swipe. The gateway should keep only the last four digits, as
        // the masked PAN check shows.
        link.device.swipe("%B4111111111111111^DOE/JOHN^25121010000000000000?", ";4111111111111111=25121010000000000000?");
        // The call has the form "javascript:setSharedBuffer(<json>);".
        String call = "javascript:setSharedBuffer(", buffer = page.call(call);
        // The prefix and the trailing two characters ");" are cut off, and the JSON is
        // re-serialized as the posted CardData.
        page.submit("Amount", "12.50", "CardData", new JSONObject(buffer.substring(call.length(), buffer.length() - 2)).toString());

        Matcher receiptId = Pattern.compile("id=\"ReceiptID\" name=\"ReceiptID\" value=\"(\\d+)\"").matcher(page.next("ReceiptID"));
        receiptId.find();
        Gateway.Sale sale = Gateway.start().sale(receiptId.group(1));
        assertEquals("12.50", sale.amount);
        assertEquals("************1111", sale.maskedPan);
        assertEquals(receiptId.group(1), page.activity.receiptInjector.getReceiptID());
        Screens.next(SignatureCaptureActivity.class);
    }

    @Test
    public void noClientCertificateIsRefused() {
        Screens.device();
        // The PIN is cached, but Screens.activated() is never called here, unlike the login test.
        // The screen must therefore show the network error with Retry and never load page data.
        ObjectCache.getInstance().put("SIGN_IN_PIN_FOR_LIVE", Screens.PIN);
        Intent live = new Intent(RuntimeEnvironment.getApplication(), LiveCreditSaleActivity.class);
        LiveCreditSaleActivity screen = Screens.open(live.putExtra("isDemo", false));

        AlertDialog error = Screens.dialogAfter(null);
        assertEquals(screen.getString(R.string.NETWORK_UNAVAILABLE), Screens.message(error));
        assertEquals(screen.getString(R.string.RETRY), error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertNull(shadowOf(screen.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aValidatedChainLetsOnlyTheLiveServerProceed() throws Exception {
        Screens.device();
        ObjectCache.getInstance().put("SIGN_IN_PIN_FOR_LIVE", Screens.PIN);
        Screens.open(new Intent(RuntimeEnvironment.getApplication(), LiveCreditSaleActivity.class).putExtra("isDemo", false));
        // Even with the chain marked validated, only an error for the live URL may proceed. Any
        // other host is cancelled.
        LiveCreditSaleActivity.liveWebClient.markChainValidated(true);
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream("stubs/keys/server.pem")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };

        // One handler is reused, so answer[0] holds the latest decision: cancel first, then
        // proceed.
        LiveCreditSaleActivity.liveWebClient.onReceivedSslError(null, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://other.example/pay"));
        assertEquals("cancel", answer[0]);
        LiveCreditSaleActivity.liveWebClient.onReceivedSslError(null, handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, CertificateSources.getLiveUrl().toExternalForm()));
        assertEquals("proceed", answer[0]);
    }

    @Test
    public void aPostAnsweredWithAnotherCertificateIsRefused() throws Exception {
        Screens.device();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        URL post = new URL("https://pro.paygateway.example/CreditSale.aspx");
        Certificate gateway = factory.generateCertificate(new FileInputStream("stubs/keys/server.pem"));
        Certificate other = factory.generateCertificate(new FileInputStream("stubs/keys/invalid.pem"));
        // The stub server's certificate is accepted for the gateway's post URL, and the one in
        // invalid.pem is refused for the same URL.
        assertTrue(CertificateValidator.validateHostCertificate(new Certificate[] { gateway }, post));
        assertFalse(CertificateValidator.validateHostCertificate(new Certificate[] { other }, post));
    }
}
