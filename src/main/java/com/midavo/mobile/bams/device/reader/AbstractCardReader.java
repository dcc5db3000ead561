/*
 * Base card reader that runs one ReadTimeoutTimer thread per timed read. startTimeout launches a
 * timer, stopTimer halts it, and restartTimer swaps in a fresh one with the stored duration. The
 * public listener field is what the timer notifies when it expires.
 */
package com.midavo.mobile.bams.device.reader;

import com.midavo.mobile.bams.peripherals.util.CardDataSink;

public abstract class AbstractCardReader
  implements CardReader
{
  private ReadTimeoutTimer timer = null;
  private int timeoutSeconds = 0;
  public CardReaderListener listener = null;
  protected CardDataSink receiver = null;

  public void setReceiver(CardDataSink receiver)
  {
    this.receiver = receiver;
  }

  public synchronized boolean startTimeout(int seconds)
  {
    this.timeoutSeconds = seconds;
    this.timer = new ReadTimeoutTimer(this, seconds);
    this.timer.start();

    return true;
  }

  public boolean isRunning()
  {
    return false;
  }

  protected final synchronized void stopTimer()
  {
    if (this.timer != null)
    {
      this.timer.requestStop();
      this.timer.interrupt();
      // Taking the timer's lock waits until its run method has finished, because run holds that
      // lock for its whole sleep.
      this.timer.lock.lock();
      this.timer.stopRequested = false;
      this.timer.lock.unlock();
    }
  }

  public final synchronized void restartTimer()
  {
    if (this.timer != null)
    {
      this.timer.requestStop();
      this.timer.interrupt();
      this.timer.lock.lock();
      this.timer.stopRequested = false;
      this.timer.lock.unlock();
      this.timer = null;

      this.timer = new ReadTimeoutTimer(this, this.timeoutSeconds);
      this.timer.start();
    }
  }
}
