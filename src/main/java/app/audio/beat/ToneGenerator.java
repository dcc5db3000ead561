/*
 * Synthesizes square-wave audio as two-byte frames at 44100 frames per second. generatePhasedTone
 * builds the wave, withPreamble prefixes a cached tone, and getSignal combines the two for
 * ENABLE_SWIPE. Tone frequency and preamble length depend on model and manufacturer checks made
 * once, when the class loads.
 */
package app.audio.beat;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ToneGenerator {
    /**
     * Low and high frames. In phase, both bytes move together; in anti-phase, they are opposite.
     */
    private static final char[] inPhaseLow = new char[] { 0, 0 };
    private static final char[] inPhaseHigh = new char[] { 255, 255 };
    private static final char[] antiPhaseLow = new char[] { 0, 255 };
    private static final char[] antiPhaseHigh = new char[] { 255, 0 };
    private static boolean legacyModel = Build.MODEL.equalsIgnoreCase("MB860")
            || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("MB855");
    private static boolean wideTone = Build.MANUFACTURER.equalsIgnoreCase("HTC")
            || Build.MANUFACTURER.equalsIgnoreCase("LGE");
    private static boolean initialized = false;
    private static byte[] preamble = null;
    private static boolean unusedFlag = false;

    /**
     * Returns one below the maximum for a fixed set of manufacturers and one model, and the
     * maximum unchanged otherwise.
     */
    static int adjustVolume(int maxVolume) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")
                || manufacturer.equalsIgnoreCase("samsung")) {
            return maxVolume - 1;
        }

        if (model.equalsIgnoreCase("Galaxy Nexus")) {
            return maxVolume - 1;
        }

        return maxVolume;
    }

    private static byte[] generateTone(double time, int freqDivisor) {
        return generatePhasedTone(time, PhaseType.IN_PHASE, freqDivisor);
    }

    private static byte[] generatePhasedTone(double timeSeconds, PhaseType phase, int freqDivisor) {
        if (timeSeconds <= 0.0D) {
            return new byte[0];
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            char[] low;
            if (phase == PhaseType.IN_PHASE) {
                low = inPhaseLow;
            }
            else {
                low = antiPhaseLow;
            }

            char[] high;
            if (phase == PhaseType.IN_PHASE) {
                high = inPhaseHigh;
            }
            else {
                high = antiPhaseHigh;
            }

            byte[] lowBytes = new byte[2];
            byte[] highBytes = new byte[2];
            // Frame count; for example, 0.2 seconds gives 8820 frames of two bytes each.
            int totalSamples = (int)(44100.0D * timeSeconds);

            for (int i = 0; i < 2; i++) {
                lowBytes[i] = (byte)low[i];
                highBytes[i] = (byte)high[i];
            }

            // Half period in frames, which makes the tone freqDivisor kHz at 44100 frames per
            // second. Divisor 1 gives 22.05 frames per half cycle (1 kHz), and divisor 5 gives
            // 4.41 (5 kHz).
            double halfWavelength = 22.05D / freqDivisor;

            for (int sample = 0; sample < totalSamples; sample++) {
                // Rounding makes the first low run about half as long: with divisor 1, frames 0 to
                // 11 round to block 0, then block 1 spans frames 12 to 33.
                int phaseBlock = (int)Math.round(sample / halfWavelength);
                if (phaseBlock % 2 == 0) {
                    out.write(lowBytes);
                }
                else {
                    out.write(highBytes);
                }
            }
        }
        catch (Exception ex) {
            return new byte[0];
        }

        return out.toByteArray();
    }

    static byte[] getSignal(ReaderSignal signal) {
        if (signal == ReaderSignal.ENABLE_SWIPE) {
            // When legacyModel is set, the tone is 9 kHz instead of 5 kHz; both are 0.2 seconds
            // long.
            return withPreamble(generateTone(0.2D, legacyModel ? 9 : 5));
        }

        return new byte[0];
    }

    private static byte[] withPreamble(byte[] payload) {
        // The preamble is built once and cached for the process: a 1 kHz tone lasting 0.2 seconds,
        // or 0.3 seconds where wideTone is set.
        if (preamble == null) {
            double duration = 0.2D;

            if (wideTone) {
                duration = 0.3D;
            }

            preamble = generateTone(duration, 1);
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            buffer.write(preamble);
            buffer.write(payload);
        }
        catch (IOException ex) { }

        return buffer.toByteArray();
    }
}
