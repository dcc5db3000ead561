/*
 * Parses a signature-capture reply into a response object. parse ignores everything before the
 * SignatureCaptureResponse element, then copies the text right after each ResultCode,
 * ResultCodeIntValue or ResultMessage tag, matching names without regard to case. The code and
 * message go into this class's own fields, and the integer code goes into the XmlMessage base.
 */
package com.midavo.mobile.bams.trust;

import com.midavo.mobile.bams.device2.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps its own result code and message fields, so getResultCode, getResultMessage and the
 * setters use these rather than the base fields.
 */
public final class SignatureCaptureResponse extends XmlMessage
{
	
	private String resultCode;
	private String resultMessage;

	public static SignatureCaptureResponse parse(final String content) {
		if (content == null || content.trim().length() == 0) {
			// Null or blank input gives null, and so does a document without the root element.
			return null;
		}
		SignatureCaptureResponse response = null;
		try {
			XmlPullParser parser = XmlMessage.createParser(true);
			parser.setInput(new ByteArrayInputStream(content.getBytes("utf-8")), "utf-8");
			int evtCode = parser.getEventType();
			while (evtCode != XmlPullParser.END_DOCUMENT) {
				if (evtCode == XmlPullParser.START_TAG) {
					if ("SignatureCaptureResponse".equalsIgnoreCase(parser.getName())) {
						response = new SignatureCaptureResponse();
					} else if (response != null) {
						final String name = parser.getName();
						final int next = parser.next();
						if (name.equalsIgnoreCase("ResultCode")) {
							if (XmlPullParser.TEXT == next) {
								// Assigned directly rather than through setResultCode; both reach
								// the same field.
								response.resultCode = parser.getText();
							}
						} else if (name.equalsIgnoreCase("ResultCodeIntValue")) {
							if (XmlPullParser.TEXT == next) {
								response.setResultCodeIntValue(parser.getText());
							}
						} else if (name.equalsIgnoreCase("ResultMessage")) {
							if (XmlPullParser.TEXT == next) {
								response.resultMessage = parser.getText();
							}
						}
						// Example: if an unrecognised wrapper tag is followed at once by
						// ResultCode, that tag is processed in the next pass instead of being
						// skipped.
						if (XmlPullParser.START_TAG == next) {
							// A child's start tag was read above; it is handled in the next pass
							evtCode = next;
							continue;
						}
					}
				}
				evtCode = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Malformed XML stops the walk, but the response built so far is still returned, which
			// may be partial or null.
			AppLogger.error("MerchantApp", "Exception while parsing", e);
		} catch (IOException e) {
			AppLogger.error("MerchantApp", "Exception while I/O operation", e);
		}
		return response;
	}

	/**
	 * Returns the code read by this class's parse, not the base field.
	 */
	@Override
	public final String getResultCode() {
		return resultCode;
	}

	@Override
	public final String getResultMessage() {
		return resultMessage;
	}
    
    @Override
    public final void setResultCode(String aResultCode)
    {
    	resultCode = aResultCode;
    }

    @Override
    public final void setResultMessage(String aResultMessage)
    {
    	resultMessage = aResultMessage;
    }

}
