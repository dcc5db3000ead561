package com.midavo.mobile.bams;

import example.paygateway.Gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the start and account screens as a user would, against the stand-in gateway: the device
 * (IMEI, phone number), typing, clicking, and waiting for the next screen or dialog while the
 * app's worker threads run.
 */
final class Screens {

    /**
     * Fixed test identity: activated() activates with KEY and creates PIN, and SecurityUtilsTest
     * uses its own IMEI and PIN.
     */
    static final String IMEI = "356938035643809";
    static final String KEY = "DEM-OKE-Y01";
    static final String PIN = "2468";

    private Screens() {
    }

    /** Starts the gateway and gives the device its IMEI and phone number. */
    static void device() {
        Gateway.start();
        Application app = RuntimeEnvironment.getApplication();
        // The app reads the device id and line number, and the shadow TelephonyManager refuses
        // those reads without these permissions, so they are granted before anything is launched.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS");
        setImei(IMEI);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("5550100");
        // The emulator's operator: Splash skips its root check ("su" runs on the test host).
        shadowOf(telephony).setNetworkOperatorName("Android");
    }

    static void setImei(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    /** Opens the screen that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The intent names the screen only by class name, so the class is loaded by that name;
            // the unchecked cast means a wrong T fails only where the caller assigns the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the screen is fully
            // shown when it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void click(Activity screen, int button) {
        // Idles after the click so work the click posts to the main looper has run before the
        // caller checks anything.
        screen.findViewById(button).performClick();
        idle();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        // Robolectric's main looper runs posted work only when idled, so results that worker
        // threads post back wait until this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 30 s for the next screen that the app starts. */
    static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        // 300 rounds of 100 ms give the 30 s limit; each round idles first so results posted from
        // worker threads are handled before checking.
        for (int i = 0; i < 300; i++) {
            idle();
            // Each call removes the intent it returns, so a started screen is seen by one caller
            // only.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep();
        }
        throw new AssertionError("no screen was started");
    }

    static Intent next(Class<? extends Activity> expected) {
        Intent next = next();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits up to 30 s for a dialog other than the one showing before. */
    static AlertDialog dialogAfter(AlertDialog before) {
        for (int i = 0; i < 300; i++) {
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by identity with the earlier dialog, and it must still be showing, so a
            // dismissed or older dialog never counts.
            if (latest != null && latest != before && latest.isShowing()) {
                return latest;
            }
            sleep();
        }
        throw new AssertionError("no dialog was shown");
    }

    static AlertDialog dialog() {
        // The baseline is whatever dialog is latest now, so a dialog already on screen is ignored
        // and only a later one is returned.
        return dialogAfter(ShadowAlertDialog.getLatestAlertDialog());
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Welcome, Activate, the key typed, Done: returns the screen that activation opens next. */
    static Intent activate(String key) {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        click(welcome, R.id.activatebutton);
        ActivationKeyPromptActivity prompt = open(next(ActivationKeyPromptActivity.class));
        type(prompt, R.id.key_activation_prompt, key);
        click(prompt, R.id.done_activation_prompt);
        Intent activation = next(ActivationActivity.class);
        // Baseline taken before the activation screen opens, so an error dialog raised while it is
        // created still counts as an answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open(activation);
        return waitForScreenOrDialog(before);
    }

    /** The next started screen, or null when a dialog came up first. */
    static Intent waitForScreenOrDialog(AlertDialog before) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300; i++) {
            idle();
            // A started screen is checked before a dialog, so when both appear in the same round
            // the screen wins.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != before && latest.isShowing()) {
                // Null tells the caller a dialog answered; it reads the dialog from
                // ShadowAlertDialog.
                return null;
            }
            sleep();
        }
        throw new AssertionError("activation gave no answer");
    }

    /** Types the PIN twice on the create-PIN screen and returns the dialog that follows. */
    static AlertDialog createPin(CreatePinActivity screen, String pin, String again) {
        // Baseline taken before typing, so only the dialog that Done raises is returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(screen, R.id.pinenter_pinOne, pin);
        type(screen, R.id.pinenter_pinTwo, again);
        click(screen, R.id.pinenter_Done);
        return dialogAfter(before);
    }

    /** A device activated with KEY and PIN, up to the live sale screen that it starts. */
    static Intent activated() {
        Intent createPin = activate(KEY);
        // The failure text is built before the assert runs; the null check keeps message() from
        // running when activation succeeded.
        assertNotNull("activation failed: " + (createPin == null ? message(ShadowAlertDialog.getLatestAlertDialog()) : ""), createPin);
        AlertDialog success = createPin(open(createPin), PIN, PIN);
        // The neutral button of the success dialog is what leads on to the live sale screen.
        click(success, AlertDialog.BUTTON_NEUTRAL);
        return next(LiveCreditSaleActivity.class);
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the waiting helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
