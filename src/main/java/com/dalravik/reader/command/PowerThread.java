/*
 * Plays the supplier's waveform in a loop on a static stereo 8-bit AudioTrack for up to 30
 * seconds, then stops and releases the track. It ends early when stopPower interrupts the thread.
 * It clears the shared PlaybackFlag as it begins.
 */
package com.dalravik.reader.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.jalvino.io.AppLog;
import com.jalvino.io.PlaybackFlag;

final class PowerThread implements Runnable {
    final PowerSupplier supplier;

    PowerThread(PowerSupplier powerSupplier) {
        this.supplier = powerSupplier;
    }

    @Override
    public final void run() {
        // Clears the flag the command workers loop on, so any sender or receiver loop that checks
        // it afterwards ends.
        PlaybackFlag.setEnabled(false);

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, this.supplier.sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
                this.supplier.waveform.length, AudioTrack.MODE_STATIC);

        int state = track.getState();

        if (state == AudioTrack.STATE_UNINITIALIZED) {
            AppLog.warn("PowerSupplier", "PowerThread was not initialized properly. " +
                    "State = [" + state + "]");
            track.release();
        } else {
            // Half the byte length is the stereo 8-bit frame count, rounded down to even; the loop
            // count of -1 repeats until stop.
            int loopPoint = ((this.supplier.waveform.length / 2) - (this.supplier.waveform
                    .length / 2) % 2);
            int result = track.setLoopPoints(0, loopPoint, -1);

            if (result != AudioTrack.SUCCESS) {
                AppLog.warn("PowerSupplier", "PowerThread was Unable to set loop points");
                track.release();

            } else {
                track.flush();
                track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                track.write(this.supplier.waveform, 0, this.supplier.waveform.length);
                track.play();

                AppLog.debug("PowerSupplier", "PowerThread starts providing power");

                try {
                    synchronized (this) {
                        // wait needs this object's monitor, hence the synchronized block. The
                        // timeout bounds the power to 30 s, and an interrupt from stopPower ends
                        // the wait early; both paths go on to release the track.
                        wait(30000);
                    }
                } catch (InterruptedException ex) {
                    AppLog.debug("PowerSupplier", "PowerThread stops providing power");
                }

                track.stop();
                track.flush();
                track.release();

                AppLog.debug("PowerSupplier", "PowerThread completed!");
            }
        }
    }
}
