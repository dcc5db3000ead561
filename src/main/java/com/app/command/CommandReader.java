package com.app.command;

import com.dalravik.modem.autoconfig.AutoConfigException;
import com.dalravik.modem.autoconfig.AutoConfigResult;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.SampleUtils;
import com.jalvino.io.PlaybackFlag;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the reader's reply to a command out of the samples that a CommandReceiver records: the
 * preamble (PreambleParser), then the Manchester coded bytes (ManchesterDecoder), which make up
 * ACK (0x06) or NAK (0x15), the data, ETX (0x03) and the LRC, as Command checks them.
 */
public final class CommandReader {

    private final AutoConfigResult config;
    private final LinkedBlockingQueue<short[]> pending = new LinkedBlockingQueue<short[]>();
    private volatile boolean cancelled = false;

    public CommandReader(AutoConfigResult config) {
        this.config = config;
    }

    /**
     * Queues one recorded buffer of little-endian 16-bit samples; the other values describe the
     * recording.
     */
    public void queueSamples(byte[] pcm16, int rate, int recordBufBytes, int frameSize) {
        // A buffer that converts to null is skipped.
        short[] samples = SampleUtils.bytesToShorts(pcm16);
        if (samples != null) {
            pending.add(samples);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Blocks until a whole reply has been read, the recording has ended (the shared flag is
     * cleared) with nothing left queued, or cancel() is called.
     *
     * @return the reply; else the bytes last decoded, or null when nothing was decoded
     */
    public byte[] readCommand() throws InterruptedException {
        short[] recorded = new short[0];
        byte[] reply = null;

        while (!cancelled) {
            // The 100 ms wait bounds how long cancel() and a cleared flag go unseen.
            short[] samples = pending.poll(100, TimeUnit.MILLISECONDS);
            if (samples == null) {
                if (!PlaybackFlag.getEnabled()) {
                    break;
                }
                continue;
            }
            // Every sample is kept and the whole recording is searched again with each buffer, so
            // each pass grows with the recording.
            recorded = Arrays.copyOf(recorded, recorded.length + samples.length);
            System.arraycopy(samples, 0, recorded, recorded.length - samples.length, samples.length);

            int start = new PreambleParser(config).findPreambleLocked(true, recorded);
            // The decoder needs start > 0, because it reads the sample before the start.
            if (start > 0) {
                try {
                    byte[] decoded = new ManchesterDecoder(config).decode(recorded, start);
                    if (decoded.length > 0) {
                        // Kept so that an incomplete reply is still returned when the recording
                        // ends.
                        reply = decoded;
                        if (isComplete(decoded)) {
                            return decoded;
                        }
                    }
                } catch (AutoConfigException e) {
                    // not a reply; wait for more samples
                }
            }
        }
        return reply;
    }

    // ACK or NAK, then data up to an ETX that the next byte, the LRC, checks
    private static boolean isComplete(byte[] reply) {
        if (reply[0] != 0x06 && reply[0] != 0x15) {
            return false;
        }
        // The LRC covers the bytes after ACK or NAK up to and including ETX. A 0x03 in the data
        // whose next byte does not match is skipped. Example: 06 41 03 42, since 0x41 ^ 0x03 =
        // 0x42.
        for (int etx = 1; etx + 1 < reply.length; etx++) {
            if (reply[etx] == 0x03
                    && AudioEncoder.xorChecksum(Arrays.copyOfRange(reply, 1, etx + 1)) == reply[etx + 1]) {
                return true;
            }
        }
        return false;
    }
}
