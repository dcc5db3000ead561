package app.audio.beat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Decode thread: loops the reader's signal on the output, records the jack at 44100 Hz until a
 * swipe has come and gone, and decodes it. Each state goes to the handler as what == 2 with the
 * DecoderState ordinal in arg1 and an error text in obj; the timeout counts recorded audio.
 */
final class SwipeReader implements Runnable {
    private static final int SAMPLE_RATE = 44100;
    /**
     * BeatDetector analyses no more than the last 70559 samples.
     */
    private static final int WINDOW = 70559;
    /**
     * A sample of this magnitude starts a swipe; a tenth of a second below it ends one.
     */
    private static final int SWIPE_LEVEL = 5000;
    /**
     * This is 4410 samples at 44100 Hz. It is counted across reads, so a gap may span buffers.
     */
    private static final int END_GAP = SAMPLE_RATE / 10;

    private Handler handler;
    private Context context;
    private ReaderSignal signal;
    private double timeoutSec;
    private int volume;
    private volatile boolean cancelled;
    private char[] packet = new char[0];

    SwipeReader(Handler handler, Context context, ReaderSignal signal, double timeoutSec, int volume) {
        this.handler = handler;
        this.context = context;
        this.signal = signal;
        this.timeoutSec = timeoutSec;
        this.volume = volume;
    }

    final void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Saved before the volume is raised; the finally block puts it back whatever the outcome.
        int savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Size in bytes, at least 4096; the read buffer holds half as many 16-bit samples.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        byte[] tone = ToneGenerator.getSignal(signal);
        AudioTrack track = null;
        AudioRecord recorder = null;
        DecoderState result;
        String error = null;

        try {
            // The static track's buffer size equals the tone's length in bytes.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, tone.length, AudioTrack.MODE_STATIC);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A static track stays in STATE_NO_STATIC_DATA until its data is written.
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                result = DecoderState.FAIL_TO_START;
                error = "Failed to initialize audio.";
            }
            else {
                // The volume changes only once both objects have initialised.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // The signal powers the reader, so it loops for the whole recording; a frame is
                // two 8-bit samples.
                track.write(tone, 0, tone.length);
                track.setLoopPoints(0, tone.length / 2, -1);
                track.play();
                recorder.startRecording();
                send(DecoderState.RECORDING_CARD, null);
                result = record(recorder, new short[bufferSize / 2]);
            }
        }
        catch (Exception ex) {
            result = DecoderState.ERROR;
            error = ex.toString();
        }
        finally {
            // Both are released even when construction or recording throws; null means
            // construction did not get that far.
            if (recorder != null) {
                recorder.release();
            }
            if (track != null) {
                track.release();
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        // One final state is sent, after cleanup, so the handler hears the result only once audio
        // is released and the volume restored.
        send(result, error);
    }

    /**
     * Keeps the last WINDOW samples, so the quiet before a swipe reaches the decoder too.
     */
    private DecoderState record(AudioRecord recorder, short[] buffer) {
        short[] window = new short[WINDOW];
        // The timeout is in samples read, not wall time: 10 seconds gives 441000.
        long limit = (long)(timeoutSec * SAMPLE_RATE);
        long total = 0;
        boolean swiping = false;
        int quiet = 0;

        while (!cancelled) {
            int count = recorder.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code; throwing ends the run with ERROR and
            // the exception text.
            if (count < 0) {
                throw new IllegalStateException("AudioRecord.read returned " + count);
            }

            // Shifts the window left by count and appends the new samples; count must not exceed
            // WINDOW.
            System.arraycopy(window, count, window, 0, WINDOW - count);
            System.arraycopy(buffer, 0, window, WINDOW - count, count);
            for (int i = 0; i < count; i++) {
                if (Math.abs(buffer[i]) >= SWIPE_LEVEL) {
                    if (!swiping) {
                        swiping = true;
                        send(DecoderState.CARD_SWIPE_DETECTED, null);
                    }
                    // Any loud sample restarts the quiet count.
                    quiet = 0;
                }
                else {
                    quiet++;
                }
            }
            total += count;

            // Tested once per read, so decoding starts at the end of the buffer in which the gap
            // was reached.
            if (swiping && quiet >= END_GAP) {
                send(DecoderState.DECODING_CARD, null);
                // Only the last WINDOW samples, about 1.6 s, reach the decoder.
                packet = TrackParser.decodeSamples(window);
                // decodeSamples answers a failure with a single marker byte.
                return packet.length > 1 ? DecoderState.DECODE_CARD_SUCCESS : DecoderState.DECODE_CARD_FAIL;
            }

            // A swipe that ends in the same buffer as the limit is still decoded.
            if (total >= limit) {
                return DecoderState.TIMEOUT;
            }
        }

        // cancel() is seen only between reads, after the current read returns.
        return DecoderState.INTERRUPTED;
    }

    private void send(DecoderState state, String error) {
        // arg2 is always 0; obj is null except for FAIL_TO_START and ERROR.
        handler.obtainMessage(2, state.ordinal(), 0, error).sendToTarget();
    }

    /**
     * The getters read the packet of the last decode; until one finishes it is empty.
     */
    final String getRawTrack() {
        return TrackParser.getFirstByteHex(packet);
    }

    final String getCardHolder() {
        return TrackParser.getCardholderName(packet);
    }

    final String getExpiry() {
        return TrackParser.getExpiration(packet);
    }

    final int getTrack1Status() {
        return TrackParser.getFlagByte(packet);
    }

    final int getTrack2Status() {
        return TrackParser.getSecondFlagByte(packet);
    }

    final String getServiceCode() {
        return TrackParser.getSerial(packet);
    }

    final String getDiscretionaryData() {
        return TrackParser.getTrack1Data(packet);
    }

    final String getCheckDigits() {
        return TrackParser.getMaskedPan(packet);
    }

    /**
     * An empty packet means the extraction itself failed.
     */
    final DecodeResult getDecodeStatus() {
        return packet.length > 0 ? TrackParser.toDecodeResult(packet) : DecodeResult.DECODE_UNKNOWN_ERROR;
    }
}
