/*
 * Holds a peripheral's serial number and type, and toXml renders them as a PeripheralPairRequest
 * element. Both elements are always written; string concatenation turns an unset field into the
 * text null.
 */
package com.midavo.mobile.bams.trust;

public final class PeripheralPairRequest {
	private String serialNumber;
	private String type;

	public final String toXml() {
		String strXML;

		strXML = "<PeripheralPairRequest>";
		strXML += "<SerialNumber>" + serialNumber + "</SerialNumber>";
		strXML += ("<Type>" + type + "</Type>");
		strXML += "</PeripheralPairRequest>";
		return strXML;
	}

	public final void setType(String tp) {
		type = tp;
	}

	public final void setSerialNumber(String ser) {
		serialNumber = ser;
	}
}
