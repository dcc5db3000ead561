/*
 * Moves 32000 Hz to the front of the shared input list and keeps the base's six rates.
 */
package com.dalravik.modem.autoconfig;

public final class Rate32kFirstConfigurator extends AutoConfigurator{

	/*Slight modifications to the base config*/
	static{

		inputFrequencies = new int[] {32000, 44100, 24000, 48000, 22050, 8000};
	}

	public Rate32kFirstConfigurator(String manufacturer, String model){
            super(manufacturer, model);
	}

}
