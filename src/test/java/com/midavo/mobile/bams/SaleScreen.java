package com.midavo.mobile.bams;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.midavo.mobile.bams.device.DeviceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The sale screen in demo mode with the peripherals chosen in Settings, and the waits a test needs
 * while the reader threads run and the main looper is idled.
 */
final class SaleScreen {
    final LiveCreditSaleActivity activity;

    private SaleScreen(LiveCreditSaleActivity activity) {
        this.activity = activity;
    }

    /** Saves the card reader as SettingsActivity does, with a read timeout in seconds. */
    static void chooseCardReader(String name, String address, int timeoutSeconds) {
        // The reader held by DeviceManager is dropped before its settings change.
        DeviceManager.getInstance().setReader(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_card_reader_enabled", true)
                .putString("settings_card_reader_name", name)
                .putString("settings_card_reader_address", address)
                .putString("settings_card_reader_timeout", String.valueOf(timeoutSeconds))
                .commit();
    }

    static void choosePrinter(String name, String address) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_printer_enabled", true)
                .putString("settings_printer_name", name)
                .putString("settings_printer_address", address)
                .commit();
    }

    static SaleScreen open() {
        return new SaleScreen(Robolectric.buildActivity(LiveCreditSaleActivity.class).setup().get());
    }

    /** The sale screen with the card reader chosen in Settings, connected as the page's card read does. */
    static SaleScreen reading(String name, String address, int timeoutSeconds) {
        chooseCardReader(name, address, timeoutSeconds);
        SaleScreen sale = open();
        sale.activity.connectCardReader();
        return sale;
    }

    /** Idles the main looper (its clock moving on) until the condition holds. */
    static void await(String what, BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. Each round moves the looper clock on 250 ms and sleeps
        // 20 ms so the reader threads can run.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    String lastPageCall() {
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // An empty string stands in for no load, so startsWith can be called on the result.
        return url == null ? "" : url;
    }

    /** The script call the page got that starts with the prefix, once it comes. */
    String awaitPageCall(String prefix, long millis) {
        await(prefix, () -> lastPageCall().startsWith(prefix), millis);
        return lastPageCall();
    }

    /** The card JSON handed to the page's setSharedBuffer. */
    JSONObject awaitCardJson(long millis) throws Exception {
        String call = awaitPageCall("javascript:setSharedBuffer(", millis);
        // Cuts the prefix and the trailing ");" to leave the card JSON.
        return new JSONObject(call.substring("javascript:setSharedBuffer(".length(), call.length() - 2))
                .getJSONObject("CardReader");
    }

    /** The message of the alert the screen shows, once there is one. */
    String awaitAlert(long millis) {
        await("an alert", () -> activity.alertDialog != null && activity.alertDialog.isShowing(), millis);
        return String.valueOf(shadowOf(activity.alertDialog).getMessage());
    }

    void close() {
        // Both device singletons are cleared so the next test starts with no reader or printer.
        activity.finish();
        DeviceManager.getInstance().setReader(null);
        DeviceManager.getInstance().setPrinter(null);
    }
}
