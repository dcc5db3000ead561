package IDTech.MSR.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.readervendor.ReaderHost;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigDownloader against the stand-in of the reader maker's server (stubs/readerhost).
 */
public class AudioConfigDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with the server running.
        ReaderHost.start();
    }

    @Test
    public void fetchesTheNewestProfileOfTheSdk() throws Exception {
        // downloadSdkInfo writes the profile number it reports into info[0]. The download below
        // uses that number.
        int[] info = new int[1];
        assertTrue(ConfigDownloader.downloadSdkInfo(1, 1, info));
        File file = new File(folder.getRoot(), "profiles.xml");

        assertTrue(ConfigDownloader.downloadConfigXml(1, 1, info[0], file.getPath()));

        ConfigLoader loader = new ConfigLoader();
        loader.setFilePath(file.getPath());
        assertEquals(2, loader.getXmlVersion());
        assertTrue(loader.loadSettings("motorola", "XT1068"));
    }

    @Test
    public void missingProfileFails() {
        File file = new File(folder.getRoot(), "profiles.xml");

        // Asking for profile 9 must fail and must leave no file behind.
        assertFalse(ConfigDownloader.downloadConfigXml(1, 1, 9, file.getPath()));
        assertFalse(file.exists());
    }
}
