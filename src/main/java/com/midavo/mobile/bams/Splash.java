/*
 * Chooses the startup path. If isDeviceRooted is true and isAndroidNetworkOperator is false,
 * SplashInitRunnable runs after 5 seconds and nothing else starts. Otherwise stored peripherals
 * are cleaned and restored, and SplashTimerRunnable and SplashCheckRunnable run on their own
 * threads. A successful result calls showSoftwareStatus, which passes the Software Active property
 * to SplashNavigateRunnable on the UI thread.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.midavo.mobile.bams.trust.HttpPostException;
import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.DeviceUtils;
import com.flurry.android.FlurryAgent;

public class Splash extends AbstractActivity {

    /**
     * Set only by handleError, when the error text equals HttpPostException's class name.
     */
    boolean licenseFound = false;

    /**
     * Tells the user that the device is rooted.
     */
    static void showRootedDialog(final Splash splash) {
        final AlertDialog dialog = new AlertDialog.Builder(splash).create();
        dialog.setTitle(splash.getString(R.string.rooted_title));
        dialog.setMessage(splash.getString(R.string.rooted_msg));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, splash.getString(R.string.OK), new RootedOkListener(splash));
        // The background is blurred rather than dimmed: FLAG_BLUR_BEHIND is added and dimAmount is
        // set to 0.
        final WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        attributes.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(attributes);
        dialog.show();
    }

    final void showSoftwareStatus() {
        final AppProperties appProperties = AppProperties.getInstance();
        final String key = "Software Active";
        String curState = appProperties.getProperty(key);
        final Runnable msg = new SplashNavigateRunnable(this, curState);

        runOnUiThread(msg);
    }

    @Override
    public final boolean handleError(final String threadName, final String fatalErrorMessage) {
        // Compares against the full class name, so fatalErrorMessage must not be null; the
        // superclass still handles every error.
        if(fatalErrorMessage.equals(HttpPostException.class.getName())) {
            licenseFound = true;
        }
        return super.handleError(threadName, fatalErrorMessage);
    }

    @Override
    public final boolean handleResult(final String threadName, final boolean result) {
        // Navigation starts only on success; either way the superclass supplies the return value.
        if(result) {
            showSoftwareStatus();
        }
        return super.handleResult(threadName, result);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the splash screen.
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.splash);

        // The rooted branch skips peripheral restore and branding; its delay uses a Handler
        // created on the UI thread in onCreate.
        if(DeviceUtils.isDeviceRooted() && !DeviceUtils.isAndroidNetworkOperator()) {
            new Handler().postDelayed(new SplashInitRunnable(this), 5000L);
        } else {
            DeviceUtils.removeMismatchedPeripherals();
            DeviceUtils.restoreCardReader();
            DeviceUtils.restorePrinter();
            new Thread(new SplashTimerRunnable(this)).start();

            // branding info is loaded in a background thread
            final Thread thread = new Thread(new SplashCheckRunnable(this));

            thread.setName("BRANDING_THREAD");
            thread.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start the Flurry session
        FlurryAgent.onStartSession(this, DeviceUtils.getApiKey());
    }
}
