package com.dalravik.modem.autoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.config.ShortRangeConfig;
import com.dalravik.reader.command.AudioReaderFake;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.AutoConfigIo;
import com.jalvino.io.EncodingModes;
import com.jalvino.io.PlaybackFlag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AutoConfigThread searches for a working audio configuration: the reader answers quietly (so
 * the louder amplitude settings miss it) and refuses commands sent with wave direction 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAutoConfigTest {

    private AudioReaderFake reader;
    private AutoConfigThread thread;

    @After
    public void tearDown() throws Exception {
        thread.abort();
        reader.unplug();
        PlaybackFlag.setEnabled(false);
        // Gives the auto-config, sender and receiver threads time to see the abort and the cleared
        // flag and end, so none of them plays into the next test.
        Thread.sleep(1100);
    }

    @Test
    public void findsTheConfigTheReaderAnswersAndSavesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String frame = new ShortRangeConfig().buildFrame();
        // The reader answers at amplitude 8000. The preamble gets "IDTSPPMSR", the frame sent with
        // wave direction 1 gets a NAK, and only direction 0 gets the ACK reply.
        reader = new AudioReaderFake(9600, 8000)
                .hears(AudioEncoder.buildPreamble(48000, EncodingModes.encodingA), "IDTSPPMSR".getBytes())
                .hears(AudioEncoder.encodeHexToAudio(frame, 48000, 1), (byte) 0x15, (byte) 0x03, (byte) 0x03)
                .hears(AudioEncoder.encodeHexToAudio(frame, 48000, 0), (byte) 0x06, (byte) 0x1F, (byte) 0x30, (byte) 0x03, (byte) 0x2C);
        AutoConfigResult[] found = new AutoConfigResult[1];
        Object lock = new Object();
        thread = new AutoConfigThread(new ConfigCallback() {
            @Override
            public void onConfigured(AutoConfigResult result) {
                found[0] = result;
            }

            @Override
            public void onProgress(int progress) {
            }
        }, context, lock);

        long begun = System.currentTimeMillis();
        // applyConfig runs while this thread holds the lock, so a notify from the auto-config
        // thread waits until lock.wait releases it and cannot be lost.
        synchronized (lock) {
            thread.applyConfig(true);
            lock.wait(60000);
        }

        // lock.wait also returns on its timeout, so the elapsed time shows that the thread really
        // woke it.
        assertTrue("woken by the thread", System.currentTimeMillis() - begun < 60000);
        assertNotNull(found[0]);
        assertEquals(9600, found[0].getBaudRate());
        assertEquals(10000, found[0].getAmplitudeBase());
        assertEquals(0, found[0].getOutputWaveDirection());
        // What the callback reports must be exactly what was written to the files.
        assertEquals(found[0].toXml(), AutoConfigIo.loadFromFiles(context).toXml());
    }
}
