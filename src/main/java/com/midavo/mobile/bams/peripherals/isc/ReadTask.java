/*
 * Runs one card read on a thread, holding the owner's readLock with disableAfterRead set around
 * readCard, so stopReaderThread can wait on the lock and stop() sees a live read.
 */
package com.midavo.mobile.bams.peripherals.isc;

import com.midavo.mobile.bams.device2.AppLogger;

final class ReadTask implements Runnable {
    
	final CardReader owner;
	
	ReadTask( CardReader r ) {
		owner = r;
	}
	
    @Override
    public final void run() {    	
    	
    	owner.readLock.lock();
    	try {
    		owner.disableAfterRead = true;
    		owner.readCard();
    		AppLogger.debug("MidavoPay", "ReadThread shut down.");
    	} finally {
    		// Released before disableAfterRead is cleared, also when readCard throws.
    		owner.readLock.unlock();
    		owner.disableAfterRead = false;
    	}
    }

}
