package com.midavo.mobile.common.crypto;

/**
 * A certificate signing request and its private key, both as PEM text, from
 * SecurityUtils.generateCsrAndPrivateKey.
 */
public class OpenSslData {

    /**
     * Both fields are null until generateCsrAndPrivateKey fills them. Each holds the US-ASCII
     * bytes of the PEM text.
     */
    public byte[] PrivateKeyData;

    public byte[] CsrData;
}
