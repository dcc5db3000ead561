/*
 * Shortens the shared input list to 22050, 44100 and 48000 Hz and moves 4800 baud to the front of
 * the baud list.
 */
package com.dalravik.modem.autoconfig;

public final class Rate22kFirstConfigurator extends AutoConfigurator{

	/*Slight modifications to the base config*/
	static{

		inputFrequencies = new int[] { 22050, 44100, 48000 };
                baudRates = new int[]{4800, 9600, 2400};
	}

	public Rate22kFirstConfigurator(String manufacturer, String model){
            super(manufacturer, model);
	}

}
