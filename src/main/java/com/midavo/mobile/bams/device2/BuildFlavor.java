/*
 * Build variants; CertificateSources picks production endpoints and certificates for PRODUCTION.
 */
package com.midavo.mobile.bams.device2;

public enum BuildFlavor {
    DEVELOPMENT,
    DEVELOPMENTRUNTESTS,
    PRODUCTION;
}
