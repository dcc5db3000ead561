package com.midavo.mobile.bams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.midavo.mobile.bams.device.DeviceManager;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.midavo.mobile.bams.device2.ObjectCache;
import com.midavo.mobile.bams.handler.MidavoWebViewReceiptScriptInjector;
import com.midavo.mobile.bams.trust.SecureHttpClient;
import com.midavo.mobile.bams.trust.SignatureCaptureResponse;

import example.paygateway.Gateway;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The receipt page's signature: the signature screen draws, clears and submits, the sale screen
 * uploads the PNG under the page's ReceiptID, which the gateway keeps, and offers the printer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaleSignatureTest {

    /**
     * One stroke, down, move and up, over 100 ms inside the pad's bounds, so the pad has something
     * to draw.
     */
    private static void stroke(SignatureCaptureView pad) {
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, h / 3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2f, h / 2f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 3 * w / 4f, h / 3f, 0));
    }

    private static boolean sameRows(ArrayList<?> a, ArrayList<?> b) {
        // True only when every row's bytes match and both lists have the same number of rows.
        for (int i = 0; i < a.size(); i++) {
            if (!java.util.Arrays.equals((byte[]) a.get(i), (byte[]) b.get(i))) {
                return false;
            }
        }
        return a.size() == b.size();
    }

    @Test
    public void signatureIsDrawnClearedSubmittedAndUploadedForTheReceipt() {
        Screens.device();
        LiveCreditSaleActivity sale = Screens.open(LiveCreditSaleActivity.class);
        // The nanoTime suffix keeps the receipt ID distinct from those of earlier uploads the
        // gateway stub holds.
        String receiptId = "S" + System.nanoTime();
        MidavoWebViewReceiptScriptInjector page = (MidavoWebViewReceiptScriptInjector) shadowOf(sale.webView).getJavascriptInterface("SCRIPT_INTERFACE");
        page.setReceiptID(receiptId);
        // The receipt asks for both the signature and the printer.
        page.setDevice("SignatureCapture,Printer");
        SaleScreen.choosePrinter("Woosim", IscLink.ADDRESS);
        // The printer is chosen and restored before the message is sent, so the print offer can
        // follow the upload.
        DeviceUtils.restorePrinter();
        sale.uiHandler.sendEmptyMessage(9);
        Screens.idle();
        Intent ask = shadowOf(sale).getNextStartedActivityForResult().intent;
        SignatureCaptureActivity sign = Screens.open(ask);
        SignatureCaptureView pad = (SignatureCaptureView) ((LinearLayout) sign.findViewById(R.id.signature_canvasGroup)).getChildAt(0);
        // The rows of the untouched pad, kept for comparison with the pad after a stroke and after
        // a clear.
        ArrayList<?> blank = pad.getBitmapRows(384);

        stroke(pad);
        assertEquals(false, sameRows(blank, pad.getBitmapRows(384)));
        // Clear must bring the pad back to exactly the blank rows.
        Screens.click(sign, R.id.sigcap_clear);
        assertEquals(true, sameRows(blank, pad.getBitmapRows(384)));
        stroke(pad);
        Screens.click(sign, R.id.sigcap_submit);

        Intent result = shadowOf(sign).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertEquals(false, sameRows(blank, (ArrayList<?>) result.getSerializableExtra("result_signature_bitmap")));
        shadowOf(sale).receiveResult(ask, Activity.RESULT_OK, result);
        SaleScreen.await("the upload", () -> Gateway.start().signature(receiptId) != null, 20000);
        // The upload must send the bytes cached under CAPTURED_SIGNATURE_IMAGE_BYTES, unchanged.
        assertArrayEquals((byte[]) ObjectCache.getInstance().get("CAPTURED_SIGNATURE_IMAGE_BYTES"), Gateway.start().signature(receiptId));
        // then the printer is offered
        assertEquals(sale.getString(R.string.do_you_want_to_print_receipt), Screens.message(ShadowAlertDialog.getLatestAlertDialog()));
        // Releases the printer so the next test does not inherit it.
        DeviceManager.getInstance().setPrinter(null);
    }

    @Test
    public void theUploadsReplyKeepsItsResultCodes() {
        SignatureCaptureResponse reply = SignatureCaptureResponse.parse("<SignatureCaptureResponse><ResultCode>0</ResultCode>"
                + "<ResultCodeIntValue>0</ResultCodeIntValue><ResultMessage>OK</ResultMessage></SignatureCaptureResponse>");
        assertEquals("0", reply.getResultCode());
        assertEquals("0", reply.getResultCodeIntValue());
        assertEquals("OK", reply.getResultMessage());
    }

    @Test
    public void aReceiptIdBeyondAsciiIsUploadedAsItIs() {
        Screens.device();
        Gateway.start();
        // Starts with the PNG file signature. Its CR, LF, 0x1a and 0 bytes would be changed by any
        // text conversion on the way.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0};
        ObjectCache.getInstance().put("CAPTURED_SIGNATURE_IMAGE_BYTES", png);
        // The "ç" takes the ID beyond ASCII, and the gateway must keep it as it is.
        String receiptId = "Reçu-" + System.nanoTime();
        LiveCreditSaleActivity.uploadSignature(receiptId);
        assertArrayEquals(png, Gateway.start().signature(receiptId));
    }

    @Test
    public void aServerThatNeverAnswersReleasesTheUpload() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket mute = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (Socket accepted = mute.accept()) {
                    // Accepts the connection and holds it open without ever answering.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (Exception e) {
                }
            });
            // A daemon thread so the stuck server cannot keep the JVM alive.
            server.setDaemon(true);
            server.start();
            Thread upload = new Thread(() -> {
                try {
                    SecureHttpClient.getInstance().post("https://127.0.0.1:" + mute.getLocalPort(), "x", "<x/>");
                } catch (Exception e) {
                }
            });
            upload.setDaemon(true);
            upload.start();
            // The post must give up within 120 seconds, by returning or throwing. Its outcome is
            // ignored, and only the thread's end is checked.
            upload.join(120000);
            assertFalse(upload.isAlive());
        }
    }
}
