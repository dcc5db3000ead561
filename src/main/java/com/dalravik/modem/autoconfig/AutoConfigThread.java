package com.dalravik.modem.autoconfig;

import android.content.Context;
import android.os.Build;

import com.dalravik.reader.command.Command;
import com.dalravik.reader.command.CommandExecutor;
import com.dalravik.reader.command.SignalPlayer;
import com.app.config.ShortRangeConfig;
import com.jalvino.io.AppLog;
import com.jalvino.io.AudioEncoder;
import com.jalvino.io.AutoConfigIo;
import com.jalvino.io.EncodingModes;
import com.jalvino.io.PlaybackFlag;
import com.jalvino.io.VolumeController;
import IDTech.MSR.config.DeviceSettings;

import java.io.IOException;

/**
 * Runs one auto-configuration search on its own thread and reports every outcome through
 * ConfigCallback.onConfigured, with null meaning no working config was found.
 */
public final class AutoConfigThread extends Thread {
	/**
	 * These defaults stay in place when the static block below cannot read the Build fields.
	 */
	private static String manufacturer = "Unknown Manufacturer";
	private static String model = "Unknown Model";
	private Context appContext;
	/**
	 * Chosen once in the constructor from the manufacturer, so the order of baud rates and
	 * frequencies tried depends on the device maker.
	 */
	private AutoConfigurator profile;
	// lock the main thread waits on while the record thread works
	private Object recordLock = new Object();
	// lock for play thread
	private Object playLock = new Object();
	private CommandExecutor currentReader;
	private PreambleDetector configVerifier;
	// the object to notify when this thread finishes
	private Object completionLock;
	private ConfigCallback callback;
	// set by abort()
	private volatile boolean stopped = false;

