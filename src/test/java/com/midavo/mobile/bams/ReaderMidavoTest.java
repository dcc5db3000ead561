package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;

import com.midavo.mobile.bams.homeatm.HomeAtmDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "Midavo reader" chosen in Settings, on the sale screen. Settings saves the preference summary as
 * its address, which the start-up check of paired Bluetooth devices must leave alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMidavoTest {
    private SaleScreen sale;

    private void startRead(int timeoutSeconds) {
        // The address is not a Bluetooth address. The start-up check of paired devices must leave
        // it as saved.
        sale = SaleScreen.reading(RuntimeEnvironment.getApplication().getString(R.string.settings_midavo_reader),
                "Audio jack reader", timeoutSeconds);
    }

    @After
    public void tearDown() {
        sale.close();
    }

    @Test
    public void swipeReachesThePageAsCardJson() throws Exception {
        startRead(60);
        // await keeps calling swipe until it returns true, so the swipe lands only once the reader
        // is waiting.
        SaleScreen.await("the reader to read", () -> HomeAtmDevice.swipe(";4111********1111=2512?", "FFFF0123456789E00001",
                "8A7F3C", "3", "11D0", "", ""), 20000);

        JSONObject reader = sale.awaitCardJson(10000);
        // The page sees this reader as "Rambler", not by its name in Settings.
        assertEquals("Rambler", reader.getString("ReaderType"));
        JSONObject card = reader.getJSONObject("EncryptedCardData");
        assertEquals("3", card.getString("KeyID"));
        assertEquals("FFFF0123456789E00001", card.getString("Ksn"));
        // EncryptedData joins the third and fifth swipe arguments: "8A7F3C" + "11D0". KeyID is the
        // fourth argument and Ksn is the second.
        assertEquals("8A7F3C11D0", card.getString("EncryptedData"));
        assertEquals(";4111********1111=2512?", card.getString("PartialTrack"));
    }

    @Test
    public void failedSwipeOffersARetry() {
        startRead(60);
        SaleScreen.await("the reader to read", () -> HomeAtmDevice.swipeFailed("bad read"), 20000);

        assertEquals(sale.activity.getString(R.string.card_read_failure_retry), sale.awaitAlert(10000));
    }

    @Test
    public void timeoutIsReportedToThePage() {
        startRead(1);

        // A 1-second read timeout still has to reach the page as Code 28; 15 seconds leaves margin
        // for the reader to give up.
        String call = sale.awaitPageCall("javascript:setContainerError(", 15000);
        assertEquals(true, call.contains("'Code': '28'"));
    }
}
