// Stand-in for the Bluetooth ISC printer with card reader (a device, not rebuilt): it sits on the two
// streams of a serial link, answers the frames the app sends as Framing and the isc classes read them,
// keeps what it was given to print as text lines and signature rows, and sends a card swipe that a
// test or a try hands it with swipe() while a card read is pending. It holds no card data of its own.
package com.midavo.mobile.bams.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class IscDevice
{
  /** One printed text line. */
  public static final class Line
  {
    public final String text;
    public final boolean bold;
    public final boolean centered;

    Line(String text, boolean bold, boolean centered)
    {
      this.text = text;
      this.bold = bold;
      this.centered = centered;
    }

    @Override
    public String toString()
    {
      return (bold ? "*" : "") + text + (centered ? " (centred)" : "");
    }
  }

  private static final byte ESC = 0x1B;

  private InputStream fromApp;
  private OutputStream toApp;
  private Thread worker;
  private volatile boolean running;

  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private boolean inFrame = false;

  private volatile boolean refusing = false;
  private volatile boolean ackFirst = false;

  private boolean readPending = false;
  private byte[] pendingSwipe = null;

  private final List<Line> lines = new ArrayList<>();
  private final List<byte[]> signatureRows = new ArrayList<>();
  private final StringBuilder text = new StringBuilder();
  private boolean bold = false;
  private boolean lineBold = false;
  private boolean centered = false;
  private boolean rasterOnLine = false;

  /**
   * Serves a link: reads what the app writes from fromApp and answers on toApp. A later call moves the
   * device to a new link and keeps what it printed.
   */
  public synchronized void attach(InputStream fromApp, OutputStream toApp)
  {
    stop();
    this.fromApp = fromApp;
    this.toApp = toApp;
    frame.reset();
    inFrame = false;
    readPending = false;
    running = true;
    worker = new Thread(this::serve, "IscDevice");
    worker.setDaemon(true);
    worker.start();
  }

  public void stop()
  {
    running = false;
    Thread t = worker;
    if (t != null && t != Thread.currentThread())
    {
      try
      {
        t.join(2000);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    worker = null;
  }

  /** From now on every data frame is refused with a NAK. */
  public void refuseFrames()
  {
    refusing = true;
  }

  /** From now on a good data frame is answered with ACK and ETX in one write, instead of EOT and ETX. */
  public void answerWithAck()
  {
    ackFirst = true;
  }

  /** A card swiped with these two tracks; sent when a read is pending, else when the next starts. */
  public void swipe(String track1, String track2)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] { 0x00, (byte) 0xC0, 0x44, '0', '0', '0', '0', '0', 0x02, 'E', '1', '1', 0x1C, 0x1C });
    out.writeBytes(track1.getBytes(StandardCharsets.ISO_8859_1));
    out.write(0x1C);
    out.writeBytes(track2.getBytes(StandardCharsets.ISO_8859_1));
    out.writeBytes(new byte[] { 0x1C, 0x03, (byte) 0xC1, 0x0D, 0x0A });
    offerCard(out.toByteArray(), true);
  }

  /** A swipe the reader could not read; the read stays pending. */
  public void badSwipe()
  {
    offerCard(new byte[] { (byte) 0xC0, 0x1B, 0x4D, 0x31, (byte) 0xC1 }, false);
  }

  public synchronized boolean isReadPending()
  {
    return readPending;
  }

  public synchronized List<Line> printedLines()
  {
    return new ArrayList<>(lines);
  }

  public synchronized List<byte[]> printedSignatureRows()
  {
    return new ArrayList<>(signatureRows);
  }

  private synchronized void offerCard(byte[] reply, boolean endsRead)
  {
    if (readPending)
    {
      readPending = !endsRead;
      answer(reply);
    }
    else
    {
      pendingSwipe = reply;
    }
  }

  private void serve()
  {
    byte[] chunk = new byte[1024];
    while (running)
    {
      try
      {
        InputStream in = fromApp;
        int available = in.available();
        if (available > 0)
        {
          int n = in.read(chunk, 0, Math.min(available, chunk.length));
          for (int i = 0; i < n; i++)
            take(chunk[i]);
        }
        else
        {
          Thread.sleep(5);
        }
      }
      catch (IOException e)
      {
        running = false;
      }
      catch (InterruptedException e)
      {
        running = false;
      }
    }
  }

  /** Frames run from 0xC0 to 0xC1. */
  private synchronized void take(byte b)
  {
    if (b == (byte) 0xC0)
    {
      frame.reset();
      inFrame = true;
    }
    else if (b == (byte) 0xC1 && inFrame)
    {
      inFrame = false;
      onFrame(frame.toByteArray());
    }
    else if (inFrame)
    {
      frame.write(b);
    }
  }

  private void onFrame(byte[] body)
  {
    if (body.length == 1 && body[0] == 0x05)
    {
      answer(new byte[] { 0x00, (byte) 0xC0, 0x06, (byte) 0xC1, 0x0D, 0x0A });
      return;
    }
    // 'D', one count digit, the length digits (four, more above 9999), the escaped data and two
    // escaped checksum bytes
    if (refusing || body.length < 8 || body[0] != 0x44)
    {
      nak();
      return;
    }
    byte digit = body[1];
    int length = -1;
    byte[] payload = null;
    // the length's digit count is the one whose value matches the data that follows it
    for (int digits = 4; length < 0 && digits < 10 && 2 + digits <= body.length; digits++)
    {
      String field = new String(body, 2, digits, StandardCharsets.ISO_8859_1);
      if (!field.matches("[0-9]+"))
        break;
      int value = Integer.parseInt(field);
      payload = unescape(body, 2 + digits);
      if (String.format("%04d", value).length() == digits && payload.length == value + 2)
        length = value;
    }
    if (length < 0)
    {
      nak();
      return;
    }
    byte[] data = new byte[length];
    System.arraycopy(payload, 0, data, 0, length);
    int even = 0;
    int odd = 0;
    for (int i = 0; i < length; i++)
    {
      if (i % 2 == 0)
        even ^= data[i] & 0xFF;
      else
        odd ^= data[i] & 0xFF;
    }
    if ((payload[length] & 0xFF) != even || (payload[length + 1] & 0xFF) != odd)
    {
      nak();
      return;
    }
    // ACK (0x06) or EOT (0x04), then ETX
    answer(new byte[] { 0x00, (byte) 0xC0, ackFirst ? (byte) 0x06 : 0x04, (byte) 0xC1, 0x0D, 0x0A, 0x00, (byte) 0xC0, 0x03, digit, (byte) 0xC1, 0x0D, 0x0A });
    perform(data);
  }

  private static byte[] unescape(byte[] body, int from)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = from; i < body.length; i++)
    {
      if (body[i] == 0x7D && i + 1 < body.length)
        out.write(body[++i] ^ 0x20);
      else
        out.write(body[i]);
    }
    return out.toByteArray();
  }

  private void nak()
  {
    answer(new byte[] { 0x00, (byte) 0xC0, 0x15, (byte) 0xC1, 0x0D, 0x0A });
  }

  private void answer(byte[] reply)
  {
    try
    {
      toApp.write(reply);
      toApp.flush();
    }
    catch (IOException e)
    {
      running = false;
    }
  }

  /** Runs the commands of one frame: the card read ones, or print commands and text. */
  private void perform(byte[] data)
  {
    if (data.length == 3 && data[0] == ESC && data[1] == 'M' && data[2] == 'E')
    {
      // The card reply follows the frame's own answer, after a short pause as on the device.
      readPending = true;
      if (pendingSwipe != null)
      {
        byte[] swipe = pendingSwipe;
        pendingSwipe = null;
        new Thread(() -> {
          sleepQuietly(150);
          offerCard(swipe, swipe[0] == 0x00);
        }).start();
      }
      return;
    }
    if (data.length == 1 && data[0] == 0x04)
    {
      readPending = false;
      return;
    }
    int i = 0;
    while (i < data.length)
    {
      byte b = data[i];
      if (b == ESC && i + 1 < data.length)
      {
        byte command = data[i + 1];
        switch (command)
        {
          case '@':
            bold = false;
            centered = false;
            i += 2;
            break;
          case '!':
          case '3':
            i += 3;
            break;
          case '2':
            i += 2;
            break;
          case 'E':
            bold = data[i + 2] != 0;
            i += 3;
            break;
          case 'a':
            // as on the device, alignment takes effect only at the start of a line
            if (text.length() == 0 && !rasterOnLine)
              centered = data[i + 2] == 1;
            i += 3;
            break;
          case 'X':
            // ESC X 4, the row length, 01, then the row's dots
            int rowLength = data[i + 3] & 0xFF;
            byte[] row = new byte[rowLength];
            System.arraycopy(data, i + 5, row, 0, rowLength);
            signatureRows.add(row);
            rasterOnLine = true;
            i += 5 + rowLength;
            break;
          default:
            i += 2;
            break;
        }
      }
      else if (b == 0x0A)
      {
        if (!rasterOnLine || text.length() > 0)
          lines.add(new Line(text.toString(), lineBold, centered));
        text.setLength(0);
        lineBold = false;
        rasterOnLine = false;
        i++;
      }
      else
      {
        text.append((char) (b & 0xFF));
        lineBold |= bold;
        i++;
      }
    }
  }

  private static void sleepQuietly(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
