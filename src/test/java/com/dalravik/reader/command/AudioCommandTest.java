package com.dalravik.reader.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.app.config.ShortRangeConfig;
import com.dalravik.modem.autoconfig.AutoConfigResult;
import com.dalravik.modem.autoconfig.ResponseQueue;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.StaticFlag;
import com.midavo.mobile.bams.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CommandExecutor sends the GetSetting command over audio with this phone's bundled profile and
 * reads the reader's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCommandTest {

    // ACK, setting 0x1F = '0', ETX, LRC
    private static final byte[] REPLY = {0x06, 0x1F, 0x30, 0x03, 0x2C};

    private AutoConfigResult config;
    private byte[] sent;
    private AudioReaderFake reader;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "idt_unimagcfg.xml");
        try (InputStream in = context.getResources().openRawResource(R.raw.idt_unimagcfg)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ResponseQueue queue = new ResponseQueue();
        queue.submit(file.getPath(), Build.MANUFACTURER);
        config = AudioEncoder.buildPacket(Build.MANUFACTURER, Build.MODEL, queue.pollResponse());
        sent = AudioEncoder.encodeHexToAudio(new ShortRangeConfig().buildFrame(), config.getOutputFrequency(),
                config.getOutputWaveDirection());
        reader = new AudioReaderFake(config.getBaudRate(), 8000);
    }

    @After
    public void tearDown() throws Exception {
        reader.unplug();
        // lets the sender and receiver threads see the flag and end
        StaticFlag.setEnabled(false);
        Thread.sleep(1100);
    }

    @Test
    public void returnsTheDecodedReply() throws Exception {
        reader.hears(sent, REPLY);
        Command command = new ShortRangeConfig();

        new CommandExecutor(config).execute(command);

        assertArrayEquals(REPLY, command.getResponse());
        assertTrue(command.hasValidChecksum());
    }

    @Test
    public void nakFails() throws Exception {
        reader.hears(sent, (byte) 0x15, (byte) 0x03, (byte) 0x03);
        Command command = new ShortRangeConfig();

        new CommandExecutor(config).execute(command);

        assertEquals(0x15, command.getResponse()[0]);
        assertFalse(command.hasValidChecksum());
    }

    @Test
    public void silenceFails() throws Exception {
        Command command = new ShortRangeConfig();

        new CommandExecutor(config).execute(command);

        assertNull(command.getResponse());
    }
}
