/*
 * Reads cards over a Bluetooth connection. startTimeout starts the base-class timer, then
 * startReaderThread sends a three-byte command through Framing and, if that exchange succeeds,
 * runs readCard on a new ReadTask thread. readCard polls DeviceHub until an end sequence, an
 * overflow, a negative read or a stop request, then parses two track strings for the listener, or
 * reports a timeout and starts another read. The read thread and stop() coordinate through
 * readLock, stopRequested and disableAfterRead. enable attaches the connection to DeviceHub and
 * close detaches it.
 */
package com.midavo.mobile.bams.peripherals.isc;

import com.midavo.mobile.bams.bluetooth.BluetoothConnection;
import com.midavo.mobile.bams.device.DeviceConnection;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device.reader.AbstractCardReader;
import com.midavo.mobile.bams.device.reader.CardReaderListener;
import com.midavo.mobile.bams.device.reader.EncryptedCardPayload;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.peripherals.util.DeviceHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ISC card reader. Sends reader commands through the ISC framing and reads card data
 * on a background thread.
 */
public class CardReader extends AbstractCardReader
{
    // ////////////////////////////////////////////////////////////////////////////
    // Fields
    // ////////////////////////////////////////////////////////////////////////////
    
    private Thread readerThread = null;
    
    /**
     * Every framed send and state query goes through this connection; getState reports its state,
     * not state the reader tracks itself.
     */
    private DeviceConnection device;
    /**
     * Passed to Framing.sendFrame as the response-read limit; readResponse sleeps 100 ms between
     * tries, so 32 allows roughly 3.2 seconds of polling plus read time.
     */
    private int readAttempts = 32;
    boolean reading;
    /**
     * Set by stopReaderThread and cleared again only after it holds readLock, so a readCard loop
     * that sees it exits without parsing or reporting anything.
     */
    boolean stopRequested = false;
    /**
     * ReadTask holds this for all of readCard; stopReaderThread locks and unlocks it only to block
     * until that read ends. Being reentrant, it lets the read thread call stopReaderThread on
     * itself.
     */
    final Lock readLock = new ReentrantLock();
    /**
     * Set by ReadTask only while readCard runs; stop() does nothing unless it is true.
     */
    boolean disableAfterRead = false;
    
    // ////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////
    
    /**
     * public constructor for CardReader
     */
    public CardReader()
    {
        device = new BluetoothConnection();
    }
    
    /**
     * Keeps the prefix before the first character outside 0x20 to 0x5F: "AB" followed by 'a'
     * (0x61) and "CD" yields "AB". A string with no such character comes back whole, and an empty
     * string stays empty.
     */
    private static String truncateInvalid(String data)
    {
        int idx = 0;
        
        String rval = data;
        for( idx = 0; idx < data.length(); idx++ )
        {
        	char ch = data.charAt(idx);
        	if( ch < 0x20 || ch > 0x5F )
        	{
        		rval = data.substring(0, idx);
        		break;
        	}
        }
        return rval;
    }
    
    // ////////////////////////////////////////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Starts the reader thread. This method assumes you are obtaining locks prior to calling.
     */
    synchronized boolean startReaderThread() {
    	// No frame is sent and no thread starts unless the connection reports Ready.
    	if( getState() != DeviceState.Ready ) {
    		return false;
    	}
    	byte[] msbCommand = { 0x1B/*esc*/, 0x4D/*M*/, 0x45/*E*/ };
    	if( Framing.sendFrame(device, msbCommand, readAttempts) ) {
    		if( readerThread != null ) {
    			// When readCard calls this after a failed validation, readerThread is the calling
    			// thread; the reentrant readLock lets stopReaderThread proceed instead of
    			// blocking.
    			stopReaderThread();	
    		}
    		readerThread = new Thread(new ReadTask(this));
    		readerThread.start();
    		return true;
    	}
    	return false;
    }
    
