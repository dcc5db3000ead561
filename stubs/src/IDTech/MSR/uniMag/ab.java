// Stand-in for the ID TECH UniMag SDK (a vendor jar that no registry serves): its callback interface,
// with the members the app implements. The meanings are those the app's own log texts give them.
package IDTech.MSR.uniMag;

public interface ab
{
  /** The reader is about to connect. */
  void a();

  /** Card data of one swipe. */
  void a(byte swipeDataFormat, byte[] cardData);

  /** A failure, with its text. */
  void a(int index, String message);

  /** Whether the user grants the given request. */
  boolean a(int grantType);

  /** The reader is connected. */
  void a_();

  /** The swipe wait timed out. */
  void a_(String message);

  /** The reader waits for a swipe. */
  void b_();

  /** The reader is disconnected. */
  void c_();
}
