package com.dalravik.reader.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test helper: the reader at the other end of the audio jack. When the phone writes one of the
 * waves it knows to an AudioTrack, it answers into the microphone (the recording that reads next):
 * 64 bits 0, a start bit 1, then the answer's bytes least significant bit first, Manchester coded
 * at its baud rate (rising edge mid-cell for 1), as a square wave of the given amplitude, with
 * silence around it. The microphone gives its samples at most in real time.
 */
public final class AudioReaderFake implements ShadowAudioTrack.OnAudioDataWrittenListener,
        ShadowAudioRecord.AudioRecordSourceProvider {

    private final int baud;
    private final int amplitude;
    private final List<byte[]> heard = new ArrayList<>();
    private final List<byte[]> answers = new ArrayList<>();
    private byte[] answer;
    private short[] wave = new short[0];
    private int played;

    public AudioReaderFake(int baud, int amplitude) {
        this.baud = baud;
        this.amplitude = amplitude;
        // Both registrations are global to Robolectric, so unplug must run after each test or the
        // next test still hears this reader.
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSourceProvider(this);
    }

    /** Answers with the given bytes whenever the phone plays the given wave. */
    public AudioReaderFake hears(byte[] phoneWave, byte... answer) {
        heard.add(phoneWave);
        answers.add(answer);
        return this;
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
        for (int i = 0; i < heard.size(); i++) {
            // Every match is checked without stopping, so when the same wave is registered twice
            // the later answer wins.
            if (Arrays.equals(heard.get(i), audio)) {
                answer = answers.get(i);
            }
        }
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                int rate = record.getSampleRate();
                try {
                    // Waits for as long as the requested samples would take to record, capped at
                    // 150 ms. For example, 4096 bytes is 2048 16-bit samples, which at 44100 Hz is
                    // 46 ms.
                    Thread.sleep(Math.min(150, length / 2 * 1000L / rate));
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes, which lets a waiting receiver stop.
                    return 0;
                }
                synchronized (AudioReaderFake.this) {
                    // A new answer restarts playback and drops whatever remained of the previous
                    // wave.
                    if (answer != null) {
                        wave = encode(answer, rate);
                        played = 0;
                        answer = null;
                    }
                    // The samples are written as 16-bit little-endian PCM; a trailing odd byte is
                    // left untouched.
                    for (int i = 0; i + 1 < length; i += 2) {
                        short sample = played < wave.length ? wave[played++] : 0;
                        buffer[offset + i] = (byte) sample;
                        buffer[offset + i + 1] = (byte) (sample >> 8);
                    }
                }
                return length;
            }
        };
    }

    private short[] encode(byte[] bytes, int rate) {
        // 10 ms of silence before and after the signal, for example 480 samples at 48000 Hz.
        int lead = rate / 100;
        // 64 zero bits, a start bit, then 8 bits per byte. A 5-byte reply is 105 bits.
        int bits = 65 + 8 * bytes.length;
        // The long arithmetic avoids int overflow. For example, 105 bits at 48000 Hz and 9600 baud
        // is 525 samples, plus 960 samples of silence.
        short[] samples = new short[2 * lead + (int) ((long) bits * rate / baud)];
        for (int n = 0; n < samples.length - 2 * lead; n++) {
            // The index of the half-bit cell this sample falls in, at two cells per bit.
            int half = (int) ((long) n * 2 * baud / rate);
            // After the start bit, bit k is bit k % 8 of byte k / 8, least significant first.
            int bit = half / 2 < 64 ? 0 : half / 2 == 64 ? 1 : (bytes[(half / 2 - 65) / 8] >> ((half / 2 - 65) % 8)) & 1;
            // A 1 is low then high, a 0 high then low, so every bit changes level at its middle.
            boolean high = (bit == 1) == (half % 2 == 1);
            samples[lead + n] = (short) (high ? amplitude : -amplitude);
        }
        return samples;
    }
}
