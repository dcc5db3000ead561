package com.midavo.mobile.bams.branding;

/**
 * Holds the brand's support phone number once the branding service has answered; null until then.
 */
public final class BrandingSettings {

    private static final BrandingSettings instance = new BrandingSettings();

    /**
     * Volatile, so a number set on one thread is seen by readers on any other.
     */
    private volatile String serviceNumber;

    private BrandingSettings() {
    }

    public static BrandingSettings getInstance() {
        return instance;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }
}
