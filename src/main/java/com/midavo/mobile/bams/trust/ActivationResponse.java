package com.midavo.mobile.bams.trust;

import com.midavo.mobile.bams.device2.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Models the response part of the activation process
 * be composition this type contains a certificate as 
 * well as code and message in the result block
 * 
 */
public final class ActivationResponse extends XmlMessage
{

    /**
     * Certificate representation
     */
    private String certificate;

    /**
     * Instances are only created by {@link #parse(String)}
     */
    private ActivationResponse()
    {
    }
    
    /**
     * Builds a response from activation XML; returns null for null or blank input, or when no
     * ActivationResponse element is seen; elements before it are skipped.
     */
    public static final ActivationResponse parse(final String xmlContent)
    {
    	// Blank input never reaches the parser, so an empty body yields null rather than a parser
    	// error.
    	if(xmlContent == null || xmlContent.trim().length() == 0)
    	{
    		return null;
    	}
    	ActivationResponse response = null;
    	try 
    	{
    		XmlPullParser parser = XmlMessage.createParser(true);
			// The string is encoded as UTF-8 and the parser is told the same encoding, so both
			// sides agree on the bytes.
			parser.setInput(new ByteArrayInputStream(xmlContent.getBytes("utf-8")), "utf-8");
			int evtCode = parser.getEventType();
			while (evtCode != XmlPullParser.END_DOCUMENT)
			{
				if (evtCode == XmlPullParser.START_TAG)
				{
					// Element names are matched ignoring case, so "activationresponse" also starts
					// a new instance.
					if("ActivationResponse".equalsIgnoreCase(parser.getName()))
					{
						response = new ActivationResponse();						
					}
					else if(response != null)
					{
						final String name = parser.getName();
						// The event after a start tag is read here; only a TEXT event carries the
						// element's value, so empty elements leave the field unchanged.
						final int nextEvt = parser.next();
						if(name.equalsIgnoreCase("ResultCodeIntValue"))
						{
							if(XmlPullParser.TEXT == nextEvt)
							{
								response.setResultCodeIntValue(parser.getText());
							}							
						}
						else if(name.equalsIgnoreCase("ResultCode"))
						{
							if(XmlPullParser.TEXT == nextEvt)
							{
								response.setResultCode(parser.getText());
							}
						}
						else if(name.equalsIgnoreCase("ResultMessage"))
						{
							if(XmlPullParser.TEXT == nextEvt)
							{
								response.setResultMessage(parser.getText());
							}
						}
						else if(name.equalsIgnoreCase("Certificate")) 
						{
							if(XmlPullParser.TEXT == nextEvt)
							{
								String certText = parser.getText();
								if(certText.contains("&#xD;"))
								{
									// Removes the literal carriage-return entity text left inside
									// the certificate body.
									certText = certText.replaceAll("&#xD;", "");
								}
								// Adds the PEM header and footer only when the text lacks the
								// exact header with a newline, so an already wrapped certificate
								// is kept as is.
								if(!certText.startsWith("-----BEGIN CERTIFICATE-----\n"))
								{
									StringBuffer buffer = new StringBuffer();
									buffer.append("-----BEGIN CERTIFICATE-----\n"); 
									buffer.append(certText);
									buffer.append("\n-----END CERTIFICATE-----");
									certText = buffer.toString();
								}
								
								response.certificate = certText;
							}
						}
						if(XmlPullParser.START_TAG == nextEvt)
						{
							// A child's start tag was read above; it is handled in the next pass
							evtCode = nextEvt;
							continue;
						}
					}					
				}	
				evtCode = parser.next();
			}
		} 
    	catch (XmlPullParserException e) 
		{
			// Parse and I/O errors are logged, and whatever was filled in before the error is
			// still returned.
			AppLogger.error("MerchantApp", "Exception while parsing", e);
		}
    	catch (IOException e)
    	{
    		AppLogger.error("MerchantApp", "Exception while I/O operation", e);
		}    	
		return response;
    }

    /**
     * Access to this field will be indirect
     * @return Certificate text with PEM header and footer
     */
    public final String getCertificate()
    {
        return certificate;
    }


}
