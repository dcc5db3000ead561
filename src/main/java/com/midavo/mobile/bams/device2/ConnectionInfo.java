package com.midavo.mobile.bams.device2;

/**
 * Which pinned certificate set loadCertificates picks for a host.
 */
public enum ConnectionInfo {
    MAPRIVAPAYCOM,      // Sign-up service
    PROAPRIVAPAYCOM,    // Product site
    WSAPRIVAPAYCOM      // Web Services end point
}
