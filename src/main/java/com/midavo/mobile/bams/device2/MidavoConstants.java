package com.midavo.mobile.bams.device2;

public final class MidavoConstants {

    /**
     * URL constants for the live site and the Web Services end point, and the protest host name
     */
    public static final String LIVE_URL = "https://pro.paygateway.example/?brandname=DEMOBRAND";
    public static final String WEBSERVICES_URL = "https://ws.paygateway.example";

    /**
     * Compared case-insensitively with the host part only, so it holds no scheme or path.
     */
    public static final String PROTEST_LIVE_URL = "protest.paygateway.example";
}
