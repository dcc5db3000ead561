package com.dalravik.reader.command;

public abstract class LoopingTask implements Runnable{
    /**
     * Workers run only while this flag and the shared PlaybackFlag are both true.
     */
    protected boolean running = true;

}
