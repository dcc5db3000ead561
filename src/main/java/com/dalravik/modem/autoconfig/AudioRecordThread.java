/*
 * Records 16-bit mono microphone audio on its own thread and hands each read chunk to a
 * PreambleDetector while a player runs. setupRecorder must be called first. It creates the
 * AudioRecord and fixes the record and read buffer sizes, taking them either from an
 * AutoConfigurator, which advances its search state as it goes, or from a fixed AutoConfigResult.
 * run starts recording, signals mutex and waits for the player's signal on playLock. It then reads
 * until PlaybackFlag goes off, recording stops or more than 262144 bytes arrive, at which point it
 * signals playLock. When a mutex is set, run ends by releasing the recorder and notifying mutex.
 */
package com.dalravik.modem.autoconfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import com.jalvino.io.AppLog;
import com.jalvino.io.PlaybackFlag;

public final class AudioRecordThread implements Runnable{

    /**
     * Set only once a recorder initializes, so run treats a value above zero as a usable recorder.
     */
    private int inputFrequency;
    private int recordBufferSize;
    /**
     * Bytes per read in run and the size of its reused buffer.
     */
    private int readBufferSize;
    
    /* we pass this in our constructor so we can lock/unlock the sound capture routine */
    private Object mutex = null;
    private Object playLock = null;

    /* for use in auto-config */
    private AutoConfigurator configurator = null;

    /* for use with a fixed configuration */
    private AutoConfigResult result = null;

    /* the audio recorder */
    private AudioRecord recorder = null;

    /* receives each recorded buffer and its properties */
    private PreambleDetector sink;

    /**
     * Auto-config mode: each setupRecorder call advances the configurator's queues.
     */
    AudioRecordThread(PreambleDetector sink, Object mutex, Object playLock, AutoConfigurator configurator){

        this.sink = sink;
        this.mutex = mutex;
        this.playLock = playLock;
        this.configurator = configurator;
    }

    /**
     * Fixed mode: sizes come from result and configurator stays null.
     */
    AudioRecordThread(PreambleDetector sink, Object mutex, Object playLock, AutoConfigResult result){

        this.sink = sink;
        this.mutex = mutex;
        this.playLock = playLock;
        this.configurator = null;
        this.result = result;
    }

    public final void setupRecorder(int inputFrequency)throws AutoConfigException{

        // A zero frequency creates no recorder but still sets the read size; run then only
        // notifies mutex.
        if(inputFrequency != 0){
            try{

                // A negative result is an error code for an unsupported rate and takes the else
                // branch.
                int minRecordBufferSize = AudioRecord.getMinBufferSize(
                        inputFrequency,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                if(minRecordBufferSize > 0){

                    recordBufferSize = this.configurator != null ?
                            configurator.computeBufferSize(minRecordBufferSize) : result.getAudioRecordBufferSize();

                    AppLog.debug("AutoConfig", "Trying with Input Frequency = ["
                            + inputFrequency + "]");
                    AppLog.debug("AutoConfig", "Trying with Minimun Buffer  = ["
                            + minRecordBufferSize + "]");
                    AppLog.info("AutoConfig", "Trying with Buffer  = ["
                            + recordBufferSize + "]");

                    recorder = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            inputFrequency,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            recordBufferSize
                            );

                    // This throw and the one in the else branch are caught by the catch
                    // (Exception) below. That block releases the recorder, consumes a configurator
                    // frame size and rethrows with the same message.
                    if(recorder.getState() != AudioRecord.STATE_INITIALIZED){

                        recorder.release();
                        recorder = null;
                        throw new AutoConfigException("Audio Record was not created properly");
                    }

                    this.inputFrequency = inputFrequency;
                    AppLog.info("AutoConfig", "Record Thread: Input Frequency = ["
                            + this.inputFrequency + "]");
                    AppLog.info("AutoConfig", "Record Thread: Minimum Buffer  = ["
                            + minRecordBufferSize + "]");
                    AppLog.debug("AutoConfig", "Record Thread: Audio Record Buffer  = ["
                            + recordBufferSize + "]");
                }
                else{

                    if(configurator != null){
                        // Still runs the buffer step with 4096, so the configurator's channel
                        // selection moves on as it would on a normal attempt.
                        configurator.computeBufferSize(4096);
                    }

                    throw new AutoConfigException("Audio device has an invalid minimum buffer size : "
                            + minRecordBufferSize);
                }
            }
            catch(IllegalArgumentException iae){

                // Thrown by the AudioRecord constructor for rejected parameters; the partly built
                // recorder is released.
                AppLog.debug("AutoConfig", "Record Thread: " + iae.getMessage());

                if(recorder != null){
                    recorder.release();
                    recorder = null;
                }

                if(configurator != null){
                    configurator.selectReadBufferSize();
                }

                throw new AutoConfigException(iae.getMessage());
            }
            catch(Exception ex){

                AppLog.debug("AutoConfig", "Record Thread: " + ex.getMessage());

                if(recorder != null){
                    recorder.release();
                    recorder = null;
                }

                if(configurator != null){
                    configurator.selectReadBufferSize();
                }

                throw new AutoConfigException(ex.getMessage());
            }
        }

        // In auto-config mode this consumes the configurator's frame size and returns 0 when none
        // is left.
        this.readBufferSize = configurator != null ? configurator.selectReadBufferSize() : result.getReadBufferSize();
        AppLog.debug("AutoConfig", "Record Thread: Read Record Buffer  = ["
                        + this.readBufferSize + "]");
    }

