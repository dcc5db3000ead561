/*
 * Parses a PeripheralPairResponse XML reply into an object that holds the Bluetooth number and
 * PIN, while the XmlMessage base keeps the result fields. parse walks the pull-parser events and
 * ignores everything until the root element appears. After that it reads the text that directly
 * follows each known child tag, matching names without regard to case.
 */
package com.midavo.mobile.bams.trust;

import com.midavo.mobile.bams.device2.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PeripheralPairResponse extends XmlMessage {
	private String bluetoothNumber;
	private String pin;

	public static PeripheralPairResponse parse(final String xmlContent) {
		if (xmlContent == null || xmlContent.trim().length() == 0) {
			// Null or blank input gives null, and so does a document with no
			// PeripheralPairResponse element.
			return null;
		}
		PeripheralPairResponse response = null;
		try {
			XmlPullParser parser = XmlMessage.createParser(true);
			parser.setInput(new ByteArrayInputStream(xmlContent
					.getBytes("utf-8")), "utf-8");
			int evtCode = parser.getEventType();
			while (evtCode != XmlPullParser.END_DOCUMENT) {
				if (evtCode == XmlPullParser.START_TAG) {
					if ("PeripheralPairResponse".equalsIgnoreCase(parser.getName())) {
						response = new PeripheralPairResponse();
					} else if (response != null) {
						final String name = parser.getName();
						final int nextEvt = parser.next();
						if (name.equalsIgnoreCase("BluetoothNumber")) {
							// An empty PIN or BluetoothNumber element yields an END_TAG event
							// here, so the field stays null.
							if (XmlPullParser.TEXT == nextEvt) {
								response.bluetoothNumber = parser.getText();
							}
						} else if (name.equalsIgnoreCase("PIN")) {
							if (XmlPullParser.TEXT == nextEvt) {
								response.pin = parser.getText();
							}
						} else if (name.equalsIgnoreCase("ResultCode")) {
							if (XmlPullParser.TEXT == nextEvt) {
								response.setResultCode(parser.getText());
							}
						} else if (name.equalsIgnoreCase("ResultMessage")) {
							if (XmlPullParser.TEXT == nextEvt) {
								response.setResultMessage(parser.getText());
							}
						} else if (name.equalsIgnoreCase("ResultCodeIntValue")) {
							if (XmlPullParser.TEXT == nextEvt) {
								response.setResultCodeIntValue(parser.getText());
							}
						}
						// Example: when a wrapper element is followed at once by ResultCode,
						// next() has already returned the ResultCode start tag. Skipping the
						// loop's own next() keeps that tag from being passed over.
						if (XmlPullParser.START_TAG == nextEvt) {
							// A child's start tag was read above; it is handled in the next pass
							evtCode = nextEvt;
							continue;
						}
					}
				}
				// A parse error ends the walk, but whatever response was built so far is still
				// returned, possibly only partly filled.
				evtCode = parser.next();
			}
		} catch (XmlPullParserException e) {
			AppLogger.error("MerchantApp", "Exception while parsing", e);
		} catch (IOException e) {
			AppLogger.error("MerchantApp", "Exception while I/O operation", e);
		}
		return response;
	}
	
	public final String getBluetoothNumber() {
		return bluetoothNumber;
	}
	
	public final String getPin() {
		return pin;
	}
}
