package com.dalravik.modem.autoconfig;

import com.jalvino.io.EncodingModes;

/**
 * Shared state for audio threads: a lock for handoff, an encoding mode and a loop flag.
 */
public abstract class AudioWorker implements Runnable{

    Object lock;
    int encodingMode     = EncodingModes.encodingA;
    boolean loopEnabled  = true;
    AutoConfigurator configurator;

}
