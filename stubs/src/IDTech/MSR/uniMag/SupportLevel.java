/*
 * Stand-in for the UniMag SDK's support levels (the vendor jar is not served by any registry):
 * how well a phone profile supports a reader model ("u", "s" and "m" in the profile XML).
 */
package IDTech.MSR.uniMag;

public enum SupportLevel {
	UNSUPPORTED,
	SUPPORTED,
	MAYBE_SUPPORTED
}
