/*
 * Checked exception that setupRecorder throws when a recorder cannot be set up.
 */
package com.dalravik.modem.autoconfig;

public final class AutoConfigException extends Exception{

	public AutoConfigException(){
		super();
	}
	
	public AutoConfigException(String msg){
		
		super(msg);
	}
}
