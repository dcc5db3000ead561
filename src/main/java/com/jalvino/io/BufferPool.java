/*
 * Keeps a queue of byte arrays of one fixed size, filled at construction, and hands them out one
 * at a time.
 */
package com.jalvino.io;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Simple byte buffer pool for reuse.
 */
public final class BufferPool {

    private AbstractQueue pool = new ConcurrentLinkedQueue();
    private int bufferSize;


    public BufferPool(int availableBuffers, int bufferSize) {

        this.bufferSize = bufferSize;

        for(int i=0;i<availableBuffers;i++) pool.add(new byte[this.bufferSize]);
    }

    public final synchronized byte[] acquire() {

        // An empty pool neither blocks nor fails; a new array of bufferSize is allocated instead.
        byte[] buffer = (byte[]) pool.poll();
        return buffer == null ? new byte[bufferSize] : buffer;
    }
}
