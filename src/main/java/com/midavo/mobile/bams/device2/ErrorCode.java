/*
 * Numeric codes 3750 to 3754 for certificate, activation, authorization and server validation
 * failures; toString returns only the number, e.g. ACTIVATE_FAILED prints 3751.
 */
package com.midavo.mobile.bams.device2;

public enum ErrorCode {
    ERROR_CERTIFICATE_NOT_STORED(3750),
    ACTIVATE_FAILED(3751),
    ERROR_CERTIFICATE_PARSE_FAILED(3752),
    ERROR_MERCHANT_NOT_AUTHORIZED(3753),
    ERROR_SERVER_CERTIFICATE_VALIDATION_ERROR(3754);

    private final int code;

    private ErrorCode( int value) {
        this.code = value;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public final String toString() {
        return Integer.toString(code);
    }
}
