/*
 * Writes queued raw PCM byte chunks on a background thread to a WAV file and, when enabled, to a
 * CSV of sample values on external storage. Producers call enqueue, which stores the latest format
 * parameters and adds a chunk to a concurrent queue. run drains the queue, creates each output
 * file on its first chunk and finalizes both files in finally. Because run ends at the first empty
 * poll, chunks must be queued before start, or the thread exits at once.
 */
package com.jalvino.io;

import java.io.IOException;
import java.util.AbstractQueue;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Responsible to save Wave data in a loop.
 */
public final class WaveSaveThread extends Thread {
	private AbstractQueue pendingQueue;
	private String manufacturer = "Unknown Manufacturer";
	private String model = "Unknown Model";
	private int sampleRate;
	private int channelCount;
	private int bitDepth;
	private int outputFrequency;
	private int baudRate;
	private int sampleCount;
	private WaveFileWriter waveWriter;
	private boolean waveSavingEnabled = true;
	private boolean sampleSavingEnabled = false;
	private TextFileSaver sampleWriter;

	/**
	 * The format parameters are overwritten by every call, so run uses whatever values were stored
	 * last, not the ones sent with each chunk.
	 */
	public void enqueue(byte[] samples, int sampleRate, int channelCount, int bitDepth, int outputFrequency, int baudRate) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.bitDepth = bitDepth;
		this.outputFrequency = outputFrequency;
		this.baudRate = baudRate;
		pendingQueue.add(samples);
	}

	public WaveSaveThread(final String manufacturer, final String model) {
		sampleCount = 0;
		pendingQueue = new ConcurrentLinkedQueue();
		this.manufacturer = manufacturer;
		this.model = model;
		setName("SaveWorker");
	}

	@Override
	public void run() {
		try {
			for (;;) {
				byte[] samples = (byte[]) pendingQueue.poll();
				if (samples == null) {
					break;
				}

				if (waveSavingEnabled) {
					saveWaveFile(samples, sampleRate, channelCount, bitDepth, outputFrequency, baudRate);
				}

				if (sampleSavingEnabled) {
					saveSamples(samples, sampleRate, channelCount, bitDepth);

					AppLog.debug("SaveWorker", "Written " + sampleCount + " samples");
				}
			}
		} catch (Exception e) {
			AppLog.error("SaveWorker", "WaveformParser:waveSampleSaver.run(): " + e.getMessage());
		} finally {
			// finish runs even after an exception, so the WAV header receives the final data size
			// and rate.
			if (waveWriter != null) {
				try {
					waveWriter.finish();
				} catch (IOException e) {
					AppLog.error("SaveWorker", "WaveformParser:waveFileSaver.close(): " + e.getMessage());
				}
			}

			if (sampleWriter != null) {
				try {
					sampleWriter.close();
				} catch (IOException e) {
					AppLog.error("SaveWorker", "WaveformParser:waveSampleSaver.close(): " + e.getMessage());
				}
			}
		}
	}

	private void saveWaveFile(final byte[] inData, final int inSampleRate, final int inNumChannels, final int inBitPerSample,
					final int inOutputFrequency, final int inBaudRate) {
		// The name is fixed from the first chunk's parameters. For example, manufacturer "Ab Cd",
		// model "X 1", 44100 Hz, 1 channel, 16 bits, output 1200 and baud 300 give
		// "AbCd-X1_<timestamp>_44100-1-16_1200_300.wav". If creation fails, waveWriter stays null
		// and the next chunk retries.
		if (waveWriter == null) {
			// Save the wave file
			String fileName = new StringBuilder().append(SampleUtils.removeSpaces(manufacturer)).append("-")
							.append(SampleUtils.removeSpaces(model)).append("_").append(WavHeaderUtils.formatTimestamp(new Date()))
							.append("_").append(inSampleRate).append("-").append(inNumChannels).append("-").append(inBitPerSample)
							.append("_").append(inOutputFrequency).append("_").append(inBaudRate).append(".wav").toString();
			try {
				waveWriter = new WaveFileWriter(new StringBuilder().append(WavHeaderUtils.getSdcardDirectory()).append("/")
								.append(fileName).toString(), inSampleRate);
			} catch (Exception e) {
				AppLog.error("SaveWorker", "WaveformParser saveWaveFile(create): " + e.getMessage());
			}
		}

		if (waveWriter != null) {
			try {
				waveWriter.writeSamples(inData);
			} catch (IOException e) {
				AppLog.error("SaveWorker", "WaveformParser saveWaveFile(save)): " + e.getMessage());
			}
		}
	}

	private void saveSamples(final byte[] inData, final int inSampleRate, final int inNumChannels, final int inBitPerSample) {

		// As with the WAV file, a creation failure is logged and leaves sampleWriter null, so the
		// next chunk retries.
		if (sampleWriter == null) {
			String fileName = "AutoWav_" + inSampleRate + "-" + inNumChannels + "-" + inBitPerSample + "_"
							+ WavHeaderUtils.formatTimestamp(new Date()) + ".csv";

			try {
				// Save the sample data as plain text
				sampleWriter = new TextFileSaver(new StringBuilder().append(WavHeaderUtils.getSdcardDirectory()).append("/")
								.append(fileName).toString());
			} catch (Exception e) {
				AppLog.error("SaveWorker", "WaveformParser saveWaveSampleFile(create): " + e.getMessage());
			}
		}

		// Bytes are read in little-endian pairs, with i advancing by two for each written sample,
		// and an odd final byte is skipped. {0x10, 0x00, 0xFF, 0xFF} with sampleCount 0 writes
		// "0,16" and "1,-1". sampleCount runs across chunks, so indices continue from the previous
		// chunk.
		if (sampleWriter != null) {
			// Write each 16-bit sample as a CSV line
			for (int i = 0; i < inData.length; i++) {
				// Prevent array index out of bounds
				if ((i + 1) < inData.length) {
					short sample = SampleUtils.combineBytes(inData[i], inData[i + 1]);
					// Save sample data
					try {
						sampleWriter.write(new StringBuilder().append(sampleCount).append(",").append(sample).append("\n").toString());
						// Incremented only after a successful write, so a failed line does not use
						// up an index.
						sampleCount++;
					} catch (IOException e) {
						AppLog.error("SaveWorker", "WaveformParser saveWaveSampleFile(save): " + e.getMessage());
					}
					i++;
				}
			}
		}
	}

}
