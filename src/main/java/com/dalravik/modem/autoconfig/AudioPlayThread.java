/*
 * Plays a generated preamble through a static AudioTrack on its own thread, coordinating with a
 * recording thread through a shared lock object. prepare must run first to set the rate and build
 * the bytes that run loads into the track. run notifies waiters on the lock once the track is
 * loaded or its setup fails. It raises PlaybackFlag while audio plays, then waits on the lock, or
 * sleeps 3 seconds when there is no lock, before freeing the track and lowering the flag.
 */
package com.dalravik.modem.autoconfig;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import com.jalvino.io.AppLog;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.PlaybackFlag;

public final class AudioPlayThread extends AudioWorker{

    private byte[] playbackData;
    int sampleRate = 0;

    /**
     * Copies the lock, which may be null, the encoding mode and the configurator into the
     * inherited AudioWorker fields.
     */
    AudioPlayThread(Object lock, int encodingMode, AutoConfigurator configurator){

        this.lock = lock;
        this.encodingMode = encodingMode;
        this.configurator = configurator;
        loopEnabled = true;
    }

    public final void prepare(int sampleRate){
        this.sampleRate = sampleRate;

        this.playbackData = AudioEncoder.buildPreamble(sampleRate, encodingMode);
    }

    @Override
    public final void run(){

        try{

            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int audioEncoding = AudioFormat.ENCODING_PCM_8BIT;

            // In MODE_STATIC the whole preamble is written once before play, so the buffer is
            // exactly its length; 8-bit stereo makes each frame two bytes.
            final AudioTrack outTrack = new AudioTrack(
                                                        AudioManager.STREAM_MUSIC,
                                                        sampleRate,
                                                        channelConfig,
                                                        audioEncoding,
                                                        playbackData.length,
                                                        AudioTrack.MODE_STATIC);

            int state = outTrack.getState();

            // Waiters are still notified on failure, so a thread blocked on the lock is not left
            // waiting for a ready signal.
            if(state == AudioTrack.STATE_UNINITIALIZED){

                AppLog.error("AutoConfig", "PlayThread was not initialized properly. State = ["
                        + state + "]");
                outTrack.release();

                if(lock != null){

                    synchronized(lock){

                        AppLog.info("AutoConfig", "Invalid AudioTrack state. Notify others");
                        lock.notifyAll();
                    }
                }
            }            
            else{

                if(loopEnabled){

                    // The loop end is counted in frames, two bytes each here, and rounded down to
                    // an even count: 1002 bytes give 501, then 500. A loop count of -1 repeats
                    // until the track is stopped.
                    int loopLimit = playbackData.length / 2;
                    loopLimit = loopLimit - (loopLimit % 2);
                    int errorCode = outTrack.setLoopPoints(0, loopLimit, -1);
                    if(errorCode != AudioTrack.SUCCESS){
                        outTrack.release();
                        throw new LoopPointException("Unable to set the loop point at " + playbackData.length / 2 + ". Error Code = "
                                + errorCode);
                    }
                }
                
                outTrack.setStereoVolume(AudioTrack.getMaxVolume(),
                                        AudioTrack.getMaxVolume());
                outTrack.write(playbackData, 0, playbackData.length);

                if(lock != null){

                    synchronized(lock){

                        AppLog.info("AutoConfig", "PlayThread is ready. Notify others");
                        lock.notifyAll();
                    }
                }

                // Pause between the ready signal and the start of playback; an interrupt only ends
                // it early.
                try { Thread.sleep(200); } catch(InterruptedException ie){ }

                state = outTrack.getState();
                /*
                 * We may already be recording now, so start playing our preamble.
                 */

                PlaybackFlag.setEnabled(true);
                
                AppLog.info("AutoConfig", "PlayThread starts playing audio");
                outTrack.play();

                // The wait ends when another thread notifies the same lock, such as the record
                // thread after its byte limit, or on interrupt.
                if(lock != null){
                    synchronized(lock){

                        try{
                            lock.wait();
                        }
                        catch(InterruptedException ie){

                        }
                    }
                }
                else{

                    try { Thread.sleep(3000); } catch(InterruptedException ie){ }
                }
                
                // The flag is lowered only after the track is released, and lowering it ends the
                // record thread's read loop.
                outTrack.stop();
                outTrack.flush();
                outTrack.release();

                AppLog.info("AutoConfig", "PlayThread completed!");
                PlaybackFlag.setEnabled(false);
            }
        }
        catch(LoopPointException e){
            AppLog.info("AutoConfig", "Incorrect config problem: (" + sampleRate + "): " + e.getMessage());
            // Notifies waiters on this failure too, so the record thread does not block forever.
            if(lock != null){
                synchronized(lock){
                    lock.notifyAll();
                }
            }
        }
        catch(IllegalArgumentException iae){

            // Thrown by the AudioTrack constructor for rejected parameters; it is only logged, and
            // the lock is not notified on this path.
            AppLog.info("AutoConfig", "PlayAudio problem: (" + sampleRate + "): " + iae.getMessage());
        }
        catch(Exception ex){
            
            AppLog.info("AutoConfig", "PlayAudio problem: " + ex.getMessage());
        }
    }
}
