/*
 * Records microphone audio as 16-bit mono PCM and hands each read frame to a CommandReader.
 * prepare must run first: it creates the AudioRecord at the config's input frequency, retrying up
 * to ten times, and sets up a pool of frame buffers. run then records until its own flag or the
 * shared PlaybackFlag clears, or the read limit is passed, and it stops and releases the recorder
 * when that loop ends. If prepare failed, recorder is null and run does nothing.
 */
package com.dalravik.reader.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dalravik.modem.autoconfig.AutoConfigResult;
import com.dalravik.modem.autoconfig.ConfigException;
import com.app.command.CommandReader;
import com.jalvino.io.AppLog;
import com.jalvino.io.BufferPool;
import com.jalvino.io.PlaybackFlag;

public final class CommandReceiver extends LoopingTask {
    /**
     * Read limit per run; run clears the shared flag once more than 80 reads have been made, and
     * prepare sizes the buffer pool at a tenth of this value.
     */
    int maxReads = 80;
    int frameSize ;
    BufferPool frameBuffer;

    private int sampleRate;
    private int bufferBytes;

    private CommandReader commandReader;
    private AudioRecord recorder;
    private AutoConfigResult config;

    public CommandReceiver(final AutoConfigResult config, final CommandReader commandReader) {
        this.config = config;
        this.commandReader = commandReader;

    }

    public final void prepare() throws ConfigException, InterruptedException {

        this.sampleRate = this.config.getInputFrequency();
        // The record buffer is four times the config's buffer size, and this same value is passed
        // on to queueSamples as the record buffer size.
        this.bufferBytes = this.config.getAudioRecordBufferSize() * 4;


        try {
            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize reports errors as zero or negative codes, so any non-positive
            // result means the rate or format cannot be recorded.
            if (minBufferSize <= 0) {
                throw new ConfigException("Audio device has an invalid minimum buffer size : " +
                        minBufferSize);
            }

            // A failed attempt n, counting from 0, sleeps n × 300 ms, so ten failures wait 0 + 300
            // + … + 2700 = 13500 ms in total before the tenth throws.
            for (int index = 0; index < 10; index++) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, this.bufferBytes);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    break;
                } else {
                    // Frees the native resources of a recorder that did not initialize before
                    // another one is made.
                    recorder.release();

                    Thread.sleep(index * 300);

                    recorder = null;

                    if (index >= 9) {
                        throw new ConfigException("Audio Record was not created properly");
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            AppLog.info("Command", "Record Thread: " + e.getMessage());

            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            // Both handlers release a half-made recorder before rethrowing, so a failed prepare
            // leaves no recorder holding the microphone.
            throw e;
        } catch (Exception ex) {
            AppLog.info("Command", "Record Thread: " + ex.getMessage());

            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            throw ex;
        }


        this.frameSize = this.config.getReadBufferSize();
        // Pool of 8 buffers (80 / 10), each frameSize bytes long.
        this.frameBuffer = new BufferPool(maxReads / 10, this.frameSize);
    }

    public final void run() {


        if (recorder != null) {
            int countTimes = 0;

            PlaybackFlag.setEnabled(true);

            AppLog.verbose("Command", "ResponseReceiver starts to record");

            recorder.startRecording();

            AppLog.debug("Command", "ResponseReceiver starts to read");

            int totalRead = 0;
            int read = 0;

            try {
                while (super.running && PlaybackFlag.getEnabled()) {
                    countTimes++;
                    // The 81st pass clears the flag but still performs its read, so at most 81
                    // frames are read; clearing the shared flag also ends the sender's loop.
                    if (countTimes > maxReads) {
                        PlaybackFlag.setEnabled(false);
                    }

                    byte[] buffer = this.frameBuffer.acquire();

                    read = recorder.read(buffer, 0, this.frameSize);

                    totalRead += read;
                    AppLog.verbose("Command", "Read " + read + "/" + this.frameSize + "(" +
                            totalRead + ") bytes");
                    if (read > 0) {
                        // A full frame is passed as it is; a short read is copied into an array of
                        // exactly read bytes, so the reader gets no leftover bytes from the pooled
                        // buffer. A read of zero or an error code queues nothing and only affects
                        // the logged total.
                        if (read == this.frameSize) {
                            this.commandReader.queueSamples(buffer, this.sampleRate,
                                    this.bufferBytes, this.frameSize);
                        } else {
                            byte[] bytes = new byte[read];
                            System.arraycopy(buffer, 0, bytes, 0, read);

                            this.commandReader.queueSamples(bytes, this.sampleRate,
                                    this.bufferBytes, this.frameSize);
                        }
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
                AppLog.warn("Command", "READING EXCEPTION: " + e.toString());

            }


            // stop is called only on an initialized recorder; release always follows, and recorder
            // is cleared, so another run needs another prepare.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }

            recorder.release();
            recorder = null;

            AppLog.debug("Command", "ResponseReceiver completed!");
        }
    }
}
