package com.dalravik.reader.command;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.jalvino.io.AudioEncoder;

public final class PowerSupplier{

    int sampleRate;
    byte[] waveform;

    private static PowerSupplier ourInstance = null;
    private static Thread thread = null;
   private int encodingMode;
    private int requestedRate;

    /**
     * Obtain the shared instance of the PowerSupplier class, recreating it when the parameters differ
     * @param sampleRate the sample rate
     * @param encodingMode the encoding mode of the waveform
     * @return the PowerSupplier instance
     */
    public synchronized static PowerSupplier obtain(final int sampleRate, final int encodingMode) {
        // One instance is shared; a different rate or mode stops the old one and builds a new one.
        if (ourInstance != null && (ourInstance.requestedRate != sampleRate || ourInstance
                .encodingMode != encodingMode)) {
            if (ourInstance != null) {
                ourInstance.stopPower();
            }
            ourInstance = null;
        }

        if (ourInstance == null) {
            ourInstance = new PowerSupplier(sampleRate, encodingMode);
        }

        return ourInstance;
    }

    private PowerSupplier(final int sampleRate, final int encodingMode) {
        this.sampleRate = sampleRate;
        this.encodingMode = encodingMode;
        this.requestedRate = sampleRate;

        // The rate passed in is overwritten by the device's native voice-call output rate, so only
        // the encodingMode argument affects the waveform; obtain compares the rate passed in.
        this.sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
        this.waveform = AudioEncoder.buildPreamble(this.sampleRate, this.encodingMode);
    }

    /**
     * Start a power supplier
     */
    public synchronized final void startPower() {
        // The worker thread is static, so at most one power thread exists across all instances; one
        // that has ended, after its 30 seconds, is replaced.
        if (thread == null || !thread.isAlive()) {
            PowerThread worker = new PowerThread(this);
            thread = new Thread(worker);
            thread.setName("Power Worker");
            thread.start();
        }
    }

    /**
     * Stops the power supplier
     */
    public synchronized final void stopPower() {
        if (thread != null) {
            // Interrupting ends the worker's timed wait, which then stops and releases its track.
            thread.interrupt();
            thread = null;
        }
    }
}
