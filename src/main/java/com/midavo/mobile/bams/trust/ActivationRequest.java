/*
 * Collects the device and key values for an activation call through setters, and toXml turns them
 * into a single ActivationRequest XML element. Fields left null are left out, while the forgot-PIN
 * flag is always written. The order of elements in the output is fixed by toXml, not by the order
 * in which the setters were called.
 */
package com.midavo.mobile.bams.trust;

/**
 * Models the request part of the activation process
 * 
 */
public final class ActivationRequest
{

	private String activationKey;
	private boolean forgotPinReactivation;
	private String certificate;
	private String deviceGuid;
	private String devicePhoneNumber;
	private String deviceType;
	private String phoneIdentifier;
	private String deviceWifiMac;

    /**
     * Converts this instance to XML
     * @return Compliant XML representation
     */
    public final String toXml()
    {
        // Each string field is appended only when it is non-null, so an unset field gives no
        // element at all rather than an empty one. For example, with only the key and type set,
        // the output holds ActivationKey, DeviceType and ForgotPinReactivation and nothing else.
        StringBuilder builder = new StringBuilder();
        builder.append("<ActivationRequest>");
        if (activationKey != null)
        {
            builder.append("<ActivationKey>").append(activationKey).append("</ActivationKey>");
        }
        if(certificate != null)
        {
        	builder.append("<Certificate>").append(certificate).append("</Certificate>");
        }
        if(deviceGuid != null)
        {
        	builder.append("<DeviceGUID>").append(deviceGuid).append("</DeviceGUID>");
        }
        if(devicePhoneNumber != null)
        {
        	builder.append("<DevicePhoneNum>").append(devicePhoneNumber).append("</DevicePhoneNum>");
        }
        if(deviceType != null)
        {
        	builder.append("<DeviceType>").append(deviceType).append("</DeviceType>");
        }
        if(deviceWifiMac != null)
        {
        	builder.append("<DeviceWifiMac>").append(deviceWifiMac).append("</DeviceWifiMac>");
        }
        // A boolean has no unset state, so this element is always present. It reads false unless
        // setForgotPinReactivation(true) was called, and it sits between DeviceWifiMac and
        // PhoneIdentifier.
        builder.append("<ForgotPinReactivation>").append(String.valueOf(forgotPinReactivation)).append("</ForgotPinReactivation>");
        if(phoneIdentifier != null)
        {
        	builder.append("<PhoneIdentifier>").append(phoneIdentifier).append("</PhoneIdentifier>");
        }
        builder.append("</ActivationRequest>");
        return builder.toString();
    }
    
    public final void setActivationKey(String activationCode)
    {
    	this.activationKey = activationCode;
    }

    public final void setForgotPinReactivation(boolean forgotPinReactivation)
    {
    	this.forgotPinReactivation = forgotPinReactivation;
    }

	public final void setCertificate(String certificate)
	{
		this.certificate = certificate;
	}

	public final void setDeviceGuid(String deviceGuid) 
	{
		this.deviceGuid = deviceGuid;
	}

	public final void setDevicePhoneNumber(String devicePhoneNumber) 
	{
		this.devicePhoneNumber = devicePhoneNumber;
	}

	public final void setDeviceType(String deviceType) 
	{
		this.deviceType = deviceType;
	}

	public final void setDeviceWifiMac(String deviceWifiMac) 
	{
		this.deviceWifiMac = deviceWifiMac;
	}

	public final void setPhoneIdentifier(String phoneIdentifier) 
	{
		this.phoneIdentifier = phoneIdentifier;
	}

}
