/*
 * Replaces the shared lists so output starts at 24000 Hz, input starts at 32000 Hz and leaves out
 * 8000 Hz, and 4800 baud is tried first.
 */
package com.dalravik.modem.autoconfig;

public final class Rate24kFirstConfigurator extends AutoConfigurator{

	/*Slight modifications to the base config*/
	static{

		outputFrequencies = new int[] { 24000, 48000, 44100 };
		inputFrequencies = new int[] { 32000, 24000, 22050, 48000, 44100 };
                baudRates = new int[]{4800, 9600, 2400};
	}

	public Rate24kFirstConfigurator(String manufacturer, String model){
            super(manufacturer, model);
	}
}
