package IDTech.MSR.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.dalravik.modem.autoconfig.SettingsQueue;
import com.midavo.mobile.bams.R;

import IDTech.MSR.uniMag.ReaderModel;
import IDTech.MSR.uniMag.SupportLevel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bundled reader profiles (R.raw.idt_unimagcfg), copied to a file as the reader wrapper does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioConfigLoaderTest {

    private String path;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "idt_unimagcfg.xml");
        // The loader reads from a file path, so the raw resource is first copied into the files
        // directory.
        try (InputStream in = context.getResources().openRawResource(R.raw.idt_unimagcfg)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        path = file.getPath();
    }

    @Test
    public void loadsTheProfileOfThisPhone() {
        ConfigLoader loader = new ConfigLoader();
        loader.setFilePath(path);

        // The manufacturer is lower-cased and the model passed as is. The expected values are
        // those of the profile matched for this phone.
        assertTrue(loader.loadSettings(Build.MANUFACTURER.toLowerCase(), Build.MODEL));
        assertEquals(1, loader.getXmlVersion());
        assertEquals(44100, loader.getInputFreq());
        assertEquals(9600, loader.getBaudRate());
        assertEquals(16384, loader.getReadRecBuffSize());
        assertEquals(4096, loader.getRecBuffSize());
        assertEquals(SupportLevel.MAYBE_SUPPORTED, loader.getSupportStatuses()[ReaderModel.SHUTTLE.ordinal()]);
    }

    @Test
    public void queuesEveryProfileOfTheMaker() {
        SettingsQueue queue = new SettingsQueue();

        // Both profiles of the maker are queued in file order; the poll after the last returns
        // null.
        assertTrue(queue.submit(path, "Samsung"));
        assertEquals(22050, queue.pollSettings().getInputFreq());
        assertEquals(44100, queue.pollSettings().getInputFreq());
        assertNull(queue.pollSettings());
    }
}
