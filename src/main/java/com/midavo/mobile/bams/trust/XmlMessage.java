package com.midavo.mobile.bams.trust;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base type of the response models; holds the result code, its integer-value text and the result
 * message read from each response's result elements.
 */
public abstract class XmlMessage
{

    /**
     * Creates the pull parser used by the response classes, namespace-aware when asked
     * @return Instance of {@link XmlPullParser}
     * @throws XmlPullParserException when no parser can be created
     */
    protected static XmlPullParser createParser(boolean nsAware) throws XmlPullParserException
    {
        // A new factory is made on every call, so parsers are never shared between parse runs.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(nsAware);
        XmlPullParser parser = factory.newPullParser();
        return parser;
    }

    /**
     * All three result fields stay null until a parse finds the matching element with text
     * content.
     */
    private String resultCode;
    private String resultCodeIntValue;
    private String resultMessage;

    /**
     * Gets the status message part of the response
     * @return Result message
     */
    public String getResultMessage()
    {
        return resultMessage;
    }

    /**
     * Gets the result code of the response
     * @return ResultCode field from response
     */
    public String getResultCode()
    {
        return resultCode;
    }

    /**
     * Sets the result code of the response
     * @param aResultCode
     */
    public void setResultCode(String aResultCode)
    {
        resultCode = aResultCode;
    }

    /**
     * Allows derived classes to access result code integer value
     * @return ResultCodeIntValue field from response
     */
    public final String getResultCodeIntValue()
    {
        return resultCodeIntValue;
    }

    /**
     * Sets the result message of the responses
     * @param aResultMessage
     */
    public void setResultMessage(String aResultMessage)
    {
        resultMessage = aResultMessage;
    }

    /**
     * Sets result code value as found in the response
     */
    public final void setResultCodeIntValue(String aResultCodeInt)
    {
        resultCodeIntValue = aResultCodeInt;
    }

}
