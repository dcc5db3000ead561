/*
 * Sends payloads over a DeviceConnection in a framed exchange and reads replies through DeviceHub.
 * sendFrame first runs an enquiry handshake with up to three tries. It then builds a frame of
 * header, counter digit, four-digit length, escaped payload, escaped two-byte XOR checksum and
 * trailer, writes it, and waits in readResponse for reply sequences carrying the same counter. All
 * state is static: frameCounter and the two reply templates that readResponse patches are shared
 * by every caller, and each exchange changes them.
 */
package com.midavo.mobile.bams.peripherals.isc;

import com.midavo.mobile.bams.device.DeviceConnection;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.peripherals.util.DeviceHub;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Framing - Framing class used to deliver and receive data over the ISC connection. 
 */
public final class Framing {
    /**
     * Cycles 1 to 9. It goes into the frame as one ASCII digit, and readResponse expects the same
     * digit (frameCounter + 0x30, so 3 becomes 0x33) in the reply.
     */
    private static int frameCounter = 1;
    /**
     * Reply templates are compared with accumulated reads; readResponse overwrites the counter
     * byte at index 9 here and index 3 in etxResponse before each wait.
     */
    private static byte[] eotEtxResponse = new byte[] { 0x00, (byte) 0xC0, 0x04, (byte) 0xC1, 0x0d, 0x0a, 0x00, (byte) 0xc0, 0x03, 0x00,
        (byte) 0xC1, 0x0d, 0x0a };
    private static byte[] etxResponse = new byte[] { 0x00, (byte) 0xC0, 0x03, 0x00, (byte) 0xC1, 0x0d, 0x0a };
    private static byte[] eotResponse = new byte[] { 0x00, (byte) 0xC0, 0x04, (byte) 0xC1, 0x0d, 0x0a };
    private static byte[] ackResponse = new byte[] { 0x00, (byte) 0xC0, 0x06, (byte) 0xC1, 0x0d, 0x0a };
    /**
     * String forms are built once from the byte templates and compared with whole accumulated
     * replies.
     */
    private static final String ackString = new String(ackResponse, 0, ackResponse.length);
    private static byte[] nakResponse = new byte[] { 0x00, (byte) 0xC0, 0x15, (byte) 0xC1, 0x0d, 0x0a };
    /**
     * Written alone, unframed, by sendEnq to open each exchange.
     */
    private static byte[] enqFrame = new byte[] { (byte) 0xC0, 0x05, (byte) 0xC1 };
    private static final String nakString = new String(nakResponse, 0, nakResponse.length);
    private static final String eotString = new String(eotResponse, 0, eotResponse.length);
    private static final byte[] frameHeader = new byte[] { (byte) 0xC0, 0x44 };
    private static final byte[] frameTrailer = new byte[] { (byte) 0xC1 };
    
    /**
     * XORs every second byte from startIndex, so 0 covers even positions and 1 odd ones. For
     * {0x01, 0x02, 0x03}, index 0 gives 0x01^0x03 = 0x02 and index 1 gives 0x02; an array too
     * short for startIndex gives 0.
     */
    private static short xorChecksum(byte[] data, int startIndex)
    {
        int tmp = 0;
        for (int idx = startIndex; idx < data.length; idx += 2)
        {
            tmp = tmp ^ (short) (0xFF & data[idx]);
        }
        return (short) tmp;
    }
    
