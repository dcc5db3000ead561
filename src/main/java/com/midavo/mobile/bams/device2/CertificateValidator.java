package com.midavo.mobile.bams.device2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;

import com.midavo.mobile.bams.AbstractActivity;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.branding.BrandingSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public final class CertificateValidator {

    /**
     * Returns null for any certificate that is not an X509Certificate, so callers may receive null
     * entries.
     */
    private static SslCertificate toSslCertificate(final Certificate certificate) {
        SslCertificate sslCertificate = null;

        try {
            final X509Certificate x509Certificate = (X509Certificate)certificate;

            sslCertificate = new SslCertificate(x509Certificate);
        }
        catch (final ClassCastException e) {
            AppLogger.debug("MidavoPay", "Unable to create SssCertificate from certificate: " + e.getMessage());
        }

        return sslCertificate;
    }

    /**
     * Shows the certificate error dialog
     *
     * @param activity
     */
    public static void showCertificateError(final Activity activity) {
        // The activity must be an AbstractActivity, or this cast throws before the dialog is
        // built.
        final DialogInterface.OnClickListener listener = new ErrorDialogListener ((AbstractActivity) activity);
        final DialogInterface.OnKeyListener keyListener = new SearchKeyListener ();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The format string takes the service number first and the error code second.
        final String message = String.format(activity.getString(R.string.certificate_error_message),
			BrandingSettings.getInstance().getServiceNumber(),
			ErrorCode.ERROR_SERVER_CERTIFICATE_VALIDATION_ERROR.toString());
        final AlertDialog dlg = builder.create();
        dlg.setTitle(activity.getString(R.string.SECURITY_WARNING));
        dlg.setMessage(message);
        // Both buttons share one listener; it exits the app for either, and the neutral button
        // first opens the dialer.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.OK), listener);
        dlg.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.CALL), listener);
        // Not cancelable, so Back cannot dismiss it; only the buttons close it.
        dlg.setCancelable(false);
        /**
         * Swallow the Search key while the dialog is shown
         */
        dlg.setOnKeyListener(keyListener);
        dlg.show();
    }

    /**
     * Returns true if the certificate is a known certificate for service
     *
     * @param certificate
     * @param connInfo
     * @return
     */
    public static boolean isCertificateKnown(
    		final SslCertificate certificate,
    		final ConnectionInfo connInfo) {
        boolean found = false;

        /**
         * Read in trusted certificates
         */
        final SslCertificate[] list = CertificateSources.loadCertificates(connInfo);
        // Stops at the first match; an empty list returns false. Both certificates are serialized
        // again on every pass.
        for (int i = 0; i < list.length && !found; i++) {
            final SslCertificate knownCertificate = list[i];

            AppLogger.debug("MidavoPay", "Comparing Cert1 = " + certificate.toString());
            AppLogger.debug("MidavoPay", "Comparing Cert2 = " + knownCertificate.toString());
            found = sameCertificateBytes(serializeCertificate(certificate), serializeCertificate(knownCertificate));
        }

        return found;
    }

    /**
     * Validates the received server certificate for the given URL
     *
     * @param certificate
     * @param url
     *
     * @return true if the certificate is valid, false otherwise
     */
    public static boolean isHostCertificateValid(final SslCertificate certificate,
    		final URL url) {
    	boolean valid = false;
    	// A null certificate or a null url leaves valid false.
    	if (null == certificate) {
            AppLogger.debug("MidavoPay", "isHostCertificateValid() received null certificate");
    	} else {
			if (null == url) {
	            AppLogger.debug("MidavoPay", "isHostCertificateValid() received null url");
			} else {
				final String host = url.getHost();
				// A host identified as a known certificate source is accepted with one of its known certificates
				ConnectionInfo source = CertificateSources.identifyHost(url);
				if (null != source) {
					if (!isCertificateKnown(certificate, source)) {
						return false;
					}
				}
				// Otherwise only a local "file:/" URL without host is accepted
				else if (!host.equalsIgnoreCase("") || !url.toExternalForm().startsWith("file:/")) {
					return false;
				}
				valid = true;
			}
    	}
        return valid;
    }

    /**
     * Compares two certificate byte arrays, starting from their first blank
     * character
     *
     * @param certificate1
     * @param certificate2
     *
     * @return true if the compared parts are equal, false otherwise
     */
    public static boolean sameCertificateBytes(final byte[] certificate1, final byte[] certificate2) {
        // A null or empty array on either side returns false.
        boolean found = false;

        try {
            // Start of the compared part of each array
            int index1 = 0;
            int index2 = 0;

            // Find the first blank character (0x20); the array length if
            // there is none
            if ((null != certificate1) && (certificate1.length != 0)
                    && (null != certificate2) && (certificate2.length != 0)) {

                // Bytes before the first blank are ignored. For example, {1,0x20,5} and
                // {9,9,0x20,5} both compare {0x20,5} and match.
                index1 = certificate1.length;
                for (int i = 0; i < certificate1.length; i++) {
                    if (certificate1[i] == 0x20) {
                        index1 = i;
                        break;
                    }
                }
                index2 = certificate2.length;
                for (int i = 0; i < certificate2.length; i++) {
                    if (certificate2[i] == 0x20) {
                        index2 = i;
                        break;
                    }
                }

                // If the compared parts have the same size, compare content
                if ((certificate1.length - index1) == (certificate2.length - index2)) {

                    found = true;
                    // Verify values
                    for (int i = 0; ((i < certificate1.length - index1) && found); i++) {

                        if (certificate1[i + index1] != certificate2[i + index2]) {
                            found = false;
                        }
                    }
                }
            }
        } catch (final Throwable throwable) {
            // Any throwable is logged and the result stays false.
            AppLogger.debug(null, throwable.getMessage());
        }

        return found;
    }


    /**
     * Validates the first certificate of the server chain for the given URL
     *
     * @param chain the certificate chain received from the server
     * @param url
     *
     * @return true if the certificate is valid, false otherwise
     */
    public static boolean validateHostCertificate(final Certificate[] chain,
    		final URL url) {
    	boolean valid = false;
        try {

            // Every failure is thrown into the shared catch, so the method returns false rather
            // than throwing.
            if (chain == null || chain.length <= 0) {
                throw new Exception("No certificates available from the server");
            }

            // An entry is null where toSslCertificate failed. A null first entry makes
            // isHostCertificateValid return false, and only that first entry decides the result.
            final SslCertificate [] certificates = new SslCertificate [chain.length];
            for (int i = 0; i < chain.length; i++) {
            	certificates [i] = toSslCertificate(chain[i]);
            }

            /**
             * Validate the server certificate against the URL
             */
            boolean certificateIsFound = isHostCertificateValid(certificates[0], url);

            if (!certificateIsFound) {
                throw new Exception("The server certificate does not match the expected certificate");
            }

            AppLogger.debug("MidavoPay", "Host certificate validated");
            valid = true;
        } catch (final Exception e) {
            AppLogger.debug("MidavoPay", "Exception occurred while validating the host certificate: " + e.getMessage());
        }
        return valid;
    }

    /**
     * Converts a certificate Object into a byte array.
     *
     * @param sslCert a certificate Object to be converted to byte array
     *
     * @return the certificate byte array
     */
    private static byte[] serializeCertificate(final SslCertificate sslCert) {
        // An IOException returns null, which sameCertificateBytes treats as no match.
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);

            // The field order must stay the same for every certificate so that the byte comparison
            // lines up. writeBytes keeps only the low byte of each char.
            oos.writeBytes(sslCert.getValidNotAfter());
            oos.writeBytes(sslCert.getValidNotBefore());
            oos.writeBytes(sslCert.getIssuedBy().getCName());
            oos.writeBytes(sslCert.getIssuedBy().getDName());
            oos.writeBytes(sslCert.getIssuedBy().getOName());
            oos.writeBytes(sslCert.getIssuedBy().getUName());
            oos.writeBytes(sslCert.getIssuedTo().getCName());
            oos.writeBytes(sslCert.getIssuedTo().getDName());
            oos.writeBytes(sslCert.getIssuedTo().getOName());
            oos.writeBytes(sslCert.getIssuedTo().getUName());
            oos.flush();

            oos.close();
            bytes = baos.toByteArray();

        } catch (final IOException e) {
            AppLogger.error("MidavoPay::serializeSSLCertificateObject", e.getLocalizedMessage(), e);
        }
        return bytes;
    }

}
