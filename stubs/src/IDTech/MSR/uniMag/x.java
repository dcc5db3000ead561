// Stand-in for the ID TECH UniMag SDK (a vendor jar that no registry serves): the reader object, with
// the members the app calls. It drives the ab callbacks in the order the SDK does, but has no audio
// link and no card data of its own: a test or a try hands it a swipe with swipe() or a timeout with
// timeout(), which reach the reader that waits for a swipe.
package IDTech.MSR.uniMag;

import android.app.Activity;

public final class x
{
  private static volatile x swiping = null;

  private ab callback;
  private boolean connected = false;

  public x(ab callback, Activity activity)
  {
    this.callback = callback;
  }

  /**
   * Swipe bytes for the reader that waits for a swipe; false when none waits.
   */
  public static boolean swipe(byte swipeDataFormat, byte[] cardData)
  {
    x reader = swiping;
    if (reader == null || reader.callback == null)
      return false;
    swiping = null;
    reader.callback.a(swipeDataFormat, cardData);
    return true;
  }

  /**
   * Ends the swipe wait of the reader that waits, as the SDK's own timer does; false when none waits.
   */
  public static boolean timeout()
  {
    x reader = swiping;
    if (reader == null || reader.callback == null)
      return false;
    swiping = null;
    reader.callback.a_("swipe timeout");
    return true;
  }

  /** Sets the path of the reader profile XML; the stand-in has no profiles. */
  public void a(String configPath)
  {
  }

  public void a(boolean flag)
  {
  }

  public void b(boolean flag)
  {
  }

  /** Connect. */
  public void a()
  {
    if (callback == null)
      return;
    callback.a();
    connected = true;
    callback.a_();
  }

  /** Disconnect. */
  public void b()
  {
    d();
    if (connected && callback != null)
    {
      connected = false;
      callback.c_();
    }
  }

  /** Start waiting for a swipe; false when the reader is not connected. */
  public boolean c()
  {
    if (!connected || callback == null)
      return false;
    swiping = this;
    callback.b_();
    return true;
  }

  /** Stop waiting for a swipe. */
  public void d()
  {
    if (swiping == this)
      swiping = null;
  }

  /** Release. */
  public void e()
  {
    d();
    callback = null;
  }
}
