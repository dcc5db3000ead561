/*
 * Welcome screen whose demo, signup and activate buttons each start their screen and finish this
 * one. For an already activated install, onCreate either shows a certificate expiry alert or, when
 * Certificate Expiration is N, hides signup, relabels activate and sets Software Active to N. The
 * help text gets the branding service number appended when one is set. Back hides the keyboard and
 * ends the process.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.device2.AppProperties;

public class WelcomeActivity extends AbstractActivity implements View.OnClickListener {

    @Override
    public void onBackPressed() {
        // Clear the keyboard if it was used
        final View focusView = getCurrentFocus();
        // Stays null when nothing has focus, and hideKeyboard then receives null.
        IBinder iBinder = null;

        if(focusView != null) {
            iBinder = focusView.getWindowToken();
        }
        hideKeyboard(iBinder);
        // Back ends the whole process rather than returning to an earlier screen.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    public void onClick(final View v) {
        switch(v.getId()) {
            case R.id.demobutton:
                // Demo starts the sale screen without an isDemo extra, whereas
                // PinSaveClickListener passes false for the live path.
                final Intent demo = new Intent(this.getApplication(), LiveCreditSaleActivity.class);
                startActivity(demo);
                finish();
                break;
            case R.id.signupbutton:
                final Intent act = new Intent(getApplication(), SignupActivity.class);
                startActivity(act);
                finish();
                break;
            case R.id.activatebutton:
                final Intent key = new Intent(this, ActivationKeyPromptActivity.class);
                startActivity(key);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Must precede setContentView; setFeatureInt then places title_bar as the custom title.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.welcome);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        checkBluetooth();

        final Button demoButton = (Button) findViewById(R.id.demobutton);

        demoButton.setOnClickListener(this);

        final Button signupButton = (Button) findViewById(R.id.signupbutton);

        signupButton.setOnClickListener(this);

        final Button activateButton = (Button) findViewById(R.id.activatebutton);

        activateButton.setOnClickListener(this);
        final AppProperties props = AppProperties.getInstance();
        final String alreadyActivated = props.getProperty("AlreadyActivated");

        String certExpired = props.getProperty("Certificate Expiration");
        // AlreadyActivated counts only as a trimmed, case-insensitive Y; anything else, null
        // included, leaves the buttons unchanged.
        if ((alreadyActivated != null) && (alreadyActivated.trim().equalsIgnoreCase("Y"))) {
            // The alert shows unless the value is exactly N; for example Y with N gives the
            // reactivate layout, while Y with n or null gives the expiry alert.
            if ((certExpired == null) || (!certExpired.equals("N"))) {
                final ActivationClickListener createPinOk = new ActivationClickListener(this);
                final String strValue = getString(R.string.certificate_message_expiration);
                final String strOK = getString(R.string.OK);
                showAlertMessage(this, null, strValue,
                                 new int[]{AlertDialog.BUTTON_NEUTRAL},
                                 new String[]{strOK},
                                 new DialogInterface.OnClickListener[] {createPinOk},
                                 null);
            } else {
                signupButton.setVisibility(View.GONE);
                activateButton.setText(getString(R.string.welcome_screen_reactivate_text));
                // Splash later reads this key as the software status.
                AppProperties.setProperty("Software Active", "N");
            }
        }
        final BrandingSettings brandingSettings = BrandingSettings.getInstance();
        final String service = brandingSettings.getServiceNumber();

        // Without a service number the help text stays as laid out; otherwise it becomes that
        // text, a space, then the number.
        if(service != null) {
            final TextView txtQ = (TextView) findViewById(R.id.txtQuestions);
            final StringBuffer sb = new StringBuffer();

            sb.append(txtQ.getText());
            sb.append(" ");
            sb.append(service);
            txtQ.setText(sb.toString());
        }
    }
}
