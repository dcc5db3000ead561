package com.dalravik.modem.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.app.command.ManchesterDecoder;
import com.app.command.PreambleParser;
import com.jalvino.io.AppLog;
import com.jalvino.io.SampleUtils;
import com.jalvino.io.WavHeaderUtils;
import com.jalvino.io.WaveSaveThread;

/**
 * <p/>
 * Represent a component to detect the preamble (staring signal)
 */
public final class PreambleDetector {
    private static final String TAG = "AutoConfig";

    private String manufacturer = "Unknown Manufacturer";
    private String model = "Unknown Model";
    private AutoConfigurator config = null;
    private boolean logEnabled = false;
    private boolean traceEnabled = false;
    private boolean writerStarted = false;

    private WaveSaveThread sampleWriter;

    private AutoConfigResult fallbackConfig = null;

    private AbstractQueue pendingBuffers = new ConcurrentLinkedQueue();

    /**
     * A constructor that accepts the configuration parameters affected the way to detect the preamble
     *
     * @param manufacturer the manufacturer name
     * @param model model name
     * @param config the configuration parameters
     */
    public PreambleDetector(final String manufacturer, final String model, final AutoConfigurator config)
            throws ConfigException {
        this.manufacturer = manufacturer;
        this.model = model;

        if (config == null) {
            throw new ConfigException("ConfigParamter can not be null");
        }
        this.config = config;
    }

    /**
     * A constructor that accepts required fields to write wave samples
     * @param manufacturer the manufacturer name
     * @param model model name
     * @param config the configuration parameters
     */
    public PreambleDetector(final String manufacturer, final String model, final AutoConfigResult config)
            throws ConfigException {
        this.manufacturer = manufacturer;
        this.model = model;
        this.config = null;
        this.fallbackConfig = config;
    }

    /**
     * Feed a collection bytes read from an audio source to the preamble detection mechanism
     *
     * @param buffer the collection of bytes
     * @param sampleRate the audio recording sample rate in Hz
     * @param recordBufferSize the audio recording buffer size in bytes
     * @param readBufferSize the size in bytes of one read frame
     */
    public final void feedAudio(final byte[] buffer, final int sampleRate, final int recordBufferSize, final int readBufferSize) {
        if (buffer != null) {
            pendingBuffers.add(buffer);

            // Samples are written to storage only when external storage is mounted and logging or
            // tracing is on. The writer thread is created lazily and started once.
            if (WavHeaderUtils.isSdcardMounted() && (logEnabled || traceEnabled)) {
                if (sampleWriter == null) {
                    sampleWriter = new WaveSaveThread(this.manufacturer, this.model);
                }
                if (config != null) {
                    sampleWriter.enqueue(buffer, sampleRate, recordBufferSize, readBufferSize, config.getOutputFrequency(), config.getBaudRate());
                } else {
                    // Reached only through the AutoConfigResult constructor, so fallbackConfig is
                    // non-null unless null was passed there.
                    sampleWriter.enqueue(buffer, sampleRate, recordBufferSize,readBufferSize,fallbackConfig.getOutputFrequency(),fallbackConfig.getBaudRate());
                }
                if (!writerStarted) {
                    sampleWriter.start();
                    writerStarted = true;
                }
            }
        }
    }

