package com.app.command;

import com.dalravik.modem.autoconfig.AutoConfigResult;

/**
 * Finds the preamble of the reader's answer in recorded 16-bit samples.
 * <p/>
 * The reader answers in Manchester code at the configured baud rate, so a bit cell lasts
 * inputFrequency / baudRate samples. Its preamble is a run of 0 bits, a square wave of half-cell
 * pulses, closed by a 1 start bit: the start bit's first half joins the last 0's second half into
 * one long pulse. Pulses are cut where the signal crosses the start thresholds. The preamble needs
 * at least 8 * preambleFactor short pulses of at least minSampleCount samples; the long pulse lasts
 * at most maxSampleCount samples. Its end, the middle of the start bit, is where the data starts.
 */
public final class PreambleParser {

    private final AutoConfigResult config;

    public PreambleParser(AutoConfigResult config) {
        this.config = config;
    }

    /**
     * Finds the preamble at either polarity.
     *
     * @return the index of the first data sample, or -1 when there is no preamble
     */
    public int findPreamble(short[] samples) {
        return findPreambleLocked(false, samples);
    }

    /**
     * @param locked true to accept only the polarity that the config's input wave direction names
     *               (0: the long pulse is negative, 1: it is positive); other directions accept both
     * @return the index of the first data sample, or -1 when there is no preamble
     */
    public int findPreambleLocked(boolean locked, short[] samples) {
        if (samples == null || config.getBaudRate() <= 0) {
            return -1;
        }
        // Samples per bit cell, e.g. 48000 / 2400 = 20.
        double cell = (double) config.getInputFrequency() / config.getBaudRate();
        // A preambleFactor of 2 needs 16 short pulses.
        int needed = 8 * config.getPreambleFactor();
        short direction = config.getInputWaveDirection();
        int level = 0;
        int edge = 0;
        int shortPulses = 0;

        for (int i = 0; i < samples.length; i++) {
            // Between the two thresholds the level is held, so noise there makes no edge.
            int next = samples[i] > config.getStartHighThreshold() ? 1
                    : samples[i] < config.getStartLowThreshold() ? -1 : level;
            if (next == level) {
                continue;
            }
            // Level 0 means no crossing yet; the first crossing only starts the first pulse.
            if (level != 0) {
                int length = i - edge;
                // A pulse outside the count limits restarts the run of short pulses.
                if (length < config.getMinSampleCount() || length > config.getMaxSampleCount()) {
                    shortPulses = 0;
                } else if (length < cell * 0.75) {
                    shortPulses++;
                } else {
                    // Here level is the sign of the long pulse that just ended.
                    boolean polarity = !locked || (direction != 0 && direction != 1)
                            || level == (direction == 0 ? -1 : 1);
                    if (shortPulses >= needed && polarity) {
                        // i is the first sample after the long pulse and is at least 1, as
                        // ManchesterDecoder requires.
                        return i;
                    }
                    // A long pulse that does not close a preamble restarts the count.
                    shortPulses = 0;
                }
            }
            level = next;
            edge = i;
        }
        return -1;
    }
}
