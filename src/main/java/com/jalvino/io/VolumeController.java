/*
 * Raises the music stream to its maximum and silences the ring stream, then puts both back.
 * muteVolumes stores the current levels in two fields that restoreVolumes writes back, so calls
 * must pair in that order; restoring first sets both streams to 0, the fields' default.
 */
package com.jalvino.io;

import android.content.Context;
import android.media.AudioManager;
import com.dalravik.modem.autoconfig.ConfigException;

public final class VolumeController {

    private AudioManager audioManager;
    private int savedMusicVolume;
    private int savedRingVolume;


    /**
     * Throws ConfigException when the context is null or yields no audio manager, so every built
     * instance has one.
     */
    public VolumeController(Context context) throws ConfigException {
        if (context == null)
            throw new ConfigException("Context should not be null");

        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                throw new ConfigException("Cannot create the audio manager instanace.");
            }
        }
    }

    public final void muteVolumes() {
        int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Writes only when the level differs; flag 0 changes volume without showing UI or playing
        // a sound.
        if (savedMusicVolume < maxMusic) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0);
        }
        savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (savedRingVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        }
    }

    public final void restoreVolumes() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
    }
}
