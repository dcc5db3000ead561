package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IDTech.MSR.uniMag.x;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The UniMag reader chosen in Settings, on the sale screen: connected on the first read, ready
 * through the screen as its CardDataSink, and an encrypted swipe decoded into the card JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderUniMagTest {
    /**
     * The masked track 1 is 33 bytes, which pads to 40 bytes when encrypted.
     */
    private static final String TRACK1 = "%B4111********1111^DOE/JOHN^2512?";
    /**
     * Track 2 is 24 bytes, already a multiple of 8, so the encrypted track 2 is 24 bytes as well.
     */
    private static final int TRACK2_LENGTH = 24;

    private SaleScreen sale;

    private void startRead(int timeoutSeconds) {
        sale = SaleScreen.reading(RuntimeEnvironment.getApplication().getString(R.string.settings_idtech_unimag),
                "Audio jack reader", timeoutSeconds);
    }

    @After
    public void tearDown() {
        sale.close();
    }

    /**
     * An encrypted swipe in the reader's enhanced layout: masked track 1 in clear, tracks 1 and 2
     * encrypted (padded to 8 bytes), then the KSN and three closing bytes.
     */
    private static byte[] encryptedSwipe(int track2EncryptedBit) {
        byte[] track1 = TRACK1.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0x02, 0x00, 0x00, (byte) 0x80, 0x3F, (byte) track1.length, TRACK2_LENGTH, 0x00,
                0x01, (byte) (0x01 | track2EncryptedBit) });
        out.writeBytes(track1);
        // The encrypted track 1 is 33 bytes padded to 40, filled with 0x5A so EncryptedData can be
        // checked.
        out.writeBytes(filled(40, 0x5A));
        // Without the flag there is no encrypted track 2, and the swipe must be refused with a
        // retry.
        if (track2EncryptedBit != 0) {
            out.writeBytes(filled(TRACK2_LENGTH, 0x6B));
        }
        // These ten KSN bytes appear in the JSON as lowercase hex.
        out.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xE0, 0x00, 0x07 });
        out.writeBytes(new byte[] { 0x11, 0x22, 0x03 });
        return out.toByteArray();
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void encryptedSwipeReachesThePageAsCardJson() throws Exception {
        startRead(60);
        // await keeps calling swipe until it returns true, which happens only once the reader
        // waits for a swipe.
        SaleScreen.await("the reader to wait for a swipe", () -> x.swipe((byte) 0x04, encryptedSwipe(0x02)), 20000);

        JSONObject reader = sale.awaitCardJson(10000);
        assertEquals("UniMagDUKPT", reader.getString("ReaderType"));
        JSONObject card = reader.getJSONObject("EncryptedCardData");
        assertEquals("8", card.getString("KeyID"));
        assertEquals("ffff0123456789e00007", card.getString("Ksn"));
        // EncryptedData is track 1 then track 2 in hex: 40 bytes of 5a followed by 24 bytes of 6b.
        assertEquals("5a".repeat(40) + "6b".repeat(TRACK2_LENGTH), card.getString("EncryptedData"));
        assertEquals("DOE/JOHN", card.getString("CardHolderName"));
        // The masked PAN is passed as the failure message, so a mismatch shows its value.
        assertTrue(card.getString("MaskedPAN"), card.getString("MaskedPAN").endsWith("1111"));
    }

    @Test
    public void swipeWithoutEncryptedTrack2OffersARetry() {
        startRead(60);
        // A flag of 0 leaves out the encrypted track 2.
        SaleScreen.await("the reader to wait for a swipe", () -> x.swipe((byte) 0x04, encryptedSwipe(0)), 20000);

        assertEquals(sale.activity.getString(R.string.card_read_failure_retry), sale.awaitAlert(10000));
    }

    @Test
    public void timeoutIsReportedToThePage() {
        startRead(1);

        // A 1-second read timeout must reach the page as Code 28.
        String call = sale.awaitPageCall("javascript:setContainerError(", 15000);
        assertEquals(true, call.contains("'Code': '28'"));
    }
}