    /**
     * Succeeds on the combined eot-etx reply, on a lone eot or ack followed by the etx reply, or
     * on ack immediately followed by etx; a nak fails at once. Each outer try sleeps 100 ms, so
     * attempts bounds the wait.
     */
    private static boolean readResponse(int attempts)
    {
        int idx = 0;

        eotEtxResponse[9] = (byte) (frameCounter + 0x30);
        // Reads come in chunks of up to 13 bytes, the length of the longest reply.
        byte[] readBuffer = new byte[eotEtxResponse.length];
        byte[] tempBuffer = new byte[etxResponse.length];

        etxResponse[3] = (byte) (frameCounter + 0x30);
        String etxCompare = new String(etxResponse, 0, etxResponse.length);

        String eotEtxCompare = new String(eotEtxResponse, 0, eotEtxResponse.length);
        
        StringBuilder sb = new StringBuilder();
        AppLogger.debug("MidavoPay", "Reading response...");
        for (idx = 0; idx < attempts; idx++) {
            int br = 0;

            br = DeviceHub.instance.read(readBuffer);
            if (br > 0)
            {
                AppLogger.info("MidavoPay", "readResponse, read " + br + " from ring buffer." + Arrays.toString(readBuffer));

                // Bytes accumulate across tries, so a reply split over several reads still
                // compares whole.
                sb.append(new String(readBuffer, 0, br));

                if (sb.toString().compareTo(eotEtxCompare) == 0)
                {
                    AppLogger.debug("MidavoPay", "Success. Received eotetx response.");
                    return true;
                }
                else if (sb.toString().compareTo(eotString) == 0 || sb.toString().compareTo(ackString) == 0)
                {
                    AppLogger.debug("MidavoPay", "Received eot response or ack.");
                    AppLogger.debug("MidavoPay", "Waiting for etx response...");
                    // The builder is reset so the etx reply is matched on its own; the 7-byte
                    // tempBuffer keeps each read no longer than that reply.
                    sb = new StringBuilder();

                    // the etx wait shares the attempt counter with the outer loop
                    for (idx = 0; idx < attempts; idx++)
                    {
                        br = DeviceHub.instance.read(tempBuffer);
                        if (br > 0)
                        {
                            sb.append(new String(tempBuffer, 0, br));

                            if (sb.toString().compareTo(etxCompare) == 0)
                            {
                                AppLogger.debug("MidavoPay", "Succes. Received etx response.");
                                return true;
                            }
                        }
                        else if (br < 0)
                        {
                            // A negative count ends the etx wait; idx is not reset, so the outer
                            // loop continues with whatever tries remain.
                            break;
                        }

                        try
                        {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException e1)
                        {
                            // no-op, just try again
                        }
                    }
                }
                else if (sb.toString().compareTo(nakString) == 0)
                {
                    AppLogger.warn("MidavoPay", "NACK response received.");
                    // the frame was refused
                    return false;
                }
                else if (sb.toString().startsWith(ackString))
                {
                    // continue reading loop until the etx response follows the ack
                    AppLogger.debug("MidavoPay", "ACK response received, continuing...");
                    // When ack and etx arrive together, the part after the ack must equal the etx
                    // reply exactly; otherwise reading continues with the bytes kept.
                    if (sb.substring(ackString.length()).compareTo(etxCompare) == 0)
                    {
                        AppLogger.debug("MidavoPay", "Succes. Received etx response.");
                        return true;
                    }
                }
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e1)
            {
                // no-op, just try again
            }
            // end while read
        }

        AppLogger.warn("MidavoPay", "Max read responses, giving up on reading response.");
        return false;
    }
    
