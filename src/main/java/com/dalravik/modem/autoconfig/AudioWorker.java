package com.dalravik.modem.autoconfig;

import com.jalvino.io.EncodingModes;

/**
 * Shared state for audio threads: a lock for handoff, an amplitude and a loop flag.
 */
public abstract class AudioWorker implements Runnable{

    Object lock;
    int amplitude        = EncodingModes.encodingA;
    boolean loopEnabled  = true;
    AutoConfigurator configurator;

}
