package com.jalvino.io;

/**
 * Encoding mode options.
 */
public final class EncodingModes {

    /**
     * Compared by value in AudioEncoder.buildPreamble; bitWaveform checks for 1 directly.
     */
    public static int encodingA = 1;
    public static int encodingB = 2;

}
