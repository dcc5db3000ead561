package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.midavo.mobile.bams.standin.IscDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The peripheral test screen against the stand-in ISC printer with card reader: Init at the typed
 * address, then the printer and reader buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTestScreenTest {
    private IscLink link;
    private PeripheralTestActivity screen;

    @Before
    public void setUp() {
        link = new IscLink();
        screen = Robolectric.buildActivity(PeripheralTestActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.BluetoothAddressEditText)).setText(IscLink.ADDRESS);
        click(R.id.InitButton);
    }

    @After
    public void tearDown() {
        link.close();
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
    }

    @Test
    public void printsTheWholeTestReceipt() {
        click(R.id.ConnectButton);
        click(R.id.PrintButton);

        assertTrue(link.device.printedLines().get(0).text.trim().startsWith("SAMPLE STORE"));
        assertTrue(printed("Amount:"));
        assertTrue(printed("Auth ID:"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h200dp")
    public void signatureFromSignIsPrinted() {
        click(R.id.SignButton);
        ShadowActivity.IntentForResult sign = shadowOf(screen).getNextStartedActivityForResult();
        SignatureCaptureActivity capture = Robolectric.buildActivity(SignatureCaptureActivity.class, sign.intent).setup().get();
        capture.findViewById(R.id.sigcap_submit).performClick();
        shadowOf(screen).receiveResult(sign.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        click(R.id.ConnectButton);
        click(R.id.PrintButton);

        assertEquals(screen.receiptSignature.size(), link.device.printedSignatureRows().size());
        assertTrue(screen.receiptSignature.size() > 0);
    }

    @Test
    public void disableStopsTheRead() {
        click(R.id.EnableCardReaderButton);
        SaleScreen.await("the card read", link.device::isReadPending, 10000);
        SaleScreen.await("the reader thread", this::readerThreadReading, 10000);

        click(R.id.DisableCardReaderButton);

        SaleScreen.await("the read to stop", () -> !link.device.isReadPending(), 10000);
    }

    /** The reader's own thread has taken the read (its flag is package-private to the reader). */
    private boolean readerThreadReading() {
        try {
            java.lang.reflect.Field reading = screen.cardReader.getClass().getSuperclass().getDeclaredField("disableAfterRead");
            reading.setAccessible(true);
            return reading.getBoolean(screen.cardReader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean printed(String start) {
        for (IscDevice.Line line : link.device.printedLines()) {
            if (line.text.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
