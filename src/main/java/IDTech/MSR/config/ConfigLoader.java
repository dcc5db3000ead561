/*
 * Reads an XML settings file into one mutable set of audio and reader parameters, which callers
 * then read through getters. setFilePath records the path and, when the path changes, parses the
 * Summary section for SDK and XML version numbers and a digest string. loadSettings parses the
 * file again on each call and finds profile elements under the named main elements. It passes each
 * setting element to parseSetting, which overwrites the matching field and counts recognised
 * names. With a queue, every profile is applied in document order and a DeviceSettings snapshot is
 * queued after each one, so later profiles start from the values of earlier profiles.
 */
package IDTech.MSR.config;

import IDTech.MSR.uniMag.ReaderModel;
import IDTech.MSR.uniMag.SupportLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ConfigLoader {
	/**
	 * These setting fields are scratch state that every parseSetting call may overwrite. The ones
	 * the constructor leaves alone stay 0 until a profile names them.
	 */
	private short low;
	private short high;
	private short secondaryLow;
	private short secondaryHigh;
	private short highThreshold;
	private short lowThreshold;
	private short min;
	private short max;
	private short preAmbleFactor;
	private short directionOutputWave;
	private short powerupWhenSwipe;
	private short powerupLastBeforeCmd;
	private short forceHeadsetPlug;
	private double deviceApmBase;
	/**
	 * Holds the last Summary parse from loadDocument. It stays null until a parse succeeds and is
	 * replaced only when a parse succeeds.
	 */
	Document document;
	private int inputFreq;
	private int outputFreq;
	private int readRecBuffSize;
	private int recBuffSize;
	/**
	 * loadSettings opens this path on every call, so setFilePath must run first.
	 */
	private String filePath;
	private int waveDirection;
	private boolean debugLogEnabled;
	private int baudRate;
	private short sdkMajorVersion;
	private short sdkMinorVersion;
	private short xmlVersion;
	private String messageDigest;
	/**
	 * Has one slot per ReaderModel ordinal. A slot stays null until a support_status attribute
	 * names that model with a known level.
	 */
	private SupportLevel[] supportStatuses;
	private byte shuttleChannel;
	
	/**
	 * The default shuttle channel 0x30 is the same value that a shuttle_channel of "1" sets.
	 */
	public ConfigLoader() {
		this.document = null;
		this.inputFreq = 32000;
		this.outputFreq = 48000;
		this.readRecBuffSize = 0;
		this.recBuffSize = 0;
		this.filePath = null;
		this.waveDirection = 0;
		this.debugLogEnabled = false;
		this.baudRate = 9600;
		this.preAmbleFactor = 10;
		this.sdkMajorVersion = 0;
		this.sdkMinorVersion = 0;
		this.xmlVersion = 0;
		this.directionOutputWave = 0;
		this.messageDigest = null;
		this.powerupWhenSwipe = 0;
		this.powerupLastBeforeCmd = 200;
		this.supportStatuses = new SupportLevel[ReaderModel.values().length];
		this.shuttleChannel = (byte)0x30;
		this.forceHeadsetPlug = 0;
	}

	// Keeps the parser from resolving external entities where the platform supports it.
	private static void disableExternalEntities(final DocumentBuilderFactory dbf) {
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (ParserConfigurationException ignored) {
		}
		try {
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException ignored) {
		}
	}

	// Applies one setting element and returns how many settings it matched.
	private int parseSetting(final Node n) {
		// Each if below is tested separately, but the names are all distinct, so one element adds
		// at most 1.
		int count = 0;
		final String name;
		if ((name = n.getNodeName()).compareToIgnoreCase("InputFreq") == 0) {
			// The value is the text of the first child node, so <InputFreq>44100</InputFreq> sets
			// 44100. An empty element makes item(0) null and throws NullPointerException, and
			// non-numeric text throws NumberFormatException. Neither exception is caught by the
			// callers here.
			this.inputFreq = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("OutputFreq") == 0) {
			this.outputFreq = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("ReadRecBuffSize") == 0) {
			this.readRecBuffSize = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("RecBuffSize") == 0) {
			this.recBuffSize = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("WaveDirct") == 0) {
			this.waveDirection = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("_Low") == 0) {
			// Short fields accept only -32768 to 32767, so "40000" throws NumberFormatException.
			this.low = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("_High") == 0) {
			this.high = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("__Low") == 0) {
			this.secondaryLow = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("__High") == 0) {
			this.secondaryHigh = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("highThreshold") == 0) {
			this.highThreshold = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("lowThreshold") == 0) {
			this.lowThreshold = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("device_Apm_Base") == 0) {
			// This is the only setting parsed as a double, so fractional text such as "0.5" is
			// kept.
			this.deviceApmBase = Double.parseDouble(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("min") == 0) {
			this.min = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("max") == 0) {
			this.max = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("baudRate") == 0) {
			this.baudRate = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("preAmbleFactor") == 0) {
			this.preAmbleFactor = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("directionOutputWave") == 0) {
			this.directionOutputWave = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("powerupWhenSwipe") == 0) {
			this.powerupWhenSwipe = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		if (name.compareToIgnoreCase("powerupLastBeforeCMD") == 0) {
			this.powerupLastBeforeCmd = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		else if (name.equalsIgnoreCase("support_status")) {
			Node statusAttrNode = n.getAttributes().getNamedItem("val");
			if (statusAttrNode != null) {
				// For example, "um2g=s; ump=m; foo=s" sets UM_2G to SUPPORTED and UM_PRO to
				// MAYBE_SUPPORTED, and skips foo. A piece without exactly one '=' is skipped.
				String[] statuses = statusAttrNode.getNodeValue().split(";");
				for (String status : statuses) {
					String[] statusPair = status.split("=");
					if (statusPair.length == 2) {
						String model = statusPair[0].trim().toLowerCase();
						String support = statusPair[1].trim().toLowerCase();
						ReaderModel readerModel;
						if (model.equalsIgnoreCase("um2g")) {
							readerModel = ReaderModel.UM_2G;
						}
						else if (model.equalsIgnoreCase("ump")) {
							readerModel = ReaderModel.UM_PRO;
						}
						else if (model.equalsIgnoreCase("um2")) {
							readerModel = ReaderModel.UM_II;
						}
						else {
							// Unknown models and unknown levels are skipped with continue, so the
							// slot keeps its earlier value.
							if (!model.equalsIgnoreCase("shuttle")) {
									continue;
							}
							readerModel = ReaderModel.SHUTTLE;
						}
						SupportLevel level;
						if (support.equalsIgnoreCase("u")) {
							level = SupportLevel.UNSUPPORTED;
						}
						else if (support.equalsIgnoreCase("s")) {
							level = SupportLevel.SUPPORTED;
						}
						else {
							if (!support.equalsIgnoreCase("m")) {
								continue;
							}
							level = SupportLevel.MAYBE_SUPPORTED;
						}
						// A later pair for the same model wins, so "um2=s;um2=u" leaves UM_II as
						// UNSUPPORTED.
						this.supportStatuses[readerModel.ordinal()] = level;
					}
				}
			}
		}
		else if (name.equalsIgnoreCase("shuttle_channel")) {
			Node shuttleChannelAttrNode = n.getAttributes().getNamedItem("val");
			if (shuttleChannelAttrNode != null) {
				// Only n, 2, 1 and x, in any case and with surrounding spaces allowed, change the
				// channel; any other value keeps the current one.
				String channel = shuttleChannelAttrNode.getNodeValue().trim().toLowerCase();
				if (channel.equalsIgnoreCase("n")) {
					this.shuttleChannel = 0;
				}
				else if (channel.equalsIgnoreCase("2")) {
					this.shuttleChannel = (byte)0x20;
				}
				else if (channel.equalsIgnoreCase("1")) {
					this.shuttleChannel = (byte)0x30;
				}
				else if (channel.equalsIgnoreCase("x")) {
					this.shuttleChannel = 8;
				}
			}
		}
		// This check runs after the else-if chain and on its own, so it is counted like the plain
		// numeric settings.
		if (name.compareToIgnoreCase("force_headset_plug") == 0) {
			this.forceHeadsetPlug = Short.parseShort(n.getChildNodes().item(0).getNodeValue());
			++count;
		}
		return count;
	}
	
	/**
	 * Every Summary element anywhere in the file is visited in document order, so a later Summary
	 * overwrites values from an earlier one. A missing file or broken XML leaves the version
	 * fields, the digest and the document as they were.
	 */
	private void loadDocument() {
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			final DocumentBuilder db = dbf.newDocumentBuilder();
            final FileInputStream rawStream = new FileInputStream(this.filePath);
			try {
				this.document = db.parse(rawStream);
			}
			finally {
				// Closing in finally releases the file even when parse throws.
				rawStream.close();
			}
			final NodeList mainNodes = this.document.getElementsByTagName("Summary");
			for (int length = mainNodes.getLength(), i = 0; i < length; ++i) {
				final Node summaryNode = mainNodes.item(i);
				if (summaryNode != null) {
					Node currentNode = summaryNode.getFirstChild();
					while (currentNode != null) {
						if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
							if ("Version".compareToIgnoreCase(currentNode.getNodeName()) == 0) {
								Node versionNode = currentNode.getFirstChild();
								while (versionNode != null) {
									if (versionNode.getNodeType() == Node.ELEMENT_NODE) {
										final String name = versionNode.getNodeName();
										if (name.compareToIgnoreCase("SDKMajorVersion") == 0) {
											// The int is narrowed to short, so 40000 would be
											// stored as -25536.
											this.sdkMajorVersion = (short)Integer.parseInt(versionNode.getChildNodes().item(0).getNodeValue());
										}
										if (name.compareToIgnoreCase("SDKMinorVersion") == 0) {
											this.sdkMinorVersion =  (short)Integer.parseInt(versionNode.getChildNodes().item(0).getNodeValue());
										}
										if (name.compareToIgnoreCase("XMLVersion") == 0) {
											this.xmlVersion = (short)Integer.parseInt(versionNode.getChildNodes().item(0).getNodeValue());
										}
									}
									versionNode = versionNode.getNextSibling();
								}
							}
							// The element name is matched exactly as it is spelled here, ignoring
							// case.
							if ("MessageDegist".compareToIgnoreCase(currentNode.getNodeName()) == 0) {
								Node digestNode = currentNode.getFirstChild();
								while (digestNode != null) {
									if (digestNode.getNodeType() == Node.ELEMENT_NODE) {
										final String name2 = digestNode.getNodeName();
										if (name2.compareToIgnoreCase("MDValue") == 0) {
											// The digest is stored as text, and this method runs
											// no checks on it.
											this.messageDigest = digestNode.getChildNodes().item(0).getNodeValue();
										}
									}
									digestNode = digestNode.getNextSibling();
								}
							}
						}
						currentNode = currentNode.getNextSibling();
					}
				}
			}
		}
		catch (IOException ex) {
		}
		catch (SAXException sax) {
			sax.printStackTrace();
		}
		catch (ParserConfigurationException ex2) {
		}
	}
	
	public final int getWaveDirection() {
		return this.waveDirection;
	}
	
	/**
	 * A null path is ignored. A path string equal to the current one does not reload, so changes
	 * to that file on disk are not read again. A different string for the same file does reload.
	 */
	public final void setFilePath(final String filePath) {
		if (filePath != null) {
			if (this.filePath == null) {
				this.filePath = filePath;
				this.loadDocument();
		    }
			else if (filePath.compareTo(this.filePath) != 0) {
				this.filePath = filePath;
				this.loadDocument();
		    }
		}
	}
	
	public final boolean loadSettings(final String mainNodeName, final String profileId) {
		// A null profileId returns false without opening the file.
		return profileId != null && this.loadSettings(mainNodeName, profileId, null);
	}
	
	// Returns true when at least 14 settings were read for the given profile.
	public final boolean loadSettings(final String mainNodeName, final String profileId, final AbstractQueue settingQueue) {
		// The count adds up across every matching profile under every main element, so two
		// matching profiles with 7 recognised settings each give 14 and return true.
		int settingCount = 0;
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			final DocumentBuilder db = dbf.newDocumentBuilder();
            final FileInputStream rawStream = new FileInputStream(this.filePath);
			final Document document;
			try {
				document = db.parse(rawStream);
			}
			finally {
				rawStream.close();
			}
			// getElementsByTagName finds mainNodeName elements at any depth, in document order.
			final NodeList mainNodes = document.getElementsByTagName(mainNodeName);
			if (settingQueue != null) {
				// The queue is cleared only after a successful parse, so a missing file or bad XML
				// leaves its old entries in place.
				settingQueue.clear();
			}
			for (int length = mainNodes.getLength(), i = 0; i < length; ++i) {
				final Node mainNode = mainNodes.item(i);
				if (mainNode != null) {
					Node profileNode = mainNode.getFirstChild();
					while (profileNode != null) {
						if (profileNode.getNodeType() == Node.ELEMENT_NODE) {
							if (profileId != null) {
								String name = profileNode.getNodeName();
								// For example, an element named num_42 matches profileId "42".
								if (name.startsWith("num_")) {
									name = name.replaceFirst("num_", "");
								}
								if (profileId.compareToIgnoreCase(name) == 0) {
									Node settingNode = profileNode.getFirstChild();
									while (settingNode != null) {
										if (settingNode.getNodeType() == Node.ELEMENT_NODE) {
											settingCount += this.parseSetting(settingNode);
										}
										settingNode = settingNode.getNextSibling();
									}
								}
							}
							// This pass applies every child element of every profile to the shared
							// fields, including the DebugMode element. When profileId is also
							// given, the fields end up holding the last profile's values rather
							// than the requested one's. A setting that a profile leaves out
							// carries over from the previous profile.
							if (settingQueue != null) {
								Node settingNode = profileNode.getFirstChild();
								while (settingNode != null) {
									if (settingNode.getNodeType() == Node.ELEMENT_NODE) {
										this.parseSetting(settingNode);
									}
									settingNode = settingNode.getNextSibling();
								}
								// The snapshot copies the plain numeric fields only.
								// supportStatuses and shuttleChannel keep the DeviceSettings
								// defaults.
								final DeviceSettings item = new DeviceSettings();
								item.setDirectionOutputWave(this.directionOutputWave);
								item.setInputFreq(this.inputFreq);
								item.setOutputFreq(this.outputFreq);
								item.setWaveDirection(this.waveDirection);
								item.setLow(this.low);
								item.setHigh(this.high);
								item.setSecondaryLow(this.secondaryLow);
								item.setSecondaryHigh(this.secondaryHigh);
								item.setHighThreshold(this.highThreshold);
								item.setLowThreshold(this.lowThreshold);
								item.setDeviceApmBase(this.deviceApmBase);
								item.setBaudRate(this.baudRate);
								item.setMin(this.min);
								item.setMax(this.max);
								item.setPreAmbleFactor(this.preAmbleFactor);
								item.setRecBuffSize(this.recBuffSize);
								item.setReadRecBuffSize(this.readRecBuffSize);
								item.setPowerupLastBeforeCmd(this.powerupLastBeforeCmd);
								item.setPowerupWhenSwipe(this.powerupWhenSwipe);
								item.setForceHeadsetPlug(this.forceHeadsetPlug);
								settingQueue.add(item);
							}
							if ("DebugMode".compareToIgnoreCase(profileNode.getNodeName()) == 0) {
								Node settingNode = profileNode.getFirstChild();
								while (settingNode != null) {
									if (settingNode.getNodeType() == Node.ELEMENT_NODE && settingNode.getNodeName().compareToIgnoreCase("enableLog") == 0) {
										// Any integer other than 0, such as 2 or -1, turns logging
										// on.
										final int enableLog = Integer.parseInt(settingNode.getChildNodes().item(0).getNodeValue());
										if (enableLog == 0) {
											this.debugLogEnabled = false;
										}
										else {
											this.debugLogEnabled = true;
										}
									}
									settingNode = settingNode.getNextSibling();
								}
							}
						}
						profileNode = profileNode.getNextSibling();
					}
				}
			}
		}
		catch (IOException ex) {
		}
		catch (SAXException sax) {
			sax.printStackTrace();
		}
		catch (ParserConfigurationException ex2) {}
		// The count covers 20 recognised names, so a profile must supply at least 14 of them. A
		// name that is repeated counts once for each time it appears.
		return settingCount >= 14;
	}
	
	public final short getLow() {
		return this.low;
	}
	
	public final short getHigh() {
		return this.high;
	}
	
	public final short getSecondaryLow() {
		return this.secondaryLow;
	}
	
	public final short getSecondaryHigh() {
		return this.secondaryHigh;
	}
	
	public final short getHighThreshold() {
		return this.highThreshold;
	}
	
	public final short getLowThreshold() {
		return this.lowThreshold;
	}
	
	public final double getDeviceApmBase() {
		return this.deviceApmBase;
	}
	
	public final short getMin() {
		return this.min;
	}
	
	public final short getMax() {
		return this.max;
	}
	
	public final int getBaudRate() {
		return this.baudRate;
	}
	
	public final short getPreAmbleFactor() {
		return this.preAmbleFactor;
	}
	
	public final int getOutputFreq() {
		return this.outputFreq;
	}
	
	public final int getRecBuffSize() {
		return this.recBuffSize;
	}
	
	public final int getReadRecBuffSize() {
		return this.readRecBuffSize;
	}
	
	public final int getInputFreq() {
		return this.inputFreq;
	}
	
	public final short getSdkMajorVersion() {
		return this.sdkMajorVersion;
	}
	
	public final short getSdkMinorVersion() {
		return this.sdkMinorVersion;
	}
	
	public final short getXmlVersion() {
		return this.xmlVersion;
	}
	
	public final short getDirectionOutputWave() {
		return this.directionOutputWave;
	}
	
	public final short getPowerupWhenSwipe() {
		return this.powerupWhenSwipe;
	}
	
	public final short getPowerupLastBeforeCmd() {
		return this.powerupLastBeforeCmd;
	}
	
	public final SupportLevel[] getSupportStatuses() {
		// The copy means that writes to the returned array do not change this loader's slots.
		return this.supportStatuses.clone();
	}
	
	public final byte getShuttleChannel() {
		return this.shuttleChannel;
	}
	
	public final short getForceHeadsetPlug() {
		// The default is 0 unless a profile supplies force_headset_plug.
		return this.forceHeadsetPlug;
	}
}
