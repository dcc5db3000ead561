/*
 * Gathers a receipt ID, user name, signature bytes, data type and image extension, and toXml
 * renders them as one SignatureCaptureRequest element. The signature bytes are Base64-encoded.
 */
package com.midavo.mobile.bams.trust;

import android.util.Base64;

public final class SignatureCaptureRequest
{
	private String receiptId;
	private String userName;

	private byte[] signatureData;
	private int dataType;
	private String imageExt;

	public final String toXml()
	{
		String strXML;

		strXML = "<SignatureCaptureRequest>";
		strXML += "<ReceiptID>" + receiptId + "</ReceiptID>";
		strXML += "<UserName>" + userName + "</UserName>";
		// NO_WRAP leaves out line breaks, so the encoded signature stays one unbroken text value.
		strXML += "<SignatureData>"
				+ new String(Base64.encode(signatureData, Base64.NO_WRAP))
				+ "</SignatureData>";
		strXML += ("<DataType>" + dataType + "</DataType>");
		strXML += "<ImageExt>" + imageExt + "</ImageExt>";
		strXML += "</SignatureCaptureRequest>";
		return strXML;
	}

	public final void setDataType(int tp)
	{
		dataType = 1;
	}

	public final void setReceiptId(String rc)
	{
		// ReceiptId is a String
		receiptId = rc;
	}

	public final void setSignatureData(byte[] sDat)
	{
		signatureData = sDat;
	}

	public final void setUserName(String usr)
	{
		userName = usr;
	}

	public final void setImageExt(String ext)
	{
		imageExt = ext;
	}
}