    /**
     * Flushes DeviceHub so older bytes cannot be taken for the reply, writes the enquiry, then
     * reads up to 8 times, 100 ms apart, until the accumulated bytes equal the ack exactly. A
     * failed write or a negative read returns false.
     */
    private static boolean sendEnq(DeviceConnection device)
    {
        DeviceHub.instance.flush(); /* flush ring buffer */
        
        AppLogger.debug("MidavoPay", "Sending enq...");
        if (device.write(enqFrame) > 0)
        {
            byte[] b = new byte[ackResponse.length];
            int br = 0;

            StringBuilder sb = new StringBuilder();
            AppLogger.debug("MidavoPay", "sendEnq waiting for ack response..." + Arrays.toString(sb.toString().getBytes()));

            for (int i = 0; i < 8; i++)
            {

                // A negative count means the link has closed, so no ACK can come.
                br = DeviceHub.instance.read(b);
                if (br < 0)
                    break;

                sb.append(new String(b, 0, br));

                if (sb.toString().compareTo(ackString) == 0)
                {
                    AppLogger.debug("MidavoPay", "sendEnq got ack response.");
                    try
                    {
                        // This pause delays the caller's next write by 100 ms after the ack.
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e1)
                    {
                        AppLogger.debug("MidavoPay", "Interrupted! that's a problem!");
                    }
                    return true;
                }

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e1)
                {
                    AppLogger.debug("MidavoPay", "Interrupted! that's a problem!");
                }
            }

            AppLogger.debug("MidavoPay", "sendEnq giving up." );
        }
        return false;
    }
    
    /**
     * This method writes the frame data with maxReadResposnes..
     * @param data byte array to send
     * @param maxReadResponses maximum # of attempts to make read the response
     * @return true if successful. otherwise false.
     */
	public static boolean sendFrame(DeviceConnection device, byte[] data, int maxReadResponses)
    {
        boolean rval = false;
        boolean res = sendEnqWithRetry(device);
        
        // Without a completed handshake nothing is framed or written, and frameCounter is
        // unchanged.
        if (res)
        {
            byte[] cnt = null;
            byte[] length = null;
            try
            {
                // ISO-8859-1 is a charset every Java platform must support, so this catch is not
                // expected to run.
                cnt = String.format("%1$d", frameCounter).getBytes("ISO-8859-1");
                // Counts payload bytes before escaping, zero-padded: 5 bytes become "0005", and a
                // payload over 9999 bytes widens the field to five digits.
                length = String.format("%1$04d", data.length).getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException ex)
            {
                return rval;
            }

            byte[] checksum = new byte[2];

            // The checksum is computed on the unescaped payload and then escaped itself, so a
            // checksum byte of 0xC0, 0xC1 or 0x7D is sent as two bytes.
            checksum[0] = (byte) xorChecksum(data, 0);
            checksum[1] = (byte) xorChecksum(data, 1);

            checksum = escapeBytes(checksum);
            byte[] sendData = escapeBytes(data);

            // For payload {0x04} with frameCounter 2, this gives C0 44, 32, 30 30 30 31, 04,
            // checksum 04 00, then C1: eleven bytes.
            byte[][] concatBuffers = new byte[6][];

            concatBuffers[0] = frameHeader;
            concatBuffers[1] = cnt;
            concatBuffers[2] = length;
            concatBuffers[3] = sendData;
            concatBuffers[4] = checksum;
            concatBuffers[5] = frameTrailer;

            int outLength = 0;
            for (int x = 0; x < concatBuffers.length; x++)
            {
                byte[] temp = concatBuffers[x];
                outLength = outLength + temp.length;
            }

            byte[] frame = new byte[outLength];
            int dstOffset = 0;
            for (int x = 0; x < concatBuffers.length; x++)
            {
                byte[] temp = concatBuffers[x];
                System.arraycopy(temp, 0, frame, dstOffset, temp.length);
                dstOffset = dstOffset + temp.length;
            }

            // Flushing right before the write means readResponse only sees bytes arriving after
            // this frame.
            DeviceHub.instance.flush(); // flush ring buffer at this point

            AppLogger.debug("MidavoPay", "sendFrameData sending..." + Arrays.toString(frame) );
            int written = device.write(frame);
            if (written > 0)
            {
                rval = readResponse(maxReadResponses);
                // Advances on any successful write, even when readResponse fails, and wraps from 9
                // to 1 to stay one digit.
                frameCounter++;
                if (frameCounter == 10) {
                    frameCounter = 1;
                }
            } else {
            	rval = false;
            }
        }
        return rval;
    }
    
    /**
     * Replaces 0xC0, 0xC1 and 0x7D with 0x7D followed by the byte XOR 0x20, so they become 7D E0,
     * 7D E1 and 7D 5D. This keeps the header's first byte and the trailer out of escaped data.
     * Other bytes pass through unchanged.
     */
    private static byte[] escapeBytes(byte[] data)
    {
        List tmpList = new ArrayList();
        byte[] temp = new byte[2];

        for (int x = 0; x < data.length; x++)
        {
            switch (data[x])
            {
                case (byte) 0xC0:
                case (byte) 0xC1:
                case 0x7D:
                    temp[0] = 0x7D;
                    temp[1] = (byte) (data[x] ^ 0x20);
                    tmpList.add(temp[0]);
                    tmpList.add(temp[1]);
                    break;
                default:
                    tmpList.add(data[x]);
                    break;
            }
        }

        byte[] ret = new byte[tmpList.size()];
        for (int c = 0; c < ret.length; c++)
        {
            ret[c] = (Byte) tmpList.get(c);
        }
        return ret;
    }
    
    /**
     * Tries the enquiry once, then up to two more times 500 ms apart, stopping at the first
     * success.
     */
    private static boolean sendEnqWithRetry(DeviceConnection device)
    {

        boolean res = sendEnq(device);

        if (!res)
        {
            for (int x = 0; !res && x < 2; x++)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {

                }
                res = sendEnq(device);
            }
        }
        return res;
    }
}
