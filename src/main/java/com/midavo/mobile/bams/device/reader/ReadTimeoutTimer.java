/*
 * One-shot thread that waits out a card reader's timeout, then stops the reader and calls its
 * listener's onCancelled unless a stop was requested. AbstractCardReader halts it by setting
 * stopRequested, interrupting the sleep and then taking lock, which run holds until it exits.
 */
package com.midavo.mobile.bams.device.reader;

import com.midavo.mobile.bams.device2.AppLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ReadTimeoutTimer extends Thread
{
  final AbstractCardReader owner;
  long timeoutSeconds = 0L;
  Lock lock = new ReentrantLock();
  boolean stopRequested = false;

  ReadTimeoutTimer(AbstractCardReader owner, long timeoutSeconds)
  {
    this.owner = owner;
    this.timeoutSeconds = timeoutSeconds;
  }

  final void requestStop()
  {
    this.stopRequested = true;
  }

  public final void run()
  {
    this.lock.lock();

    try
    {
      // Zero seconds cancels at once. An interrupt during the sleep skips the cancel entirely.
      Thread.sleep(this.timeoutSeconds * 1000L);

      AppLogger.debug("PosApp", "Card reader timed out...");

      if (!this.stopRequested)
      {
        AppLogger.debug("PosApp", "Card reader timed out, cancelling read...");

        this.owner.stop();

        if (this.owner.listener != null)
        {
          AppLogger.debug("PosApp", "Card reader timed out, sending event.");

          this.owner.listener.onCancelled();
        }
      }
      else
      {
        AppLogger.debug("PosApp", "Card reader timed out but a stop requested.");
      }
    }
    catch (InterruptedException interrupted)
    {
      AppLogger.debug("PosApp", "Card read timer thread shutdown.");
    }
    finally
    {
      this.lock.unlock();
    }
  }
}
