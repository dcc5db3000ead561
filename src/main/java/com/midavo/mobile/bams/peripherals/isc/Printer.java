/*
 * Prints receipts by turning ReceiptLine lists into printer command bytes queued in buffer, then
 * sending the joined bytes through Framing. initialize must run first: it creates the buffer, sets
 * flushAfterPrint and derives lineWidth, and onLines throws without them. onLines sends two setup
 * commands as separate frames, then queues each line as signature rows, tear line, line feeds or
 * left/center/right text. It flushes early when the queue grows large and once more at the end. A
 * failed send discards the queue and calls device.connect() before returning false.
 */
package com.midavo.mobile.bams.peripherals.isc;

import com.midavo.mobile.bams.bluetooth.BluetoothConnection;
import com.midavo.mobile.bams.device.DeviceConnection;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.callback.ReceiptCallback;
import com.midavo.mobile.bams.device.receipt.ReceiptLine;
import com.midavo.mobile.bams.device.receipt.SignatureLine;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.peripherals.util.DeviceHub;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ISC printer. Buffers receipt lines and sends them to the printer through the ISC framing.
 */
public class Printer implements ReceiptCallback
{
    // //////////////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////////////
    
    private DeviceConnection device = new BluetoothConnection();
    
    /**
     * ESC-prefixed sequences queued into print data; initCommand and normalMode are also sent as
     * standalone frames at the start of onLines.
     */
    private final byte[] initCommand = new byte[] { 0x1B, 0x40 };
    private final byte[] normalMode = new byte[] { 0x1B, 0x21, 0x00 };
    private final byte[] boldOn = new byte[] { 0x1B, 0x45, 0x01 };
    private final byte[] boldOff = new byte[] { 0x1B, 0x45, 0x00 };
    private final byte[] newline = new byte[] { 0x0A };
    private final byte[] alignCenter = new byte[] { 0x1B, 0x61, 0x01 };
    private final byte[] alignLeft = new byte[] { 0x1B, 0x61, 0x00 };
    private final byte[] compressedMode = new byte[] { 0x1B, 0x58, 0x34 };
    private final byte[] lineSpacing = new byte[] { 0x1B, 0x33, 0x00 };
    private final byte[] defaultLineSpacing = new byte[] { 0x1B, 0x32 };
    
    /**
     * onLines compares this with buffer.size(), the number of queued byte arrays, plus the next
     * line's textLength().
     */
    private int maxBufferSize = 8000;
    
    /**
     * 376 / 12 gives 31 columns for right-aligned text; lineWidth uses half the width, 188 / 12 =
     * 15 by integer division.
     */
    private int printWidthDots = 376;
    private int charWidthDots = 12;
    /**
     * Base response-read limit per frame; flushBuffer adds one try per 25 queued arrays, so 100
     * arrays give 36.
     */
    private int sendAttempts = 32;
    
    // //////////////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////////////
    
    private List buffer;
    /**
     * Built once in initialize and queued as the tear line's centered text.
     */
    private byte[] underscoreLine;
    /**
     * Column count used to pad center text after left text.
     */
    private int lineWidth;
    /**
     * Boxed and set only in initialize, so onLines throws at its unboxing if initialize has not run.
     */
    private Boolean flushAfterPrint;
    
    // //////////////////////////////////////////////////////////////////////////////
    // Methods
    // //////////////////////////////////////////////////////////////////////////////
    
    private static String spaces(int count) {
     	// A zero or negative count yields an empty string, so negative padding in addReportLine
     	// adds no spaces.
     	StringBuilder rval = new StringBuilder();
     	for( int idx = 0; idx < count; idx++ ) {
     		rval.append(' ');
     	}
     	return rval.toString();
    }
    
