/*
 * Mirrors messages to Android logcat and to a file, after flattening control characters so each
 * message stays on one line. debug, verbose and info emit only when debugEnabled, which is fixed
 * once at class load from the build type; warn and error always emit. Every method sanitizes
 * first, then writes to logcat, then calls writeToFile. writeToFile appends only while fileEnabled
 * is true, using the single writer opened in the static block.
 */
package com.midavo.mobile.bams.device2;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class AppLogger {

    // writing to the log file stays disabled
    private static boolean fileEnabled = false;

    // LogFile
    static File logFile = new File("/sdcard/MidavoPay.log");
    static OutputStreamWriter logWriter = null;
    static {
        try
        {
            // Opened when the class loads; FileOutputStream without the append flag truncates any
            // existing file. On failure logWriter stays null.
            FileOutputStream fOut = new FileOutputStream(logFile);
            logWriter  = new OutputStreamWriter (fOut);
        }
        catch(Exception e)
        {
            Log.e("Logger","Failed to open log file!");

            fileEnabled = false;
        }
    }

    public static final boolean debugEnabled;

    static {
        if (BuildSettings.buildType == BuildType.DEBUG) {
            debugEnabled = true;
        } else {
            debugEnabled = false;
        }
    }

    /**
     * Example: "a\tb\nc" becomes "a <tab> b <new line> c". A null message throws
     * NullPointerException at replaceAll, so callers must pass non-null text.
     */
    private static String sanitize(String message) {
        return message
                .replaceAll("\\r", " <line feed> ")
                .replaceAll("\\n", " <new line> ")
                .replaceAll("\\f", " <form feed> ")
                .replaceAll("\\t", " <tab> ");
    }

    public static final void debug(String tag, String message) {
        if (AppLogger.debugEnabled) {
            message = AppLogger.sanitize(message);

            Log.d(tag, message);

            writeToFile(tag, message);
        }
    }

    public static final void debug(String tag, String message, Throwable thrown) {
        if (AppLogger.debugEnabled) {
            message = AppLogger.sanitize(message);

            // The Throwable reaches logcat only; writeToFile gets the message without the stack
            // trace.
            Log.d(tag, message, thrown);

            writeToFile(tag, message);
        }
    }

    public static final void verbose(String tag, String message) {
        if (AppLogger.debugEnabled) {
            message = AppLogger.sanitize(message);

            Log.v(tag, message);

            writeToFile(tag, message);
        }
    }

    public static final void error(String tag, String message, Throwable thrown) {
        message = AppLogger.sanitize(message);

        Log.e(tag, message, thrown);

        writeToFile(tag, message);
    }

    public static final void info(String tag, String message) {
        if (AppLogger.debugEnabled) {
            message = AppLogger.sanitize(message);

            Log.i(tag, message);

            writeToFile(tag, message);
        }
    }

    public static final void warn(String tag, String message) {
        message = AppLogger.sanitize(message);

        Log.w(tag, message);

        writeToFile(tag, message);
    }

    private static void writeToFile(String tag, String message)
    {
        if(fileEnabled)
        {
            try
            {
                // The leading newline separates entries, and each entry reads as tag :
                // [milliseconds] message.
                logWriter.write("\n");
                logWriter.write(tag + " : " + "[" + System.currentTimeMillis() + "] " + message);

                // Each entry is flushed so the file stays current; a write failure is dropped so a
                // file error never reaches the caller.
                logWriter.flush();
            }
            catch(Exception e){}
        }
    }
}
