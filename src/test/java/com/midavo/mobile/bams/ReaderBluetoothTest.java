package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Bluetooth ISC card reader chosen in Settings, on the sale screen: the read command goes out in a
 * frame over the RFCOMM link to the stand-in reader, whose swipe comes back through DeviceHub.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBluetoothTest {
    private IscLink link;
    private SaleScreen sale;

    private void startRead(int timeoutSeconds) {
        // The link must exist before the sale screen starts reading. The swipe is sent only after
        // the reader has received the read command.
        link = new IscLink();
        sale = SaleScreen.reading("Woosim", IscLink.ADDRESS, timeoutSeconds);
        SaleScreen.await("the read command", link.device::isReadPending, 20000);
    }

    @After
    public void tearDown() {
        // The sale screen and link may not exist if startRead failed or never ran.
        if (sale != null) {
            sale.close();
        }
        if (link != null) {
            link.close();
        }
    }

    @Test
    public void swipeReachesThePageAsCardJson() throws Exception {
        startRead(60);
        link.device.swipe("%B4111111111111111^DOE/JOHN^25121010000000000000?", ";4111111111111111=25121010000000000000?");

        JSONObject reader = sale.awaitCardJson(10000);
        // The reader type reported to the page is the printer name chosen in Settings.
        assertEquals("Woosim", reader.getString("ReaderType"));
        assertEquals("%B4111111111111111^DOE/JOHN^25121010000000000000?", reader.getJSONObject("CardData").getString("Track1"));
        assertEquals(";4111111111111111=25121010000000000000?", reader.getJSONObject("CardData").getString("Track2"));
    }

    @Test
    public void badSwipeOffersARetry() {
        startRead(60);
        link.device.badSwipe();

        assertEquals(sale.activity.getString(R.string.card_read_failure_retry), sale.awaitAlert(10000));
    }

    @Test
    public void timeoutIsReportedToThePage() {
        // A 1-second read timeout must reach the page as a setContainerError call with Code 28.
        startRead(1);

        String call = sale.awaitPageCall("javascript:setContainerError(", 10000);
        assertEquals(true, call.contains("'Code': '28'"));
    }
}
