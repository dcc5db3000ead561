package com.dalravik.reader.command;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.jalvino.io.AudioEncoder;

public final class PowerSupplier{

    int sampleRate;
    byte[] waveform;

    private static PowerSupplier ourInstance = null;
    private static Thread thread = null;
   private int bufferSize;
    private int requestedRate;

    /**
     * Obtain the shared instance of the PowerSupplier class, recreating it when the parameters differ
     * @param sampleRate the sample rate
     * @param bufferSize buffer size
     * @return the PowerSupplier instance
     */
    public synchronized static PowerSupplier obtain(final int sampleRate, final int bufferSize) {
        // One instance is shared; a different rate or mode stops the old one and builds a new one.
        if (ourInstance != null && (ourInstance.requestedRate != sampleRate || ourInstance
                .bufferSize != bufferSize)) {
            if (ourInstance != null) {
                ourInstance.stopPower();
            }
            ourInstance = null;
        }

        if (ourInstance == null) {
            ourInstance = new PowerSupplier(sampleRate, bufferSize);
        }

        return ourInstance;
    }

    private PowerSupplier(final int sampleRate, final int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.requestedRate = sampleRate;

        // The rate passed in is overwritten by the device's native voice-call output rate, so only
        // the bufferSize argument affects the waveform; obtain compares the rate passed in.
        this.sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
        this.waveform = AudioEncoder.buildPreamble(this.sampleRate, this.bufferSize);
    }

    /**
     * Start a power supplier
     */
    public synchronized final void startPower() {
        // The worker thread is static, so at most one power thread exists across all instances; one
        // that has ended, after its 30 seconds, is replaced.
        if (thread == null || !thread.isAlive()) {
            PowerThread group = new PowerThread(this);
            thread = new Thread(group);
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