    /**
     * Reads from the ring buffer until a complete card read arrives or the read is stopped,
     * then reports the result to the listener.
     */
    void readCard() {
        byte[] endOfTrx = new byte[] { (byte) 0xc1, 0x0d, 0x0a };
        byte[] cardError = new byte[] { (byte) 0xc0, 0x1b, 0x4d, 0x31, (byte) 0xc1 };
        
        // Markers and received bytes are decoded with the same default charset, so equal byte runs
        // compare equal as Strings.
        final String endOfTrxCmp = new String(endOfTrx);
        final String cardErrorCmp = new String(cardError);
        
        byte[] buffer = new byte[1024];
        byte[] readBuffer = new byte[1024];
        int br = 0;
        int readBufferPos = 0;
        
        CALLREADER:
        while( true ) {
            br = DeviceHub.instance.read(buffer);

            // Checked before handling the bytes just read, so data that arrives with a stop
            // request is dropped.
            if( stopRequested ) {
            	break CALLREADER;
            }
            
            if (br > 0) {
                // A read that would overflow the 1024-byte accumulator ends the loop, and the
                // bytes gathered so far still go through validation.
                if (br > readBuffer.length - readBufferPos) {
                	break CALLREADER;
                }
                System.arraycopy(buffer, 0, readBuffer, readBufferPos, br);
                // increment local buffer position
                readBufferPos += br;
                // Only the last three accumulated bytes are compared, so the end is found however
                // the data was split across reads.
                if (readBufferPos >= endOfTrx.length
                		&& endOfTrxCmp.compareTo(new String(readBuffer, readBufferPos - 3, 3)) == 0)
                {
                    break CALLREADER;
                }
                else if ((readBufferPos == cardError.length)
                		&& (cardErrorCmp.compareTo(new String(readBuffer, 0, readBufferPos)) == 0))
                {
                    // The error sequence counts only as the whole content, exactly five bytes. The
                    // listener then gets onTimeout with a restarted timer, and accumulation starts
                    // over while polling continues.
                    if (listener != null)
                    {
                    	AppLogger.info("MidavoPay", "Card read error result from device, sending error event.");
                    	restartTimer();
                        listener.onTimeout();
                    }
                    // clear readBufferPos
                    readBufferPos = 0;
                }
            } else if( br != 0 ) {
            	// A negative count ends the loop; zero just waits for the next poll.
            	break CALLREADER;
            }

            
			try {
				// An interrupt from stopReaderThread only cuts this pause short; the stop flag
				// checked after the next read ends the loop.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// keep polling; a stop request ends the loop
			}
        } // end start reader loop
        
        // A stopped or empty read reports nothing to the listener.
        if (readBufferPos > 0 && !stopRequested)
        {
            byte[] temp = new byte[readBufferPos];
            System.arraycopy(readBuffer, 0, temp, 0, readBufferPos);

            // begin validate data returned from reader
            List<String> track = new ArrayList<String>();
            boolean valid = false;

            String cardRead = new String(temp, 0, temp.length);
            byte[] start = { 0x00, (byte) 0xC0, 0x44, 0x30, 0x30, 0x30, 0x30, 0x30, 0x02, 0x45, 0x31, 0x31, 0x1C, 0x1C };

            String startCompare = new String(start, 0, start.length);

            if (cardRead.length() >= startCompare.length())
            {
                // The prefix may appear anywhere in the data; only what follows it is parsed.
                int idx = cardRead.indexOf(startCompare);
                if (idx != -1)
                {
                    cardRead = cardRead.substring(idx + startCompare.length());
                    String[] tracks = cardRead.split("\\x1C");
                    // Exactly three parts are required. Because String.split drops trailing empty
                    // strings, an empty third part makes the count two and fails validation.
                    if (tracks.length == 3)
                    {
                    	// trim the trailing space for track data
                    	tracks[0] = tracks[0].trim();
                    	tracks[1] = tracks[1].trim();

                    	// check for mal-formatted data from the reader
                    	tracks[0] = truncateInvalid(tracks[0]);
                    	tracks[1] = truncateInvalid(tracks[1]);

                        // A read passes if either track survives trimming and truncation, so an
                        // empty first track with a non-empty second still passes.
                        if (!(tracks[0].length() == 0 && tracks[1].length() == 0))
                        {
                            valid = true;
                            track.add(tracks[0]);
                            track.add(tracks[1]);
                        }
                    }
                }
            }
            // end validate data returned from reader

            if (valid)
            {
                EncryptedCardPayload cardPayload = new EncryptedCardPayload(true, track.get(0), true, track.get(1), "Woosim");
                // send data
                if (listener != null)
                {
                    listener.onCardData(cardPayload);
                }
            }
            else
            {
                // After a failed validation a new command frame and read thread are started from
                // this thread; if the connection is no longer Ready, nothing restarts.
                if (listener != null)
                {
                    AppLogger.info("MidavoPay", "Card read data did not pass validation check, sending error event.");
                    restartTimer();
                    listener.onTimeout();
                }
                // restart thread
                startReaderThread();
            }
        }
        // reading is only reset to false, in initialize, so close() from here depends on code that
        // sets it elsewhere.
        if( reading ) {
	        // Exceptions from close are swallowed so they do not propagate out of readCard into
	        // ReadTask.
	        try {
	        	close();
	        } catch( Exception ex ) {
	        	// do nothing.
	        }
        }
    }
    
