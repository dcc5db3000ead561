package app.audio.beat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The four outcomes of a ReaderController run, with the jack's audio given to AudioRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class BeatReaderTest {
    /**
     * Callbacks that end a run. The polling loop in run stops once the latest call is one of
     * these.
     */
    private static final List<String> ENDS = Arrays.asList("onDecodeCompleted", "onDecodeError", "onNoDeviceDetected", "onTimeout", "onError", "onInterrupted");
    private final List<String> calls = new ArrayList<>();
    private Object[] lastArgs;

    /** A format 0x06 packet: 16-digit PAN 4111..1111, expiry 12/25, name, serial, track data, LRC. */
    private static char[] packet() {
        // 168 bytes. The name goes in 9..24, bytes 25..34 stay zero, and the checksum of 0..166
        // goes in the last byte.
        char[] p = new char[0xA8];
        p[0] = 0x06;
        p[1] = 16;
        char[] fixed = { 0x41, 0x11, 0x11, 0x11, 0x11, 0x12, 0x25 };
        System.arraycopy(fixed, 0, p, 2, fixed.length);
        String name = "CARDHOLDER/TEST^";
        name.getChars(0, name.length(), p, 9);
        for (int i = 35; i < 167; i++) {
            // Bytes 35..44 get 1..10, and bytes 45..166 get their own index. The decode test
            // expects these values back.
            p[i] = i < 45 ? (char)(i - 34) : (char)i;
        }
        // Computed last over every byte before it, so any later change to the packet breaks the
        // check.
        p[167] = (char)ChecksumCalc.checksum(p, 167);
        return p;
    }

    /** Half a second of silence, then Manchester bits of 22 samples: 60 zeros, a 1, the packet. */
    private static short[] swipe(char[] packet) {
        // For 168 bytes this is 61 + 1344 = 1405 bits, so 11025 + 1405 * 22 = 41935 samples.
        int bits = 61 + packet.length * 8;
        short[] out = new short[11025 + bits * 22];
        for (int b = 0, pos = 11025; b < bits; b++) {
            // Bits 0..59 are 0 and bit 60 is 1. After that come the packet bits, most significant
            // first.
            int bit = b < 60 ? 0 : b == 60 ? 1 : (packet[(b - 61) / 8] >> (7 - (b - 61) % 8)) & 1;
            for (int i = 0; i < 22; i++) {
                // Each bit is two 11-sample halves of opposite sign: a 0 goes high then low, a 1
                // goes low then high.
                out[pos++] = (short)((i < 11) == (bit == 0) ? 16000 : -16000);
            }
        }
        return out;
    }

    private void run(boolean plugged, short[] audio) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (plugged) {
            // Without this plug broadcast, the run ends in onNoDeviceDetected.
            context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int pos;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Past the end of the audio the source returns silence and always reports size
                    // samples read.
                    data[offset + i] = pos < audio.length ? audio[pos++] : 0;
                }
                return size;
            }
        });
        // Records the name and arguments of every CardReader callback, in order.
        CardReader reader = (CardReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CardReader.class }, (proxy, method, args) -> {
            calls.add(method.getName());
            lastArgs = args;
            return null;
        });

        new ReaderController(context, reader).start();
        // Idles the main looper every 10 ms so posted callbacks run, and gives up after 60 s.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !ENDS.contains(calls.get(calls.size() - 1)); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void swipeDecodesToCardFields() throws Exception {
        run(true, swipe(packet()));

        assertEquals(Arrays.asList("onDevicePlugged", "onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected", "onDecodingStarted", "onDecodeCompleted"), calls);
        StringBuilder track = new StringBuilder();
        // The expected track is the hex of bytes 47..166, which the packet set to their own index.
        for (int i = 47; i < 167; i++) {
            track.append(String.format("%02x", i));
        }
        assertArrayEquals(new Object[] { "36", "CARDHOLDER/TEST", "2512", "0102030405060708090a", track.toString(), "411111XXXXXX1111" }, lastArgs);
    }

    @Test
    public void damagedSwipeIsDecodeError() throws Exception {
        char[] packet = packet();
        // Flips one bit of the name after the checksum was set, so decoding must report a checksum
        // error.
        packet[20] ^= 0x10;
        run(true, swipe(packet));

        assertEquals("onDecodeError", calls.get(calls.size() - 1));
        assertArrayEquals(new Object[] { DecodeResult.DECODE_CRC_ERROR }, lastArgs);
    }

    @Test
    public void nothingPluggedIsNoDevice() throws Exception {
        run(false, new short[0]);

        assertEquals(Arrays.asList("onWaitingForDevice", "onNoDeviceDetected"), calls);
    }

    @Test
    public void silenceTimesOut() throws Exception {
        run(true, new short[0]);

        assertEquals(Arrays.asList("onDevicePlugged", "onWaitingForDevice", "onWaitingForCardSwipe", "onTimeout"), calls);
    }

    @Test
    public void stopReleasesTheHeadsetReceiver() {
        Application context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        CardReader reader = (CardReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CardReader.class }, (proxy, method, args) -> null);
        ReaderController controller = new ReaderController(context, reader);

        controller.start();
        controller.stop();

        // After stop, no receiver for the headset plug action may remain registered.
        assertEquals(0, shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());
    }

    /** The reader's beep, a 2 kHz tone, in the last 600 samples of the audio, after quiet. */
    @Test
    public void beepAtTheEndOfTheAudioIsAnalysed() {
        // There are 3000 quiet samples, then 600 of tone. At 44100 samples per second, a 2 kHz
        // cycle is about 22 samples.
        short[] audio = new short[3600];
        for (int i = 3000; i < audio.length; i++) {
            audio[i] = (short)(16000 * Math.sin(2 * Math.PI * 2000 * i / 44100));
        }

        // Runs strategies 1 to 4; the test passes as long as none of them throws.
        for (int strat = 1; strat <= 4; strat++) {
            BeatDetector.extractBits(audio, audio.length, strat, ReaderCommand.maxLength());
        }
    }
}
