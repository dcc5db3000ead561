/*
 * Runs one card-read session. start checks the last headset-plug broadcast and, only when a
 * headset with a microphone is present, builds a SwipeReader and runs it on its own thread.
 * MessageHandler and HeadsetReceiver read and write the package-private fields here (state,
 * decoder, listener, enabled, headsetConnected), so state moves between IDLE, WAITING_FOR_DEVICE,
 * RECORDING and DECODING from three places. Failure, no-device, timeout and decode outcomes set
 * state back to IDLE before the listener is called.
 */
package app.audio.beat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

final class AudioReader {
    boolean headsetConnected;
    CardReader listener;
    boolean enabled;
    SwipeReader decoder;
    /**
     * Starts IDLE. start acts only from IDLE, and ReaderController checks this value before both
     * start and stop.
     */
    ReaderState state = ReaderState.STATE_IDLE;
    private Context context;
    private Thread decodeThread;
    private HeadsetReceiver headsetReceiver;
    private double recordTimeout;
    private int volumeLevel;
    private MessageHandler handler = new MessageHandler(this);

    public AudioReader(Context context, CardReader reader) {
        this.context = context;
        listener = reader;
        enabled = true;
        recordTimeout = 30;
        // The volume is derived once here from the music stream's maximum; for example, a maximum
        // of 15 becomes 14 on the devices that adjustVolume lowers by one.
        volumeLevel = ToneGenerator.adjustVolume(((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        registerHeadsetReceiver();
    }

    final void reportFailure(String message) {
        this.state = ReaderState.STATE_IDLE;
        listener.onError(message);
    }

    /**
     * Registers only while no receiver is held, so the constructor and each start can call it
     * without registering twice.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    /**
     * Blocks the caller until the decode thread exits after cancel. An interrupt while waiting is
     * ignored, and state still becomes IDLE.
     */
    final void stopRecording() {
        if (decoder != null) {
            decoder.cancel();
        }

        try {
            if (decodeThread != null && decodeThread.isAlive()) {
                decodeThread.join();
            }
        }
        catch (InterruptedException ex) { }

        this.state = ReaderState.STATE_IDLE;
    }

    final void reportNoDevice() {
        this.state = ReaderState.STATE_IDLE;
        listener.onNoDeviceDetected();
    }

    final void start() {
        if (state == ReaderState.STATE_IDLE) {
            registerHeadsetReceiver();
            state = ReaderState.STATE_WAITING_FOR_DEVICE;
            listener.onWaitingForDevice();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // Passing a null receiver registers nothing; it only returns the last sticky
            // headset-plug intent, or null if none has been sent.
            Intent intent = context.registerReceiver(null, filter);
            boolean hasHeadset = false;
            if (intent != null) {
                // This local shadows the state field only inside this block, so the check further
                // down reads the field again.
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                if (state == 1 && microphone == 1) {
                    hasHeadset = true;
                }
            }

            if (!hasHeadset) {
                reportNoDevice();
            }
            else {
                ReaderSignal signal = ReaderSignal.ENABLE_SWIPE;
                // Re-checked because the onWaitingForDevice callback ran in between and may have
                // changed state.
                if (state == ReaderState.STATE_WAITING_FOR_DEVICE) {
                    registerHeadsetReceiver();
                    decoder = new SwipeReader(handler, context, signal, recordTimeout, volumeLevel);
                    if (decoder == null) {
                        reportFailure("Failed to initialized.");
                    }
                    else {
                        state = ReaderState.STATE_RECORDING;
                        // Decoding runs on its own thread so start returns at once; stopRecording
                        // later joins this thread.
                        decodeThread = new Thread(decoder);
                        decodeThread.start();
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver, so a later session needs it registered again, which start does
     * first.
     */
    final void stop() {
        stopRecording();
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    final ReaderState getState() {
        return state;
    }
}
