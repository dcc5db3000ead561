/*
 * Builds the branding request XML and parses the branding reply into one shared static instance,
 * which parse both replaces and returns. Reading a ContactNumber element also stores its text as
 * the phone_number_branded application property, so that value outlives the returned object.
 * Result fields go to the XmlMessage base through its setters.
 */
package com.midavo.mobile.bams.trust;

import com.midavo.mobile.bams.device2.AppProperties;
import com.midavo.mobile.bams.device2.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BrandingDetailsResponse extends XmlMessage
{

	private String contactNumber;
	/**
	 * Shared by every call to parse. It starts as an empty instance, so parse always returns a
	 * non-null object.
	 */
	private static BrandingDetailsResponse instance;
	
	static
	{
		instance = new BrandingDetailsResponse();
	}
	
	public static String buildRequest(final String brand)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<BrandingDetailsRequest>");
			builder.append("<ApplicationBrand>").append(brand).append("</ApplicationBrand>");
		builder.append("</BrandingDetailsRequest>");
		return builder.toString();
	}
	

	public static BrandingDetailsResponse parse(final String xmlContent)
	{
		// Null or blank input resets the shared instance to an empty one and returns it. The other
		// response classes here return null in this case.
		if(xmlContent == null || xmlContent.trim().length() == 0)
    	{
			instance = new BrandingDetailsResponse();
    		return instance;
    	}
		try 
    	{
    		XmlPullParser parser = XmlMessage.createParser(true);
			parser.setInput(new ByteArrayInputStream(xmlContent.getBytes("utf-8")), "utf-8");
			int evtCode = parser.getEventType();
			while (evtCode != XmlPullParser.END_DOCUMENT)
			{
				if (evtCode == XmlPullParser.START_TAG)
				{
					// Each BrandingDetailsResponse tag starts a fresh instance. Elements seen
					// before that tag, or when it is absent, are written into whatever instance
					// the previous parse left behind.
					if("BrandingDetailsResponse".equalsIgnoreCase(parser.getName()))
					{
						instance = new BrandingDetailsResponse();						
					}
					else
					{
						final String name = parser.getName();
						if(name.equalsIgnoreCase("ContactNumber"))
						{
							if(XmlPullParser.TEXT == parser.next())
							{
								instance.contactNumber = parser.getText();
								// Stored in the application properties as soon as it is read, even
								// if parsing fails later.
								AppProperties.getInstance().setProperty("phone_number_branded", instance.contactNumber);
							}							
						}
						else if(name.equalsIgnoreCase("ResultCode"))
						{
							if(XmlPullParser.TEXT == parser.next())
							{
								instance.setResultCode(parser.getText());
							}							
						}
						else if(name.equalsIgnoreCase("ResultMessage"))
						{
							if(XmlPullParser.TEXT == parser.next())
							{
								instance.setResultMessage(parser.getText());
							}							
						}
						else if(name.equalsIgnoreCase("ResultCodeIntValue"))
						{
							if(XmlPullParser.TEXT == parser.next())
							{
								instance.setResultCodeIntValue(parser.getText());
							}							
						}
					}
				}
				evtCode = parser.next();
			}
    	}
		catch (XmlPullParserException e) 
		{
			AppLogger.error("MerchantApp", "Exception while parsing", e);
		}
    	catch (IOException e)
    	{
    		AppLogger.error("MerchantApp", "Exception while I/O operation", e);
		}    	
		return instance;
	}
	
	private BrandingDetailsResponse()
	{
		this.contactNumber = null;
		setResultCode(null);
		setResultCodeIntValue(null);
		setResultMessage(null);
	}

	public final String getContactNumber()
	{
		return contactNumber;
	}
	
}