    /**
     * Builds one line out of left, center and right text with spaces as padding. The buffer must
     * already exist, which initialize ensures.
     */
    private void addReportLine(ReceiptLine line)
    {
        try
        {
            // Counts padding columns only, not left text, and is still zero when center padding is
            // computed.
            int charCount = 0;
            
            // Each segment is wrapped in bold commands when its flag is set, even if that
            // segment's text is empty.
            addBoldOn(line.isLeftBold());
            if (line.getLeftText().length() > 0)
            {
                buffer.add(alignLeft);
                buffer.add(line.getLeftText().getBytes("ISO-8859-1"));
            }
            addBoldOff(line.isLeftBold());

            addBoldOn(line.isCenterBold());
            if (line.getCenterText().length() > 0)
            {
                // Center text alone uses the alignment command. With left or right text present it
                // is padded instead: left "Total" (5 characters) gives 15 - 5 = 10 spaces and
                // charCount 10.
                if (line.getLeftText().length() == 0 && line.getRightText().length() == 0)
                {
                    buffer.add(alignCenter);
                }
                else
                {
                    int centerCharCount = lineWidth - (line.getLeftText().length() + charCount);
                    byte[] centerSpaces = spaces(centerCharCount).getBytes("ISO-8859-1");
                    buffer.add(centerSpaces);
                    charCount += centerCharCount;
                }
                buffer.add(line.getCenterText().getBytes("ISO-8859-1"));
            }
            addBoldOff(line.isCenterBold());

            addBoldOn(line.isRightBold());
            if (line.getRightText().length() > 0)
            {
                // Pads toward column 31 by subtracting charCount and textLength(): with charCount
                // 10 and textLength() 12, this gives 31 - 22 = 9 spaces.
                int rightCharCount = (printWidthDots / charWidthDots) - (charCount + line.textLength());
                byte[] rightSpaces = spaces(rightCharCount).getBytes("ISO-8859-1");
                buffer.add(rightSpaces);
                buffer.add(line.getRightText().getBytes("ISO-8859-1"));
            }
            addBoldOff(line.isRightBold());
            // Every report line ends with one newline, even when all three texts are empty.
            buffer.add(newline);
        }
        catch (UnsupportedEncodingException e)
        {
            AppLogger.error("MidavoPay", "Unsupported Encoding!", e);
        }
    }
    
    private void addBoldOn(boolean bold)
    {
        if (bold)
        {
            buffer.add(boldOn);
        }
    }
    
    /**
     * Sends the whole queue as one frame and clears it only on success, so after a failure the
     * bytes remain for the caller to discard. An empty queue succeeds with no I/O, and a
     * connection that is neither active nor connected fails without sending.
     */
    private boolean flushBuffer()
    {
        if (buffer.size() == 0)
        {
            // nothing in the buffer, return true
            return true;
        }
        if (!(device.isActive() || device.isConnected()))
        {
            return false;
        }

        // larger buffers get more response read attempts
        int attempts = buffer.size() / 25 + sendAttempts;

        boolean ret = Framing.sendFrame(device, getSizeAdjustedDataArray(buffer), attempts);
        if( !ret ) {
        	AppLogger.info("MidavoPay", "SendFramedData == false");
        }
        if (ret)
        {
            buffer.clear();
        }
        return ret;
    }
    
    /**
     * Queues a blank padded line and the centered underscore line, switches back to left
     * alignment, then adds another blank padded line.
     */
    private void addTearLine()
    {
        try
        {
            buffer.add("          ".getBytes("ISO-8859-1"));
            buffer.add(newline);
            buffer.add(alignCenter);
            buffer.add(underscoreLine);
            buffer.add(alignLeft);
            buffer.add("          ".getBytes("ISO-8859-1"));
            buffer.add(newline);
        }
        catch (UnsupportedEncodingException e)
        {
            AppLogger.error("MidavoPay", "Unsupported Encoding!", e);
        }
    }
    
    private void addBoldOff(boolean bold)
    {
        if (bold)
        {
            buffer.add(boldOff);
        }
    }
    
    @Override
    public final void initialize(boolean left, String address, String name)
    {
        flushAfterPrint = false;
        // Replacing the list drops any bytes still queued from an earlier job.
        buffer = new ArrayList<>();
        try
        {
            underscoreLine = "_ _ _ _ _ _ _ _ _ _ _ _ _ _ _ _".getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            AppLogger.error("MidavoPay", "Encoding error!", e);
        }
        lineWidth = (printWidthDots / 2) / charWidthDots;

        try
        {
            // A null address throws inside this try and is logged like a send failure; an empty
            // one sends nothing.
            if (address.length() > 0)
            {
                device.send(address);
            }
        }
        catch (Exception e)
        {
            AppLogger.error("MidavoPay", "PortISC30 Init exception", e);
        }
    }
    
    /**
     * Joins the queued arrays in order into one array sized by a first pass; any entry that is not
     * a byte[] makes the cast throw ClassCastException.
     */
    private static byte[] getSizeAdjustedDataArray(List buffer)
    {
        int length = 0;
        for (int idx = 0; idx < buffer.size(); idx++)
        {
            length = length + ((byte[]) buffer.get(idx)).length;
        }

        byte[] printBytes = new byte[length];

        int index = 0;
        for (int idx = 0; idx < buffer.size(); idx++)
        {
            byte[] byteArray = (byte[]) buffer.get(idx);
            System.arraycopy(byteArray, 0, printBytes, index, byteArray.length);
            index = index + byteArray.length;
        }
        return printBytes;
    }
    
