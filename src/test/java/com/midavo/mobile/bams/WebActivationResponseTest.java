package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midavo.mobile.bams.trust.ActivationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activation answer that ActivationActivity reads: ResultCode decides, Certificate is kept. */
@RunWith(RobolectricTestRunner.class)
public class WebActivationResponseTest {

    @Test
    public void readsResultCodeAndArmoursTheCertificate() {
        ActivationResponse response = ActivationResponse.parse("<ActivationResponse>\n"
                + "<ResultCode>0</ResultCode>"
                + "<ResultMessage>OK</ResultMessage><Certificate>MIIBAAA=</Certificate></ActivationResponse>");
        assertEquals("0", response.getResultCode());
        assertEquals("OK", response.getResultMessage());
        // The bare base64 is wrapped in PEM header and footer lines joined by newlines.
        assertEquals("-----BEGIN CERTIFICATE-----\nMIIBAAA=\n-----END CERTIFICATE-----", response.getCertificate());
    }

    @Test
    public void readsTheResultBlockAndNothingBeforeTheResponse() {
        // Without the ActivationResponse root the parse returns null, even if a ResultCode is
        // present.
        assertNull(ActivationResponse.parse("<ResultCode>0</ResultCode>"));
        // ResultCode and ResultMessage nested in a Result block are read as if direct children.
        ActivationResponse response = ActivationResponse.parse("<ActivationResponse><Result><ResultCode>0</ResultCode>"
                + "<ResultMessage>OK</ResultMessage></Result></ActivationResponse>");
        assertEquals("0", response.getResultCode());
        assertEquals("OK", response.getResultMessage());
    }
}