    @Override
    public final void run(){

        if(mutex == null){

                AppLog.error("AutoConfig", "Record Thread: record mutex is null");
        }
        else{

            if(recorder != null && inputFrequency > 0){

                AppLog.verbose("AutoConfig", "RecordThread starts to record");
                recorder.startRecording();

                /* notify the waiting thread that recording has started */
                synchronized(mutex){
                    AppLog.verbose("AutoConfig", "RecordThread is ready. Notifying the main thread...");
                    // notify wakes a single waiter on mutex; the end of run uses notifyAll.
                    mutex.notify();
                }

                /* wait for the play thread to signal that it is ready */
                synchronized(playLock){

                        try{

                            AppLog.verbose("AutoConfig", "RecordThread waits for the PlayThread...");
                            // Reading begins only after the player signals playLock or this thread
                            // is interrupted.
                            playLock.wait();
                        }
                        catch(InterruptedException ire){
                            AppLog.verbose("AutoConfig", "RecordThread is interrupted");
                        }
                }
                
                AppLog.info("AutoConfig", "RecordThread starts to read");

                byte[] buffer = new byte[readBufferSize];
                int readCount = 0;
                int total = 0;

                try{

                    while(PlaybackFlag.getEnabled()
                            && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){

                        readCount = recorder.read(buffer, 0, readBufferSize);
                        total += readCount;

                        AppLog.verbose("AutoConfig", "Read " + readCount + "/" + readBufferSize + "(" + total + ") bytes");

                        // With 13312-byte reads, 19 full reads total 252928 and the 20th reaches
                        // 266240. So 19 chunks reach the sink, and the read that crosses the limit
                        // is dropped.
                        if(total > 262144){

                            synchronized(playLock){

                                // Wakes the player waiting on playLock so it stops its track.
                                playLock.notifyAll();
                                break;
                            }
                        }
                        else{

                            // A fresh array of exactly readCount bytes is needed because buffer is
                            // reused; a zero or negative result feeds nothing.
                            if(readCount > 0){
                                byte[] data = new byte[readCount];
                                System.arraycopy(buffer, 0, data, 0, readCount);
                                this.sink.feedAudio(data, this.inputFrequency, recordBufferSize, readBufferSize);
                            }
                        }
                    }
                }
                catch(Exception ex){
                    // Read failures are logged, and the cleanup below still runs.
                    ex.printStackTrace();
                    AppLog.error("AutoConfig",ex.toString());
                }

                if(recorder.getState() == AudioRecord.STATE_INITIALIZED){
                    recorder.stop();
                }

                
                recorder.release();
                recorder = null;
            }

            // Runs whether or not a recording happened, so waiters on mutex wake either way.
            synchronized(mutex){
                mutex.notifyAll();
            }

            AppLog.info("AutoConfig", "RecordThread completed!");
        }
    }
}
