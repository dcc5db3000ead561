/*
 * Numeric codes 3500 to 3502 for HTTP failures; toString returns only the number, e.g.
 * HTTP_REQUEST_EXCEPTION prints as 3501.
 */
package com.midavo.mobile.bams.device2;

public enum ConnectionError {
    HTTP_NO_RESPONSE(3500),
    HTTP_REQUEST_EXCEPTION(3501),
    HTTP_SCHEMA_VALIDATION_EXCEPTION(3502);

    private final int code;

    private ConnectionError( int value) {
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
