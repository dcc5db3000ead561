/*
 * Plays an encoded command frame through a static stereo 8-bit AudioTrack. It loops the frame
 * until the shared PlaybackFlag or its own running flag clears, or about 25 seconds pass.
 * prepareAudio must run first to encode the frame; run ends by clearing audioData, so a second run
 * needs another prepareAudio.
 */
package com.dalravik.reader.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalravik.modem.autoconfig.LoopPointException;
import com.jalvino.io.AppLog;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.PlaybackFlag;

public final class CommandSender extends LoopingTask {
    private Command command = null;
    private int sampleRate = 0;
    private int encodingMode = 0;
    private int pauseMs = 0;
    byte[] audioData = null;
    boolean loopEnabled = true;
    AudioTrack track = null;


    public CommandSender(final Command command, final int sampleRate, final int encodingMode) {
        this.command = command;
        this.sampleRate = sampleRate;
        this.encodingMode = encodingMode;
    }

    public final void prepareAudio() {
        // Encodes only when no audio is held, so repeated calls reuse the first encoding.
        if (this.command != null && audioData == null) {
            audioData = AudioEncoder.encodeHexToAudio(this.command.buildFrame(), sampleRate,
                    encodingMode);
        }
    }

    @Override
    public final void run() {
        try {
            AppLog.warn("Command", "CommandSender executing command [" + this.command.getPayload() +
                    "]");


            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                    audioData.length, AudioTrack.MODE_STATIC);

            int state = track.getState();

            if (state == AudioTrack.STATE_UNINITIALIZED) {
                AppLog.warn("Command", "CommandSender was not initialized properly. " +
                        "State = [" + state + "]");
                track.release();
            } else {



                if (loopEnabled) {
                    // The loop end is in frames: a stereo 8-bit frame is 2 bytes, so half the byte
                    // length is the frame count, rounded down to even; 1003 bytes gives 501 - 1 =
                    // 500. A loop count of -1 repeats without end.
                    int loopPoint = ((audioData.length / 2) - (audioData.length / 2) % 2);
                    int result = track.setLoopPoints(0, loopPoint, -1);

                    if (result != AudioTrack.SUCCESS) {
                        track.release();
                        throw new LoopPointException("Unable to set the loop point at " + audioData
                                .length / 2 +
                                ". Error Code = " + result);
                    }
                }

                track.flush();
                track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                // In static mode the whole buffer is written once, before play.
                track.write(audioData, 0, audioData.length);

                PlaybackFlag.setEnabled(true);

                AppLog.debug("Command", "CommandSender starts playing audio");

                track.play();
                int count = 0;

                // Each pass sleeps one second. On the 26th pass the thread clears the shared flag,
                // which also ends the receiver, drops running and interrupts itself, so the next
                // sleep returns at once and the loop exits.
                while (super.running && PlaybackFlag.getEnabled()) {
                    count++;
                    if (count > 25) {
                        PlaybackFlag.setEnabled(false);
                        running = false;
                        Thread.currentThread().interrupt();
                        count = 0;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                track.stop();
                track.flush();
                track.release();

                track = null;

                AppLog.debug("Command", "CommandSender completed!");

            }

            // pauseMs stays 0, and the interrupt raised in the loop was already consumed by the
            // caught sleep, so this returns at once.
            Thread.sleep(pauseMs);
        } catch (LoopPointException e) {
            AppLog.debug("Command", "Invalid parameter. Try another one");
        } catch (InterruptedException e) {
        }
        // Reached after a failed loop point or an uninitialized track as well, so a later run must
        // re-encode.
        audioData = null;
    }
}
