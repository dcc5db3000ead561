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
import com.dalravik.modem.autoconfig.SettingsQueue;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.EncodingModes;
import com.jalvino.io.PlaybackFlag;
import com.midavo.mobile.bams.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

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
        // The settings queue reads the bundled profile by path, so the raw resource is copied to a
        // real file first.
        File file = new File(context.getFilesDir(), "idt_unimagcfg.xml");
        try (InputStream in = context.getResources().openRawResource(R.raw.idt_unimagcfg)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SettingsQueue queue = new SettingsQueue();
        queue.submit(file.getPath(), Build.MANUFACTURER);
        config = AudioEncoder.buildConfigResult(Build.MANUFACTURER, Build.MODEL, queue.pollSettings());
        // The fake matches the played bytes exactly, so this wave must be built with the same
        // frequency and direction the executor takes from config.
        sent = AudioEncoder.encodeHexToAudio(new ShortRangeConfig().buildFrame(), config.getOutputFrequency(),
                config.getOutputWaveDirection());
        reader = new AudioReaderFake(config.getBaudRate(), 8000);
    }

    @After
    public void tearDown() throws Exception {
        reader.unplug();
        // lets the sender and receiver threads see the flag and end
        PlaybackFlag.setEnabled(false);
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
        // NAK, ETX, LRC: a reply whose first byte is not ACK, so the checksum check must fail.
        reader.hears(sent, (byte) 0x15, (byte) 0x03, (byte) 0x03);
        Command command = new ShortRangeConfig();

        new CommandExecutor(config).execute(command);

        assertEquals(0x15, command.getResponse()[0]);
        assertFalse(command.hasValidChecksum());
    }

    @Test
    public void silenceFails() throws Exception {
        // Nothing is registered, so the microphone hears only silence and no reply is decoded.
        Command command = new ShortRangeConfig();

        new CommandExecutor(config).execute(command);

        assertNull(command.getResponse());
    }

    @Test
    public void anInterruptedCommandLeavesTheNextOneFree() throws Exception {
        Thread first = new Thread(() -> {
            try {
                new CommandExecutor(config).execute(new ShortRangeConfig());
            } catch (Exception e) {
                // interrupted while it waited for the reply
            }
        });
        first.start();
        // No reply is registered yet, so after a second the first command is still waiting for it
        // when interrupted.
        Thread.sleep(1000);
        first.interrupt();
        first.join();

        // Registered only after the first command has ended, so only the second can receive the
        // reply.
        reader.hears(sent, REPLY);
        Command command = new ShortRangeConfig();
        Thread next = new Thread(() -> {
            try {
                new CommandExecutor(config).execute(command);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon with a bounded join, a command that never returns cannot hold up the test
        // run; the assertion then fails on a null response.
        next.setDaemon(true);
        next.start();
        next.join(10000);

        assertArrayEquals(REPLY, command.getResponse());
    }

    @Test
    public void theNextCommandEndsTheSenderOfTheLast() throws Exception {
        reader.hears(sent, REPLY);
        CommandExecutor executor = new CommandExecutor(config);
        executor.execute(new ShortRangeConfig());
        Command command = new ShortRangeConfig();

        executor.execute(command);

        assertArrayEquals(REPLY, command.getResponse());
        // The second execute must have ended the first Sender thread, leaving exactly one.
        assertEquals(1, alive("CommandExecutor.Sender").size());
    }

    @Test
    public void powerStartsAgainAfterItsTimeout() throws Exception {
        PowerSupplier power = PowerSupplier.obtain(config.getOutputFrequency(), EncodingModes.encodingB);
        power.startPower();
        // the worker gives up after 30 seconds
        alive("Power Worker").get(0).join(40000);

        power.startPower();

        // The second startPower must start a fresh worker after the old one timed out.
        assertEquals(1, alive("Power Worker").size());
        power.stopPower();
    }

    /**
     * Matches the exact thread name among the live threads at this moment.
     */
    private static List<Thread> alive(String name) {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