	/**
	 * Constructor, assign parameters.
	 * 
	 * @param callback
	 *            The callback for this autoconfig thread and it's subthreads
	 */
	public AutoConfigThread(ConfigCallback callback, Context ctx, Object lock) {
		appContext = ctx;
		completionLock = lock;
		this.callback = callback;

		// Create subclass of Autoconfig depended on manufacturer
		if (manufacturer != null) {
			// equalsIgnoreCase makes "samsung" and "SAMSUNG" pick the same profile; any maker not
			// listed falls back to the plain AutoConfigurator.
			if (manufacturer.equalsIgnoreCase("Samsung")) {
				profile = new Rate22kFirstConfigurator(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("LGE")) {
				profile = new Rate32kFirstConfigurator(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("Motorola")) {
				profile = new Rate24kFirstConfigurator(manufacturer, model);
			} else if (manufacturer.equalsIgnoreCase("Toshiba")) {
				profile = new Rate22kAnd32kConfigurator(manufacturer, model);
			} else {
				profile = new AutoConfigurator(manufacturer, model);
			}
		} else {
			profile = new AutoConfigurator(manufacturer, model);
		}

		setName("AutoConfig");
	}

	static {
		try {
			// The Build fields are read by reflection, and any failure is only printed, which
			// leaves the defaults in place rather than stopping class loading.
			manufacturer = (String) Build.class.getField("MANUFACTURER").get(new Build());
			model = (String) Build.class.getField("MODEL").get(new Build());
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (NoSuchFieldException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Getter for manufacturer string set
	 * 
	 * @return manufacturer
	 */
	public static String getManufacturer() {
		return manufacturer;
	}

	/**
	 * Getter for model string set.
	 * 
	 * @return model
	 */
	public static String getModel() {
		return model;
	}

	/**
	 * Stops the primary thread of this autoconfig process, and any subthreads
	 */
	public final void abort() {
		stopped = true;
		// Clears the shared play flag before the waiting locks are woken, so play threads that
		// wake up see that they should stop.
		PlaybackFlag.setEnabled(false);
		if (currentReader != null) {
			currentReader.stop();
		}
		// Both locks are notified so a run loop blocked in wait() wakes up early, sees stopped and
		// leaves its loop instead of waiting out the full timeout.
		if (playLock != null) {
			synchronized (playLock) {
				playLock.notifyAll();
			}
		}
		if (recordLock != null) {
			synchronized (recordLock) {
				recordLock.notifyAll();
			}
		}
	}

	// path of a settings file whose entries are tried first
	String settingsFile = null;

	/**
	 * Stores the settings file to try first, then applies the configuration.
	 */
	public final void configureWith(String settingsFile, boolean detached) {
		this.settingsFile = settingsFile;
		applyConfig(detached);
	}

	public final void applyConfig(boolean detached) {
		// Without detached, the search never starts: a saved config is loaded from the sdcard
		// first, then from app files, and the result, possibly null, is reported on the calling
		// thread.
		if (!detached) {
			// report a saved config without searching
			AutoConfigResult config = AutoConfigIo.loadFromSdcard();
			if (config == null)
				// if not found, check application work space
				config = AutoConfigIo.loadFromFiles(appContext);

			callback.onConfigured(config);
		} else {
			// With detached, the search runs on this thread through run(); start() may be called
			// only once per Thread object.
			start();
		}
	}

	/**
	 * Workhorse method. Does the following:
	 * 
	 * <pre>
	 * 1.) Try the entries of the settings file, if any
	 * 2.) Cycle through available baud rates, out frequencies, input frequencies
	 * 3.) For each such cycle, check preamble, then test the config with a GetSetting command
	 * </pre>
	 * 
	 * @see com.dalravik.modem.autoconfig.ConfigCallback#onConfigured(AutoConfigResult) by convention on thread
	 *      successful termination, i.e. upon discovery of a valid config
	 */
	@Override
	public final void run() {
		String serialOutput = null;
		int baudRate = 0, outputFreq = 0, inputFreq = 0, lastOutputFreq = 0, lastBaudRate = 0;
		boolean popUntried = false;
		// set once a working config has been reported
		boolean configured = false;
		try {
			// Cleared here so a fresh run is not ended at once by an earlier abort, which also
			// means an abort before this line has no effect.
			stopped = false;
			VolumeController volume = new VolumeController(appContext);
			volume.muteVolumes();

			AppLog.info("AutoConfig", "Start to configure " + model + " by " + manufacturer);
			callback.onProgress(0);

			SettingsQueue queue = new SettingsQueue();
			// The settings-file phase runs only when a path was given and submit reports true;
			// submit also returns true for a path it does not accept, and polling that empty queue
			// returns null, which ends the phase at once.
			if (settingsFile != null && queue.submit(settingsFile, manufacturer)) {
				popUntried = true;
			}

			// while queue has more configurations to try
			while (popUntried) {
				DeviceSettings config = queue.pollSettings();

				// if there are no more configurations left to try, done
				if (config != null) {
					if (stopped) {
						break;
					}
					// elsewise if there is a serial output left to try
					else {
						// load baud rate (to use in final config)
						baudRate = config.getBaudRate();
						// set up result (config)
						AutoConfigResult result = AudioEncoder.buildConfigResult(manufacturer, model, config);

						AppLog.info("AutoConfig", "AutoConfig: Trying baud rate [" + baudRate + "]");

						// retrieve data to send, using this baud rate
						serialOutput = AudioEncoder.buildSerialFrame(750, "02534101", Integer.toString(baudRate),
								5000);

						// retrieve out frequency to attempt
						outputFreq = config.getOutputFreq();

						AppLog.info("AutoConfig", "Trying with Output Frequency = [" + outputFreq + "]");

						// play audio file in one player and complementary wave
						// in another player
						SignalPlayer player = new SignalPlayer(serialOutput, outputFreq, 0, 500, null);
						SignalPlayer cPlayer = new SignalPlayer(serialOutput, outputFreq, 1, 500, null);
						AppLog.info("AutoConfig", "AutoConfig: Setting baud rate [" + baudRate
								+ "] using output frequency [" + outputFreq + "]");

						try {
							// if we should stop
							if (stopped) {
								break;
							}
							// elsewise
							else {
								// prepare original file and play
								player.prepare();
								player.play();

								// if we should stop
								if (stopped) {
									break;
								}
								// elsewise
								else {
									// prepare complementary wave and play
									cPlayer.prepare();
									cPlayer.play();
								}
							}
						} catch (Exception e) {
							AppLog.warn("AutoConfig", e.getMessage());
						} finally {
							// update previously tried
							lastOutputFreq = outputFreq;
							lastBaudRate = baudRate;
						}

						try {
							configVerifier = new PreambleDetector(manufacturer, model, result);
						} catch (ConfigException e) {
							AppLog.warn("AutoConfig", e.getMessage());
							// A failed preamble detector ends the whole settings-file phase, not
							// just this entry; the profile search still runs afterwards.
							break;
						}

						inputFreq = result.getInputFrequency();

						AppLog.info("AutoConfig", "Trying with Output Frequency = [" + outputFreq + "]");
						AppLog.info("AutoConfig", "Trying with Input Frequency  = [" + inputFreq + "]");

						callback.onProgress(queue.getProgress());

						// create a record thread to record audio
						// pass our config verifier
						AudioRecordThread rt = new AudioRecordThread(configVerifier, recordLock, playLock, result);

						try {
							rt.setupRecorder(inputFreq);
							if (stopped) {
								break;
							}

							AppLog.verbose("AutoConfig",
									"MainThread starts the RecordThread " + "and waits for RecordThread to initialize");
							// Blocks until the record thread notifies recordLock; the thread is
							// started under the lock so its notify cannot come before this wait.
							synchronized (recordLock) {
								new Thread(rt).start();
								try {
									recordLock.wait();
								} catch (InterruptedException e) {
								}
							}

							// once it starts, turn on play thread "flag"
							PlaybackFlag.setEnabled(true);
							AppLog.verbose("AutoConfig", "MainThread starts the PlayThread");

							// now create a play thread to play requested configuration signal
							AudioPlayThread pt = new AudioPlayThread(playLock, EncodingModes.encodingA, null);
							pt.prepare(outputFreq);

							// goto play mode to send
							if (!stopped) {
								new Thread(pt).start();

								synchronized (recordLock) {
									try {
										AppLog.debug("AutoConfig", "MainThread waits for the audio to be read");

										// wake up if
										// 1)record thread is done
										// 2)the waiting time is too long
										recordLock.wait(180 * 1000);
									} catch (InterruptedException e) {
										AppLog.debug("AutoConfig", "MainThread is notified. Start to process read audio");
									}
								}
								// check whether the recorded audio holds the preamble
								boolean preambleFound = configVerifier.detectPreamble();
								// if preamble was found
								if (preambleFound) {
									// create GetSetting Command to send
									Command getSettingCommand = new ShortRangeConfig();

									// attempt to test command / config; a passing test ends the search
									if (testConfig(getSettingCommand, result)) {
										configured = true;
										break;
									}
									// if we made it to here, the test found no valid response,
									// so continue
								}
							} else {
								break;
							}
						} catch (AutoConfigException e) {
							// Each failure path turns the play flag back on so the next try does
							// not start with playback disabled.
							PlaybackFlag.setEnabled(true);
							AppLog.debug("AutoConfig", e.getMessage());
						} catch (ConfigException e) {
							PlaybackFlag.setEnabled(true);
							AppLog.debug("AutoConfig", e.getMessage());
						} catch (LoopPointException ex) {
							PlaybackFlag.setEnabled(true);
							continue;
						}
					}
				} else {
					popUntried = false;
				}
			} // while queue has more config

			if (!configured) {
				// outer loop - cycles through baud rates
				baudLoop: while (true) {
					// if cycled through all baud rates, report failure and leave this "main" loop
					baudRate = profile.selectBaudRate();
					popUntried = (baudRate != 0);
					if (!popUntried) {
						callback.onConfigured(null);
						AppLog.debug("AutoConfig", "MainThread completes processing audio data");
						break;
					}
					AppLog.info("AutoConfig", "AutoConfig: Trying baud rate [" + baudRate + "]");

					// retrieve data to send, using this baud rate
					serialOutput = AudioEncoder.buildSerialFrame(750, "02534101", Integer.toString(baudRate), 5000);

					// middle loop - cycles through out frequencies
					while (true) {
						// retrieve out frequency to attempt
						outputFreq = profile.selectOutputFrequency();

						// if cycled through all out frequencies for this baud rate, reset and go to next baud rate
						popUntried = (outputFreq > 0);
						// Both frequency lists are reset before moving to the next baud rate so it
						// starts again from its first output and input frequency.
						if (!popUntried || stopped) {
							profile.resetInputFrequencies();
							profile.resetOutputFrequencies();
							break;
						}

						AppLog.info("AutoConfig", "Trying with Output Frequency = [" + outputFreq + "]");

						// play audio file in one player and complementary wave in another player
						if (baudRate != lastBaudRate || outputFreq != lastOutputFreq) {
							SignalPlayer player = new SignalPlayer(serialOutput, outputFreq, 0, 500, null);
							SignalPlayer cPlayer = new SignalPlayer(serialOutput, outputFreq, 1, 500, null);
							AppLog.info("AutoConfig", "AutoConfig: Setting baud rate [" + baudRate
									+ "] using output frequency [" + outputFreq + "]");

							try {
								// prepare original file and play
								player.prepare();
								player.play();
								// prepare complementary wave and play
								cPlayer.prepare();
								cPlayer.play();
							} catch (Exception e) {
								AppLog.warn("AutoConfig", e.getMessage());
							} finally {
								// update previously tried
								lastOutputFreq = outputFreq;
								lastBaudRate = baudRate;
							}
						}

						// check if preamble is modulated accurately for this (baud rate, output freq) pair
						try {
							configVerifier = new PreambleDetector(manufacturer, model, profile);
						} catch (ConfigException e) {
							// if wasn't modulated accurately, immediately go back to "main" loop
							// next iteration to change baudRate to next available baud rate

							AppLog.warn("AutoConfig", e.getMessage());
							// A preamble detector failure drops the rest of the output frequencies
							// for this baud rate, moving straight to the next rate.
							profile.resetInputFrequencies();
							profile.resetOutputFrequencies();
							break;
						}

						// inner loop - cycles through input frequencies
						while (true) {
							inputFreq = profile.selectInputFrequency();

							// if cycled through all input frequencies for this out frequency, break
							popUntried = (inputFreq > 0);
							if (!popUntried || stopped) {
								break;
							}

							AppLog.info("AutoConfig", "Trying with Output Frequency = [" + outputFreq + "]");
							AppLog.info("AutoConfig", "Trying with Input Frequency  = [" + inputFreq + "]");

							callback.onProgress(profile.getProgress());

							// create a record thread to record audio
							// pass our config verifier
							AudioRecordThread rt = new AudioRecordThread(configVerifier, recordLock, playLock, profile);

							try {
								// configure rt and start it; setupRecorder
								// throws AutoconfigException
								rt.setupRecorder(inputFreq);

								AppLog.verbose("AutoConfig", "MainThread starts the RecordThread "
										+ "and waits for RecordThread to initialize");
								synchronized (recordLock) {
									new Thread(rt).start();
									try {
										recordLock.wait();
									} catch (InterruptedException e) {
									}
								}

								// once it starts, turn on play thread "flag"
								PlaybackFlag.setEnabled(true);
								AppLog.verbose("AutoConfig", "MainThread starts the PlayThread");

								// now create a play thread to play requested configuration signal
								AudioPlayThread pt = new AudioPlayThread(playLock, EncodingModes.encodingA, profile);
								pt.prepare(outputFreq);

								// goto play mode to send
								new Thread(pt).start();

								synchronized (recordLock) {
									try {
										AppLog.debug("AutoConfig", "MainThread waits for the audio to be read");

										// wake up if 1)record thread is done 2)the waiting time is too long
										recordLock.wait(120 * 1000 * 3 / 2);
									} catch (InterruptedException e) {
										AppLog.debug("AutoConfig", "MainThread is notified. Start to process read audio");
									}
								}

								// fetch the current config from the profile
								profile.getConfig();

								// check whether the recorded audio holds the preamble
								boolean preambleFound = configVerifier.detectPreamble();
								// if preamble was found
								if (preambleFound) {
									// create GetSetting Command to send
									Command getSettingCommand = new ShortRangeConfig();

									// attempt to test command / config; a passing test ends the search
									if (testProfile(getSettingCommand)) {
										// The labeled break leaves all three loops at once after
										// the working config has been reported.
										break baudLoop;
									}
									// if we made it to here, the test found no valid response,
									// so continue
								}
							} catch (AutoConfigException e) {
								PlaybackFlag.setEnabled(true);
								AppLog.debug("AutoConfig", e.getMessage());
							} catch (ConfigException e) {
								PlaybackFlag.setEnabled(true);
								AppLog.debug("AutoConfig", e.getMessage());
							} catch (LoopPointException ex) {
								// if had an out frequency AND had no input frequency
								if (profile.getOutputFrequency() != 0 && profile.getInputFrequency() == 0) {
									AppLog.debug("AutoConfig", ex.getMessage());
									profile.resetInputFrequencies();
								}
								PlaybackFlag.setEnabled(true);
							}
						}
					}
				}
			}

			// Volumes are restored only on normal completion; when a Throwable is caught they are
			// not restored here.
			volume.restoreVolumes();
		} catch (Throwable exc) {
			AppLog.error("AutoConfig", "Autoconfig aborted due to Throwable: " + exc);
			// Any unexpected error is still reported as a failure, so the caller always receives
			// an onConfigured call.
			callback.onConfigured(null);
		} finally {
			AppLog.debug("AutoConfig", "MainThread is done. Notify the calling thread.");
			if (completionLock != null) {
				synchronized (completionLock) {
					completionLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Attempts to execute a command to test the config.
	 * 
	 * @param command
	 *            The Command to execute to test
	 * @param config
	 *            The AutoConfigResult to be passed to the Command
	 * @return whether a valid response was found and reported
	 */
	private boolean testConfig(Command command, AutoConfigResult config) throws ConfigException, InterruptedException {
		// for each possible wave direction
		for (short waveDirection = 1; waveDirection >= 0; waveDirection--) {
			// get out of loop
			if (stopped) {
				break;
			} else {
				config.setOutputWaveDirection(waveDirection);
			}

			// attempt a finite number of times to get response
			for (int i = 0; i < 2; i++) {
				// get out of loop
				if (stopped) {
					break;
				}

				// A new executor for each attempt is stored in currentReader so abort() can stop
				// the one that is running.
				currentReader = new CommandExecutor(config);
				command.reset();

				AppLog.warn("AutoConfig", "Testing wave direction [" + waveDirection + "]" + " --> Try # [" + (i + 1)
						+ "]");

				// send the command
				currentReader.execute(command);
				// grab response from command
				byte[] response = command.getResponse();

				// if got a response
				if (response != null) {
					// if got back a correct checksum
					if (command.hasValidChecksum()) {
						// print response,
						AppLog.warn("AutoConfig", "Found result - [" + new String(response) + "]");
						// save config,
						try {
							// The config is saved before onConfigured so a later non-detached
							// applyConfig can load it.
							AutoConfigIo.saveToFiles(appContext, config);
						} catch (IOException ex) {
							// a failed save does not stop the result from being reported
						}
						// notify callback with config
						callback.onConfigured(config);
						// and done
						return true;
					} else {
						// got an invalid checksum
						AppLog.warn("AutoConfig", "Incorrect Format - ");
						// got to next attempt
						currentReader.stop();
						continue;
					}
				} else {// command has no response
					currentReader.stop();
					// got no response
					AppLog.warn("AutoConfig", "No Response from Send GetSetting command");
				}
			}

		}
		return false;
	}

	/**
	 * Attempts to execute a command to test the profile's current config.
	 * 
	 * @param command
	 *            The Command to execute to test
	 * @return whether a valid response was found and reported
	 */
	private boolean testProfile(Command command) throws ConfigException, InterruptedException {
		// for each possible wave direction
		for (short waveDirection = 1; waveDirection >= 0; waveDirection--) {
			// get out of loop
			if (stopped) {
				break;
			} else {
				profile.setOutputWaveDirection(waveDirection);
			}

			// attempt a finite number of times to get response
			for (int i = 0; i < 2; i++) {
				// get out of loop
				if (stopped) {
					break;
				}

				currentReader = new CommandExecutor(profile.getConfig());
				command.reset();

				AppLog.warn("AutoConfig", "Testing wave direction [" + waveDirection + "]" + " --> Try # [" + (i + 1)
						+ "]");

				// send the command
				currentReader.execute(command);
				// grab response from command
				byte[] response = command.getResponse();

				// if got a response
				if (response != null) {
					// if got back a correct checksum
					if (command.hasValidChecksum()) {
						// print response,
						AppLog.warn("AutoConfig", "Found result - [" + new String(response) + "]");
						// save config,
						try {
							AutoConfigIo.saveToFiles(appContext, profile.getConfig());
						} catch (IOException ex) {
							// a failed save does not stop the result from being reported
						}
						// notify callback with config
						callback.onConfigured(profile.getConfig());
						// and done
						return true;
					} else {
						// got an invalid checksum
						AppLog.warn("AutoConfig", "Incorrect Format - ");
						// got to next attempt
						currentReader.stop();
						continue;
					}
				} else {// command has no response
					currentReader.stop();
					// got no response
					AppLog.warn("AutoConfig", "No Response from Send GetSetting command");
				}
			}

		}
		return false;
	}
}
