package com.jalvino.io;

/**
 * Encoding mode options.
 */
public final class EncodingModes {

    /**
     * Compared by value in AudioEncoder.buildPreamble and bitWaveform.
     */
    public static int encodingA = 1;
    public static int encodingB = 2;

}
