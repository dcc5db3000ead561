/*
 * Stand-in for the UniMag SDK's reader model list (the vendor jar is not served by any registry):
 * the audio-jack reader models a reader profile can name, in the order ConfigLoader indexes its
 * support levels by.
 */
package IDTech.MSR.uniMag;

public enum ReaderModel {
	UM_2G,
	UM_PRO,
	UM_II,
	SHUTTLE
}
