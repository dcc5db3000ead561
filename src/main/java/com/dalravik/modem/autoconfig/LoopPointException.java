/*
 * Checked exception that AudioPlayThread throws when setting track loop points fails.
 */
package com.dalravik.modem.autoconfig;

public final class LoopPointException extends Exception{

    public LoopPointException(final String message){
        super(message);
    }
}
