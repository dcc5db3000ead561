/*
 * Reorders the shared input-frequency list to try 22050 Hz, then 32000 Hz, before the higher
 * rates; the other lists stay unchanged.
 */
package com.dalravik.modem.autoconfig;

public final class Rate22kAnd32kConfigurator extends AutoConfigurator{

    /*Slight modifications to the base config*/
    static{

            inputFrequencies = new int[] { 22050, 32000, 44100, 24000, 48000, 8000 };
    }

    public Rate22kAnd32kConfigurator(String manufacturer, String model){
        super(manufacturer, model);
    }
}
