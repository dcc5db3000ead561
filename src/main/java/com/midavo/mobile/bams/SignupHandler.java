/*
 * Runs signup screen actions, chosen by the message code, on the handler's thread. Code 19 fills
 * the signup page: it passes a padded buffer built from the device IMEI to setSharedBuffer and
 * fills the phone field. Code 20 shows a thank-you dialog that leads to WelcomeActivity. Code 17
 * hides the WebView. Code 21 hides it after showing a network error. Codes 26 and 28 open the URI
 * held in msg.obj, and code 28 also finishes the activity.
 */
package com.midavo.mobile.bams;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.device2.DeviceUtils;

final class SignupHandler extends Handler
{
    final SignupActivity activity;

    SignupHandler(SignupActivity activity)
    {
        this.activity = activity;
    }

    public final void handleMessage(Message msg)
    {
        String phoneNumber;
        switch (msg.what)
        {
        case 19:
            phoneNumber = DeviceUtils.getPhoneNumber(activity);
            // A number that fails validation is replaced by an empty string, so the page field is
            // set to blank instead of to bad input.
            if (!DeviceUtils.isValidPhoneNumber(phoneNumber))
                phoneNumber = "";
            activity.webView.setVisibility(View.VISIBLE);
            activity.webView.setClickable(true);
            String hardwareInfoPaddedBuffer = DeviceUtils.buildPaddedMessage(DeviceUtils.getPhoneIMEI(activity));
            // The WebView is made visible and clickable before the scripts run. setSharedBuffer
            // receives the padded hardware buffer, an empty second argument and the platform name.
            activity.webView.loadUrl("javascript:setSharedBuffer('" + hardwareInfoPaddedBuffer + "','','Android');");
            try
            {
                // Waits 100 ms between the two script loads. An interrupt only logs an error, and
                // the phone number is still filled in.
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                AppLogger.error("MidavoPay", "InterruptedException - while sleep mode for device", e);
            }
            // Quoted, so the script gets the number as text; a valid number holds no quote.
            activity.webView.loadUrl("javascript:document.forms[0].txt_PhoneNumber.value='" + phoneNumber + "';");
            break;

        case 20:
            activity.webView.setVisibility(View.VISIBLE);
            activity.webView.setClickable(true);
            DialogInterface.OnClickListener listener = new WelcomeRedirectListener(this);
            // There is one neutral OK button with WelcomeRedirectListener and a null cancel
            // listener. AlertDialogRunnable makes such a dialog non-cancelable, so only OK closes
            // it.
            activity.showAlertMessage(activity, activity.getString(R.string.THANK_YOU), activity.getString(R.string.signup_success_message), new int[] {
                DialogInterface.BUTTON_NEUTRAL
            }, new String[] {
                activity.getString(R.string.OK)
            }, new DialogInterface.OnClickListener[] {
                listener
            }, null);
            break;

        case 17:
            activity.webView.setVisibility(View.INVISIBLE);
            activity.webView.setClickable(false);
            break;

        case 26:
            Intent dialIntent = new Intent(Intent.ACTION_VIEW);
            // msg.obj must be a String URI; ACTION_VIEW lets the system pick the app that handles
            // it.
            dialIntent.setData(Uri.parse((String)msg.obj));
            activity.startActivity(dialIntent);
            break;

        case 28:
            Intent email = new Intent(Intent.ACTION_VIEW);
            email.setData(Uri.parse((String)msg.obj));
            email.addCategory(Intent.CATEGORY_BROWSABLE);
            // Unlike code 26, this case also finishes SignupActivity after starting the viewer.
            activity.startActivity(email);
            activity.finish();
            break;

        case 21:
            SignupActivity.showNetworkError(activity, msg);
            activity.webView.setVisibility(View.INVISIBLE);
            break;

        case 22:
            // Calls AbstractActivity.postToUiThread with the label "SIGNUP_SECURITY_THREAD".
            AbstractActivity.postToUiThread("SIGNUP_SECURITY_THREAD");
            break;
        }
    }
}
