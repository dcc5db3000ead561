/*
 * Plays one hex data string as audio. prepare encodes the string and builds a static stereo 8-bit
 * AudioTrack, and run, through play, writes the data, starts playback, holds it and then releases
 * the track. A monitor, when present, lets other threads wait for the player to be ready and be
 * woken if the track fails; without one, playback is held for a fixed 3000 ms. The shared
 * PlaybackFlag is set while the track plays and cleared after it stops.
 */
package com.dalravik.reader.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jalvino.io.AppLog;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.PlaybackFlag;

public final class SignalPlayer extends LoopingTask{
    private Object monitor = null;
    private int postDelayMs = 0;
    private int sampleRate = 0;
    private int encodingMode = 0;
    private String dataString = null;
    byte[] audioData = null;
    boolean loopEnabled = false;
    AudioTrack track = null;

    public SignalPlayer(final String dataString,
                        final int sampleRate, final int encodingMode, final int postDelayMs, final
                        Object monitor) {
        this.dataString = dataString;
        this.sampleRate = sampleRate;
        this.encodingMode = encodingMode;
        // The postDelayMs and monitor arguments are not stored: the delay after playback is 500 ms
        // and the monitor field stays null.
        this.postDelayMs = 500;
        this.monitor = null;
    }

    public final void play() {
        try
        {
            // Raises the priority of whichever thread calls play, which is the worker thread when
            // started through run.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // track and audioData come from prepare, which must have succeeded before this runs.
            track.write(audioData, 0, audioData.length);

            // Notifies waiters once the data is in the track, before play starts.
            if (monitor != null) {
                synchronized (monitor) {
                    AppLog.debug("Command", "PlayThread is ready. Notify others");
                    monitor.notifyAll();
                }
            }

            PlaybackFlag.setEnabled(true);

            AppLog.debug("Command", "PlayThread starts playing audio");

            track.play();

            // With a monitor, playback lasts until another thread notifies it; without one, it
            // lasts 3000 ms.
            if (monitor != null) {
                synchronized (monitor) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }

            track.stop();
            track.flush();
            track.release();

            track = null;

            AppLog.debug("Command", "PlayThread completed!");

            // Cleared only after the track is released, so loops gated on the flag run for the
            // whole playback.
            PlaybackFlag.setEnabled(false);

            Thread.sleep(this.postDelayMs);
        } catch (InterruptedException e) {
        }
        // Cleared on each path, so the next prepare encodes again.
        audioData = null;

    }

    public final void prepare() throws Exception {
        // Skips a null or empty string and audio that is already prepared; in those cases no track
        // is created here.
        if (dataString != null && dataString.length() > 0 && audioData == null) {
            audioData = AudioEncoder.encodeHexToAudio(this.dataString, this.sampleRate,
                    this.encodingMode);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                    audioData.length, AudioTrack.MODE_STATIC);

            int state = track.getState();

            if (state == AudioTrack.STATE_UNINITIALIZED) {
                AppLog.warn("Command", "PlayThread was not initialized properly. " +
                        "State = [" + state + "]");

                // Wakes any thread waiting on the monitor so that it does not keep waiting for a
                // player that will not start.
                if (monitor != null) {
                    synchronized (monitor) {
                        AppLog.debug("Command", "Invalid AudioTrack state. Notify others");
                        monitor.notifyAll();
                    }
                }

                track.release();
                throw new Exception("PlayThread was not initialized properly");
            } else {
                // loopEnabled starts false, so by default the track plays once with no loop
                // points.
                if (loopEnabled) {
                    int loopPoint = ((audioData.length / 2) - (audioData.length / 2) % 2);
                    int result = track.setLoopPoints(0, loopPoint, -1);

                    if (result != AudioTrack.SUCCESS) {
                        throw new Exception("Unable to set the loop point at " + audioData
                                .length / 2 +
                                ". Error Code = " + result);
                    }
                }

                track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
            }
        }
    }

    @Override
    public final void run() {
        play();
    }
}
