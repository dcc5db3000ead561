package com.dalravik.reader.command;

import com.jalvino.io.AppLog;
import com.jalvino.io.AudioEncoder;

import java.util.HashMap;

/**
 * <p/>
 *  Represent a (perhaps hardcoded) command
 */

public abstract class Command {

    /**
     * Predefined hex strings
     */
    public static String cmd02534101 = "02534101";
    public static String cmd02522203 = "02522203";
    public static String cmd02521f03 = "02521f03";
    public static String cmd02524E03 = "02524E03";
    public static String cmd02525103 = "02525103";
    public static String cmd02531803 = "02531803";
    public static String cmd02528003 = "02528003";

    /**
     * The outgoing command hex format
     */
    private String payload = "";

    /**
     * The response from the reader
     */
    protected byte[] response;
    /**
     * Cleared in reset() together with the response.
     */
    private HashMap cache = new HashMap();

    /**
     * The flag to determine whether the command should be sent to the reader
     */
    protected boolean sendEnabled = true;

    /**
     * The flag to determine whether the command expects a response from the reader
     */
    protected boolean receiveEnabled = true;

    /**
     * The flag that decides whether the executor starts the power supplier
     */
    protected boolean highSpeed = false;

    /**
     * The flag that selects the encoding mode of the power supplier
     */
    protected boolean powerOn = false;
    private int timeoutMs;


    /**
     * Construct a new command
     * @param payload the command hex string
     * @param timeoutMs ignored; the value is always set to 10000
     */
    public Command(final String payload, int timeoutMs) {
        this.payload = payload;
        // The timeoutMs argument is ignored; the timeout is always 10000.
        this.timeoutMs = 10000;

    }

    /**
     * Build the command frame based on its current hex format
     */
    public final String buildFrame() {
        return AudioEncoder.buildCommand(750, payload, 1500);
    }

    final void setResponse(byte[] array) {
        response = array;
    }


    /**
     * Resets the command by clearing all cached response buffers
     */
    public final void reset() {
        cache.clear();
        response = null;
    }

    /**
     * Determine if the command's payload (perhaps response) has a valid checksum
     * value or not.
     *
     * @return a true if valid. false if otherwise.
     */
    public boolean hasValidChecksum() {
        boolean success = false;

        if (response != null && response.length > 0) {
            // The first response byte must be either an ACK or a NACK
            if (response[0] == 0x06 || response[0] == 0x15) {
                int etxIndex = -1;

                // Identify the position of the response's etx byte
                for (int i = response.length - 1; i >= 0; i--) {
                    if (3 == response[i]) {
                        etxIndex = i;
                        break;
                    }
                }

                // The etx byte must not be the first byte
                if (etxIndex > 0 && (etxIndex + 1) <= response.length) {
                    // Collect the bytes to calculate the LRC checksum
                    byte[] dataArray = new byte[etxIndex];

                    System.arraycopy(response, 1, dataArray, 0, dataArray.length);

                    byte calculatedLRC = AudioEncoder.xorChecksum(dataArray);
                    // When there is no byte after ETX, -1 is compared, so the result is true only
                    // if the calculated LRC happens to be 0xFF.
                    byte responseLRC = -1;

                    AppLog.debug("Command", "calculated LRC is [" + calculatedLRC + "]");

                    // Identify the response's LRC value
                    if ((etxIndex + 1) < response.length) {
                        responseLRC = response[etxIndex + 1];

                        AppLog.debug("Command", "response LRC is [" + responseLRC + "]");
                    } else {
                        AppLog.debug("Command", "No response LRC");

                    }

                    success = calculatedLRC == responseLRC;


                }
            }
        }

        return success;
    }

    /**
     * Return the command hex string
     * @return  the command hex string
     */
    public final String getPayload() {
        return payload;
    }

    /**
     * Return the raw response bytes
     *
     * @return the raw response bytes, if available
     */
    public final byte[] getResponse() {
        return response;
    }

    final void clearResponse() {
        this.response = null;
    }

    /**
     * Return the flag to determine whether a response receiver should be activated
     * to read the response.
     *
     * @return a true if so. false if otherwise.
     */
    public final boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    /**
     * Return the flag to determine whether a command sender should be activated
     * to send the command to the reader.
     *
     * @return a true if so. false if otherwise.
     */
    public final boolean isSendEnabled() {
        return sendEnabled;
    }

    /**
     * Return the flag that decides whether the executor starts the power supplier
     *
     * @return a true if so. false if otherwise.
     */
    public final synchronized boolean isHighSpeed() {
        return highSpeed;
    }

    /**
     * Return the flag that selects the encoding mode of the power supplier
     *
     * @return a true if so. false if otherwise.
     */
    public final synchronized boolean isPowerOn() {
        return powerOn;
    }


}