    /**
     * Detect the preamble for the given data buffer
     *
     * @return a true if one is detected. false if otherwise.
     * @throws AutoConfigException
     * @throws LoopPointException
     */
    public final boolean detectPreamble() throws AutoConfigException, LoopPointException {
        // The queue is snapshotted once and then cleared, so buffers fed after the snapshot but
        // before clear() are dropped along with the ones consumed here.
        Object[] array = pendingBuffers.toArray();
        byte[][] buf = new byte[array.length][];
        int size = 0;

        // First pass only sums the lengths so the combined array can be sized exactly; a null
        // element cannot occur because feedAudio never queues null.
        for (int i = 0; i < array.length; i++) {
            buf[i] = (byte[]) array[i];
            size = size + buf[i].length;
        }

        byte[] dataArray = new byte[size];

        int pos = 0;
        for (int i = 0; i < buf.length; i++) {
            System.arraycopy(buf[i], 0, dataArray, pos, buf[i].length);
            pos += buf[i].length;
        }

        pendingBuffers.clear();

        // An empty snapshot returns false rather than throwing, which callers can use to tell
        // "nothing recorded yet" from "recorded but no preamble".
        if (dataArray.length > 0) {
            AppLog.debug(TAG, "Detecting preamble for the array size [" + dataArray.length + "]");

            PreambleParser detector = null;
            int startPosition = 0;
            short[] shorts = SampleUtils.bytesToShorts(dataArray);

            // If non-fallback mode, we must start predicting amplitude base
            if (config != null) {
                // Loops until the config reports an amplitude base of 0, which means every
                // candidate has been tried; each pass rewrites the thresholds on the config
                // returned by getConfig.
                while (true) {
                    // Ask the config for the right amplitude value
                    int candidateBase = this.config.selectAmplitudeBase();
                    if (candidateBase == 0) {
                        break;
                    }

                    AppLog.debug(TAG, "Trying amplitude base [" + candidateBase + "]");

                    // Take the parameters to try from the config
                    fallbackConfig = this.config.getConfig();

                    // Thresholds are scaled from 60% of the candidate base. For a base of 10000:
                    // start ±6000, end ±3600, data ±1800.
                    int amplitudeBase = (int) (candidateBase * 0.6);

                    // Supply the lower and higher threshold for the
                    // start byte detection
                    short startLowThreshold = (short) (-amplitudeBase);
                    short startHighThreshold = (short) (amplitudeBase);

                    // Supply the lower and higher threshold for the
                    // end byte detection
                    short endLowThreshold = (short) (startLowThreshold * 0.6);
                    short endHighThreshold = (short) (startHighThreshold * 0.6);

                    // Supply the lower and higher threshold for the
                    // data bytes detection
                    short dataLowThreshold = (short) (startLowThreshold * 0.3);
                    short dataHighThreshold = (short) (startHighThreshold * 0.3);

                    // Mark the minimum sample count for all values to 0
                    short minSampleCount = 0;

                    // Allow up to 1.6 times the samples per bit
                    short maxSampleCount = (short) ((((fallbackConfig.getBaudRate() != 0 && fallbackConfig
                            .getInputFrequency() != 0) ?
                            (fallbackConfig.getInputFrequency() /
                                    fallbackConfig.getBaudRate()) : 0)) * 1.60);

                    // Set the new values to the fallback config
                    fallbackConfig.setEndLowThreshold(endLowThreshold);
                    fallbackConfig.setEndHighThreshold(endHighThreshold);

                    fallbackConfig.setDataLowThreshold(dataLowThreshold);
                    fallbackConfig.setDataHighThreshold(dataHighThreshold);

                    fallbackConfig.setStartLowThreshold(startLowThreshold);
                    fallbackConfig.setStartHighThreshold(startHighThreshold);

                    fallbackConfig.setMinSampleCount(minSampleCount);
                    fallbackConfig.setMaxSampleCount(maxSampleCount);


                    detector = new PreambleParser(fallbackConfig);
                    // Only a position greater than zero counts as found; a result of 0 is treated
                    // the same as a miss.
                    startPosition = detector.findPreamble(shorts);

                    if (startPosition > 0) {
                        AppLog.info(TAG, "===> FOUND PREAMBLE");
                        AppLog.debug(TAG, "Data Start Position = " + startPosition);

                        ManchesterDecoder decoder = new ManchesterDecoder(fallbackConfig);
                        byte[] decoded = null;

                        // A decode failure is swallowed so the loop can move on to the next
                        // amplitude base instead of aborting the whole search.
                        try {
                            decoded = decoder.decode(shorts, startPosition);
                        } catch (AutoConfigException ex) {
                            decoded = null;
                        }

                        if (decoded != null && decoded.length > 0) {
                            AppLog.debug(TAG, "Byte Array:\n" + SampleUtils.hexDump(decoded, 8));
                            AppLog.info(TAG, "Config Parameter:\n" + fallbackConfig);
                            String realDataString = new String(decoded);
                            AppLog.warn(TAG, "Real Data String:\n" + realDataString);

                            // Check if the response was correct
                            if (realDataString.startsWith("IDTSPPMSR")) {
                                return true;
                            } else {
                                AppLog.warn(TAG, "Real Data String is incorrect! Try the next amplitude value!");
                                // The continue is explicit but has the same effect as falling
                                // through to the next iteration.
                                continue;
                            }

                        }


                    }
                }
            } else {
                // With no AutoConfigurator, the single fallback config is tried once with its
                // stored thresholds and no amplitude search.
                AppLog.debug(TAG, "Trying amplitude base [" + fallbackConfig.getAmplitudeBase() + "]");

                detector = new PreambleParser(fallbackConfig);
                startPosition = detector.findPreambleLocked(true, shorts);

                if (startPosition > 0) {
                    AppLog.info(TAG, "===> FOUND PREAMBLE");
                    AppLog.debug(TAG, "Data Start Position = " + startPosition);

                    ManchesterDecoder decoder = new ManchesterDecoder(fallbackConfig);
                    byte[] decoded = null;

                    try {
                        decoded = decoder.decode(shorts, startPosition);
                    } catch (AutoConfigException ex) {
                        decoded = null;
                    }

                    if (decoded != null && decoded.length > 0) {
                        AppLog.debug(TAG, "Byte Array:\n" + SampleUtils.hexDump(decoded, 8));
                        AppLog.info(TAG, "Config Parameter:\n" + fallbackConfig);
                        String realDataString = new String(decoded);
                        AppLog.warn(TAG, "Real Data String:\n" + realDataString);

                        // In this mode a wrong prefix is only logged; any non-empty decode still
                        // returns true.
                        if (!realDataString.startsWith("IDTSPPMSR")) {
                            AppLog.warn(TAG, "Real Data String is incorrect! Try the next amplitude value!");
                        }
                        return true;

                    }
                }
            }

            // Reached when the amplitude candidates run out or the single fallback attempt fails.
            // Data was present, so this throws instead of returning false.
            AppLog.info(TAG, "PREAMBLE NOT FOUND");
            throw new LoopPointException("InputFrequency");
        } else {
            AppLog.warn(TAG, "No data was read from the recorder thread.");
            return false;
        }
    }
}