    @Override
    public final boolean onLines(List lineData)
    {
        // Printing starts only on a connected device; the isActive state that flushBuffer also
        // accepts is not enough here.
        boolean success = false;
        // send init printer
        
        success = device.isConnected();
        
        boolean sent = false;
        if (success)
        {
            // Each setup command is its own framed exchange; if either fails, onLines returns
            // false with the buffer untouched.
            sent = Framing.sendFrame(device, initCommand, sendAttempts);
        }
        
        if (sent)
        {
            sent = Framing.sendFrame(device, normalMode, sendAttempts);
        }

        success = sent;
        
        if (!success)
        {
            return false;
        }
        if (lineData != null)
        {
        	Iterator it = lineData.iterator();
        	while (it.hasNext())
            {
                ReceiptLine line = (ReceiptLine) it.next();
                boolean res = true;
                try
                {
                    // The early flush happens before a line is queued, so this check never splits
                    // one line's bytes across frames.
                    if (buffer.size() + line.textLength() > maxBufferSize)
                    {
                        res = flushBuffer();
                    }

                    if (res)
                    {
                        // Lines whose isTextLine() is false queue nothing.
                        if (line.isTextLine())
                        {
                            if (line.isSignature())
                            {
                                // A signature line that is not a SignatureLine, or whose points
                                // are null, queues nothing; only the null case logs a warning.
                                if (line instanceof SignatureLine)
                                {
                                    SignatureLine sline = (SignatureLine) line;

                                    List points = sline.getPoints();
                                    if (points != null)
                                    {
                                        buffer.add(initCommand);
                                        buffer.add(lineSpacing);
                                        Iterator it0 = points.iterator();
                                        while (it0.hasNext())
                                        {
                                            // Each point entry is one byte[] row, queued after
                                            // compressedMode and a two-byte header whose first
                                            // byte is the row length cast to byte, so 256 becomes
                                            // 0.
                                            byte[] temp = (byte[]) it0.next();

                                            buffer.add(compressedMode);
                                            buffer.add(new byte[] { (byte) temp.length, 0x01 });
                                            buffer.add(temp);
                                            buffer.add(newline);
                                        }
                                        // Line spacing and normal mode are restored after the rows
                                        // so later text prints with default settings.
                                        buffer.add(defaultLineSpacing);
                                        buffer.add(normalMode);
                                        buffer.add(newline);
                                    }
                                    else
                                    {
                                        // no-op
                                        AppLogger.warn("MidavoPay", "Signature line with no print data!");
                                    }
                                }
                            }
                            else if (line.isTearLine())
                            {
                                addTearLine();
                            }
                            else if (line.isLineFeed())
                            {
                                // Each feed is a run of spaces plus a newline; a count of zero or
                                // less queues nothing.
                                for (int idx = 0; idx < line.getLineCount(); idx++)
                                {
                                    buffer.add("          ".getBytes("ISO-8859-1"));
                                    buffer.add(newline);
                                }
                            }
                            else
                            {
                                addReportLine(line);
                            }
                        }
                    }
                    // A failed early flush ends the job: the queue is cleared, device.connect() is
                    // called and remaining lines are skipped.
                    if (!res)
                    {
                        // print failed, terminate
                        // clear buffer
                        buffer.clear();
                        device.connect();
                        AppLogger.debug("MidavoPay", "There was an error writing the report lines.");
                        return false;
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    // failure to write data to buffer, try to print what you can...
                }
            }
        }
        // Sends whatever remains, including everything queued when no early flush happened.
        if (!flushBuffer())
        {
            // clear buffer
            buffer.clear();
            device.connect();
            AppLogger.debug("MidavoPay", "There was an error sending the print buffer data.");
            return false;
        }
        if (flushAfterPrint)
        {
            device.connect();
        }
        return true;
    }
    
    @Override
    public final DeviceState getState()
    {
        return device.getState();
    }
    
    @Override
    public final boolean isReady()
    {
        // Reports ready whatever the connection state.
        return true;
    }

    @Override
    public final void disconnect()
    {
        // Only the connection state changes; nothing is detached.
        device.setState(DeviceState.NoDeviceSelected);
    }
    
    @Override
    public final void enable()
    {
        AppLogger.warn("MidavoPay", "Printer enabling...");
        // A connection that is not Ready is attached to DeviceHub if it is connected; otherwise
        // only a warning is logged.
        if( getState() != DeviceState.Ready )
        {
            AppLogger.warn("MidavoPay", "Printer connecting to bluetooth device");
            if( device.isConnected() ) {
            	DeviceHub.instance.attach(device);
            } else {
           		AppLogger.warn("MidavoPay", "Could not connect to printer in enable().");
            }
        }
    }
    

    
    @Override
    public final void close()
    {
    	// Queued buffer contents are left as they are.
    	DeviceHub.instance.detach();
    	device.connect();
    }
}
