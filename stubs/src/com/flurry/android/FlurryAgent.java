// Stand-in for the Flurry analytics library: starting a session does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent
{
  public static void onStartSession(Context context, String apiKey)
  {
  }
}
