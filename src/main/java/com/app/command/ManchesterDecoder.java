package com.app.command;

import com.dalravik.modem.autoconfig.AutoConfigException;
import com.dalravik.modem.autoconfig.AutoConfigResult;

import java.io.ByteArrayOutputStream;

/**
 * Decodes the Manchester coded bytes that follow the reader's preamble (see PreambleParser).
 * <p/>
 * Every bit cell has an edge in its middle: rising for 1, falling for 0, where low is the level of
 * the preamble's long pulse. Edges are taken where the signal crosses the data thresholds. Bits
 * come least significant first, 8 to a byte. The answer ends where, once no edge has come for
 * maxSampleCount samples, the signal stays inside the end thresholds for a whole cell; an
 * unfinished byte is dropped.
 */
public final class ManchesterDecoder {

    private final AutoConfigResult config;

    public ManchesterDecoder(AutoConfigResult config) {
        this.config = config;
    }

    /**
     * @param samples the recorded samples
     * @param start   the data start that PreambleParser found
     * @return the bytes decoded, those read so far when the samples run out first
     * @throws AutoConfigException when the config gives no bit cell, or the code breaks off while
     *                             the signal goes on
     */
    public byte[] decode(short[] samples, int start) throws AutoConfigException {
        if (config.getBaudRate() <= 0 || config.getInputFrequency() <= 0 || start <= 0 || start >= samples.length) {
            throw new AutoConfigException("No bit cell to decode with");
        }
        // Samples per bit cell; for example, 48000 / 2400 gives 20.
        double cell = (double) config.getInputFrequency() / config.getBaudRate();
        // The sample before the start still belongs to the long low pulse
        int polarity = samples[start - 1] < 0 ? 1 : -1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // From here polarity * sample is negative in the long pulse; the data starts high, after
        // the start bit's rising middle edge.
        int level = 1;
        int pos = start;
        int halfPulses = 0;
        int value = 0;
        int bits = 0;

        while (true) {
            int edge = -1;
            int i = pos + 1;
            // An edge is looked for in at most maxSampleCount samples after the last one.
            for (; i < samples.length && i - pos <= config.getMaxSampleCount(); i++) {
                int sample = polarity * samples[i];
                // Only a crossing of the opposite threshold makes an edge, so a wobble between the
                // thresholds is none.
                if (level > 0 ? sample < config.getDataLowThreshold() : sample > config.getDataHighThreshold()) {
                    edge = i;
                    break;
                }
            }
            if (edge < 0) {
                // The end needs one more whole cell of samples; if they run out, the bytes so far
                // are returned.
                int end = i + (int) Math.ceil(cell);
                if (end > samples.length) {
                    break;
                }
                for (; i < end; i++) {
                    // Unlike the data thresholds, these are checked on the raw samples, without
                    // polarity.
                    if (samples[i] <= config.getEndLowThreshold() || samples[i] >= config.getEndHighThreshold()) {
                        throw new AutoConfigException("Manchester code broke off at sample " + pos);
                    }
                }
                break;
            }
            // With a 20-sample cell, a pulse of 15 or more is long, a whole cell between two
            // middle edges.
            boolean longPulse = edge - pos >= cell * 0.75;
            level = -level;
            pos = edge;
            // Two short pulses or one long pulse make a bit.
            if (!longPulse && ++halfPulses == 1) {
                // an edge between two cells; the middle of the next cell follows
                continue;
            }
            // A long pulse after a single short one cannot occur in valid code.
            if (longPulse && halfPulses != 0) {
                throw new AutoConfigException("Manchester code broke off at sample " + pos);
            }
            halfPulses = 0;
            // The level after a middle edge gives the bit: high after a rising edge is 1.
            if (level > 0) {
                // Least significant bit first: the third bit read sets 0x04.
                value |= 1 << bits;
            }
            if (++bits == 8) {
                // write keeps only the low 8 bits of value.
                bytes.write(value);
                value = 0;
                bits = 0;
            }
        }
        return bytes.toByteArray();
    }
}
