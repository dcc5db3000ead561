/*
 * Shows a non-cancelable security warning when server certificate validation fails. The message
 * and buttons depend on CertificateSources.isLive(). In live mode the message gives the service
 * number and the error code, and both OK and Call go to CallSupportExitListener, which exits the
 * app. Otherwise the user is asked whether to accept the certificate, and both answers go to the
 * accept listener.
 */
package com.midavo.mobile.bams;

import android.app.AlertDialog;

import com.midavo.mobile.bams.branding.BrandingSettings;
import com.midavo.mobile.bams.device2.ErrorCode;
import com.midavo.mobile.bams.device2.CertificateSources;

final class CertificateErrorRunnable implements Runnable
{
    final CallSupportExitListener clickListener;
    final CertificateDialogListener acceptListener;

    CertificateErrorRunnable(CallSupportExitListener clickListener, CertificateDialogListener acceptListener)
    {
        this.clickListener = clickListener;
        this.acceptListener = acceptListener;
    }

    public final void run()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AbstractActivity.currentActivity);
        AlertDialog alert = builder.create();
        alert.setTitle(AbstractActivity.currentActivity.getString(R.string.SECURITY_WARNING));
        // In live mode the user is offered no way to accept the certificate; the only choices are
        // OK or calling support.
        if (CertificateSources.isLive())
        {
            alert.setMessage(String.format(AbstractActivity.currentActivity.getString(R.string.certificate_error_message), new Object[] {
                BrandingSettings.getInstance().getServiceNumber(), ErrorCode.ERROR_SERVER_CERTIFICATE_VALIDATION_ERROR.toString()
            }));
            // OK is the negative button and Call is the neutral one. The listener tells them apart
            // only by the neutral id and dials only for Call.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AbstractActivity.currentActivity.getString(R.string.OK), clickListener);
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, AbstractActivity.currentActivity.getString(R.string.CALL), clickListener);
        } else
        {
            alert.setMessage(AbstractActivity.currentActivity.getString(R.string.accept_certificate_message));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AbstractActivity.currentActivity.getString(R.string.YES), acceptListener);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AbstractActivity.currentActivity.getString(R.string.NO), acceptListener);
        }
        // The dialog is non-cancelable and uses the shared key listener, so the user must pick one
        // of the buttons.
        alert.setCancelable(false);
        alert.setOnKeyListener(AbstractActivity.keyListener);
        alert.show();
    }
}
