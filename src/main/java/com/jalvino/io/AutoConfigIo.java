/*
 * Persists an AutoConfigResult in two forms and reads either back. saveToFiles writes an XML copy
 * to "/sdcard/AutoConfig.data" when external storage is mounted, and always writes a
 * Java-serialized copy to the app's private "AutoConfig.data". loadFromFiles reads the serialized
 * copy, while loadFromSdcard parses the XML copy through parseConfigXml, which accepts it only
 * when its manufacturer and model match the running device. Both loaders turn I/O, parse and
 * class-loading failures into a null result.
 */
package com.jalvino.io;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.dalravik.modem.autoconfig.AutoConfigResult;
import com.dalravik.modem.autoconfig.AutoConfigThread;
import com.dalravik.modem.autoconfig.ConfigException;

/**
 * Responsible to manage saved file operations.
 */
public final class AutoConfigIo {
	/**
	 * Loads from saved files.
	 */
	public static AutoConfigResult loadFromFiles(final Context context) {
		// Stays null unless the read and the cast both succeed; each caught exception falls
		// through to return it.
		AutoConfigResult configResult = null;

		FileInputStream fis = null;
		ObjectInputStream ois = null;

		try {
			AppLog.debug("AutoConfig", "Trying to read the config parameters from AutoConfig.data in "
							+ context.getFilesDir());

			// Read the saved object from binary file
			fis = context.openFileInput("AutoConfig.data");
			ois = new ObjectInputStream(fis);

			Object o = ois.readObject();

			// The object is the one saveToFiles wrote with writeObject, so its class must still be
			// loadable and serialization-compatible, or readObject throws and null is returned.
			configResult = (AutoConfigResult) o;

			AppLog.debug("AutoConfig", "Found the config parameters.\n" + configResult);
		} catch (final FileNotFoundException fnfe) {
			// Do nothing
		} catch (final IOException ioe) {
			// Do nothing
		} catch (final ClassNotFoundException cnfe) {
			// Do nothing
		} finally {
			// Close stream
			if (ois != null) {
				try {
					ois.close();
				} catch (final IOException ioe) {}
			}

			// Closing fis after ois is harmless, and it is the only close that matters when the
			// ObjectInputStream constructor fails, for example on an empty or truncated file,
			// leaving ois null.
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException ioe) {}
			}

		}

		return configResult;
	}

	/**
	 * Builds "/sdcard/AutoConfig.data" from the directory WavHeaderUtils returns; it shares its
	 * file name with the private copy but holds XML, not serialized bytes.
	 */
	private static String getSdcardConfigPath() {
		return new StringBuilder().append(WavHeaderUtils.getSdcardDirectory()).append("/").append("AutoConfig.data")
						.toString();
	}

	/**
	 * Returns null when external storage is not mounted, the file is missing or unreadable, the
	 * XML is malformed, or parseConfigXml rejects it.
	 */
	public static AutoConfigResult loadFromSdcard() {
		AutoConfigResult result = null;

		// If the SdCard is available
		if (!WavHeaderUtils.isSdcardMounted()) {
			result = null;
		} else {
			try {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Refuse DOCTYPE declarations so that no external entities get resolved
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException pce) {
					// Parser without that feature
				}
				// The builder is created after the feature is set, so the DOCTYPE refusal applies
				// to the parse below; a parser that rejected the feature still parses without it.
				final DocumentBuilder builder = factory.newDocumentBuilder();
				FileInputStream fileIn = new FileInputStream(getSdcardConfigPath());

				// The finally closes the stream even when parse throws SAXException, before that
				// exception reaches the outer catch.
				try {
					Document doc = builder.parse(fileIn);

					// Read the configuration from the XML document
					result = parseConfigXml(doc);
				} finally {
					// Close the file stream
					fileIn.close();
				}
			} catch (IOException ce) {
				// Do nothing
			} catch (ParserConfigurationException pce) {
				// Do nothing
			} catch (SAXException se) {
				// Do nothing
			}
		}

		return result;
	}

	/**
	 * Starts from empty manufacturer and model strings and returns null when there is no
	 * autoConfigResult element, when a present manufacturer or model attribute differs from the
	 * device, or when any child element is empty.
	 */
	private static AutoConfigResult parseConfigXml(Document doc) {
		AutoConfigResult result = new AutoConfigResult("", "");

		Node configNode = null;
		final NodeList configNodes = doc.getElementsByTagName("autoConfigResult");

		// Find the first autoConfigResult element
		if (configNodes != null) {
			for (int i = 0; i < configNodes.getLength(); i++) {
				if (configNodes.item(i).getNodeName().equalsIgnoreCase("autoConfigResult")) {
					configNode = configNodes.item(i);
					break;
				}
			}
		}

		if (configNode == null) {
			return null;
		}

		NamedNodeMap attrs = configNode.getAttributes();
		Node attr = null;
		String attrValue = null;

		// A missing manufacturer or model attribute is not a rejection: its check is skipped and
		// the result keeps the empty string. Matching is case-insensitive, so "ab" matches a
		// device reporting "AB".
		if (attrs != null) {
			attr = attrs.getNamedItem("manufacturer");
			if (attr != null) {
				// Get the value of the attribute
				attrValue = attr.getNodeValue();

				if ((attrValue == null) || !attrValue.equalsIgnoreCase(AutoConfigThread.getManufacturer())) {
					AppLog.info(
									"AutoConfig",
									"The manufacturer (" + attrValue + ") in the saved config file is different from the phone manufacturer ("
													+ AutoConfigThread.getManufacturer() + ")");
					return null;
				}

				// Save it
				result.setManufacturer(attrValue);
			}

			attr = attrs.getNamedItem("model");
			if (attr != null) {
				// Get the value of the attribute
				attrValue = attr.getNodeValue();

				if ((attrValue == null) || !attrValue.equalsIgnoreCase(AutoConfigThread.getModel())) {
					AppLog.info(
									"AutoConfig",
									"The model (" + attrValue + ") in the saved config file is different from the phone model ("
													+ AutoConfigThread.getModel() + ")");
					return null;
				}

				// Save it
				result.setModel(attrValue);
			}
		}

		// Only element children are read; whitespace text and comments between them fail the
		// node-type check. Names match case-insensitively, and unknown names are ignored.
		NodeList kids = configNode.getChildNodes();
		for (int kidCount = 0; (kids != null) && (kidCount < kids.getLength()); kidCount++) {
			Node kid = kids.item(kidCount);
			if (kid.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// An element with no text child rejects the file
			if (kid.getFirstChild() == null) {
				return null;
			}

			// Each value is the element's first child parsed without trimming, so
			// <InputFreq>44100</InputFreq> sets 44100, while " 44100 " throws and leaves the
			// default.
			if (kid.getNodeName().equalsIgnoreCase("directionOutputWave")) {
				try {
					// A bad number only leaves that field at its default.
					result.setOutputWaveDirection(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("InputFreq")) {
				try {
					result.setInputFrequency(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("OutputFreq")) {
				try {
					result.setOutputFrequency(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("WaveDirct")) {
				try {
					result.setInputWaveDirection(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("RecBuffSize")) {
				try {
					result.setReadBufferSize(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("ReadRecBuffSize")) {
				try {
					result.setAudioRecordBufferSize(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("_Low")) {
				// Short fields also reject values outside -32768..32767: "40000" for _Low throws
				// NumberFormatException, and the start low threshold keeps its default.
				try {
					result.setStartLowThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("_High")) {
				try {
					result.setStartHighThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("__Low")) {
				try {
					result.setEndLowThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("__High")) {
				try {
					result.setEndHighThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("lowThreshold")) {
				try {
					result.setDataLowThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("highThreshold")) {
				try {
					result.setDataHighThreshold(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("device_Apm_Base")) {
				try {
					result.setAmplitudeBase(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("min")) {
				try {
					result.setMinSampleCount(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("max")) {
				try {
					result.setMaxSampleCount(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("baudRate")) {
				try {
					result.setBaudRate(Integer.parseInt(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			} else if (kid.getNodeName().equalsIgnoreCase("preAmbleFactor")) {
				try {
					result.setPreambleFactor(Short.parseShort(kid.getChildNodes().item(0).getNodeValue()));
				} catch (NumberFormatException nfe) {}
			}
		}

		return result;
	}

	/**
	 * Saves to files.
	 */
	public static void saveToFiles(final Context context, final AutoConfigResult configResult) throws IOException {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		// The XML copy needs a mounted card and a non-null result; every failure here is
		// swallowed, so a missing card never stops the private save below.
		if (WavHeaderUtils.isSdcardMounted() && (configResult != null)) {
			try {
				// Save the file on SdCard
				TextFileSaver saver = new TextFileSaver(getSdcardConfigPath());
				// The inner finally closes the saver, which flushes its buffered writer, even when
				// write throws.
				try {
					saver.write(configResult.toXml());
				} finally {
					saver.close();
				}
			} catch (ConfigException ce) {
				// Do nothing
			} catch (FileNotFoundException fnfe) {
				// Do nothing
			} catch (IOException e) {
				// Do nothing
			}
		}

		// Runs even when configResult is null; a serialized null is then stored, and loadFromFiles
		// later returns null.
		try {
			// Prepare for saving the object
			fos = context.openFileOutput("AutoConfig.data", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);

			AppLog.debug("AutoConfig", "Saving the config parameters to AutoConfig.data in "
							+ context.getFilesDir());

			// Write the object to the stream
			oos.writeObject(configResult);

			// Close stream
			oos.close();
		} catch (final IOException e) {
			// Closes the file and rethrows the IOException
			if (fos != null) {
				// Only fos is closed here: oos.close already closed it on success, and if the
				// ObjectOutputStream constructor failed, oos is still null.
				try {
					fos.close();
				} catch (final IOException ioe) {}
			}
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts a checked
		// exception without a throws clause; the cast is erased, and the original exception
		// propagates unchanged.
		throw (T) thrown;
	}
}
