package com.dalravik.modem.autoconfig;

import IDTech.MSR.config.ConfigLoader;
import IDTech.MSR.config.DeviceSettings;
import IDTech.MSR.uniMag.FileUtil;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of device settings loaded from a settings file, which tracks how far it has been polled.
 */
public final class SettingsQueue {
	/**
	 * Elements are the DeviceSettings entries filled by ConfigLoader and taken out in order by
	 * pollSettings.
	 */
	private AbstractQueue settingsQueue = new ConcurrentLinkedQueue();
	private int pollCount = 0;
	private int queueSize = 0;

	/**
	 * Gets the calculated progress through this queue.
	 * 
	 * @return The progress, as integer value out of 100
	 */
	public final int getProgress() {
		// if queue is empty
		if (queueSize == 0) {
			// avoid divide by zero exception
			return 0;
		}

		// scale to 50 and keep the result within 1..99
		int progress = ((pollCount * 50) / queueSize);
		// Example: 3 of 6 polled gives 25, and none polled gives 1. With one entry, the extra null
		// poll gives 100, held at 99.
		if (progress == 0) {
			return 1;
		} else if (progress >= 100) {
			return 99;
		} else {
			return progress;
		}
	}

	/**
	 * Fills the queue from a settings file.
	 * 
	 * @param file
	 *            The path of the settings file
	 * @param manufacturer
	 *            The device manufacturer used to select the settings
	 * @return false if the file was accepted but gave no settings, true otherwise
	 */
	public final boolean submit(String file, String manufacturer) {
		// A file that is not valid leaves queue and size as they were and still returns true.
		if (FileUtil.isValidFile(file)) {
			ConfigLoader loader = new ConfigLoader();
			loader.setFilePath(file);
			// manufacturer must not be null.
			loader.loadSettings(manufacturer.toLowerCase(), null, settingsQueue);

			// Counts every queued entry, including any left from an earlier submit.
			queueSize = settingsQueue.size();

			// An accepted file that gives no entries returns false, which skips the settings-file
			// phase.
			if (queueSize <= 0) {
				return false;
			}
		}

		return true;
	}

	public final DeviceSettings pollSettings() {
		// Counted even on the final poll that returns null, so pollCount can reach queueSize + 1.
		pollCount++;

		// Returns null once the queue is empty.
		return (DeviceSettings) settingsQueue.poll();
	}
}