    /**
     * The flag and interrupt make readCard's loop exit at its next check, and taking readLock
     * blocks until ReadTask has left readCard. With no read running, the lock is taken at once.
     */
    private void stopReaderThread() {
    	AppLogger.debug("MidavoPay", "stopping card reader thread...");
    	stopRequested = true;
    	if( readerThread != null ) {
    		readerThread.interrupt();
    	}
    	readLock.lock();
    	try {
    		AppLogger.debug("MidavoPay", "stopReaderThread obtained lock.");
    	} finally {
    		readLock.unlock();
    	}
    	stopRequested = false;
    	readerThread = null;
    	AppLogger.debug("MidavoPay", "stopping card reader thread finished.");
    }
    
    /**
     * Sets the CardReaderListener
     */
    @Override
    public final void setListener(CardReaderListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Resets the read state and passes the device address to the connection
     */
    @Override
    public final void initialize(boolean left, String address, String name)
    {
        // A null address throws here because its length is read without a check; an empty address
        // sends nothing.
        reading = false;
        if (address.length() > 0)
        {
            device.send(address);
        }
    }
    
    /**
     * Starts a timer, issues a send_read to the reader, and starts a thread to read the result
     */
    @Override
    public final boolean startTimeout( int timeout )
    {
    	// The timer starts before the reader command, so it runs even when startReaderThread
    	// returns false.
    	super.startTimeout(timeout);
    	return startReaderThread();
    }
    
    /**
     * Cancels a running card read
     */
    @Override
    public final void stop()
    {	
    	// check if we have a state ready or not.
    	if( getState() == DeviceState.Ready && disableAfterRead == true ) {
    		// Cancelling needs both a Ready connection and a live read; otherwise stop() leaves
    		// the timer and device untouched.
    		AppLogger.debug("MidavoPay", "cancelling card read...");
    		stopTimer();
    		// When called from another thread, this waits for readCard to finish, so readCard is
    		// no longer polling DeviceHub when Framing flushes it for the cancel frame.
    		stopReaderThread();
        	// always send cancel protocol.
    		byte[] cancelProtocol = new byte[1];
    		cancelProtocol[0] = 0x04/*eot*/;
    		AppLogger.debug("MidavoPay", "Sending cancel protocol command...");
    		Framing.sendFrame(device, cancelProtocol, readAttempts);
    		if( reading ) {
    			close();
    		}
    		AppLogger.debug("MidavoPay", "cancelRead complete.");
    	}
    }

    @Override
    public final DeviceState getState() {
    	return device.getState();
    }
    
    @Override
    public final boolean isReady() {
    	// Reports ready whatever the connection state.
    	return true;
    }
    
    @Override
    public final void disconnect() {
    	// Only the connection state changes; no read is stopped and DeviceHub stays attached.
    	device.setState(DeviceState.NoDeviceSelected);
    }
    
    @Override
    public final void enable() {
    	AppLogger.debug("MidavoPay", "Enabling card reader...");
        // Nothing is attached when the connection is already Ready; when it is not connected, only
        // a debug line is logged.
        if( getState() != DeviceState.Ready ) {
        	if( device.isConnected() ) {
        		DeviceHub.instance.attach(device);
        		AppLogger.debug("MidavoPay", "enable complete.");
        	} else {
        		AppLogger.debug("MidavoPay", "enable connect did not succede.");
        	}
        }
    }
    
    @Override
    public final synchronized void close() {
    	AppLogger.debug("MidavoPay", "disable cancelling read...");
    	// stop() runs first, so a live read is cancelled before DeviceHub is detached and
    	// connect() is called on the connection.
    	stop();
        DeviceHub.instance.detach();
        device.connect();
        AppLogger.debug("MidavoPay", "disable complete.");
    }
}
