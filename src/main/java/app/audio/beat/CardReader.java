package app.audio.beat;

/**
 * Callbacks of a ReaderController, implemented by its caller. Plug changes come from the headset
 * receiver, the rest on the thread that created the controller.
 */
public interface CardReader {
    /**
     * These two arrive on the headset receiver's thread, so an implementation must not assume they
     * run on the creating thread.
     */
    void onDevicePlugged();

    void onDeviceUnplugged();

    void onWaitingForDevice();

    void onNoDeviceDetected();

    void onWaitingForCardSwipe();

    void onCardSwipeDetected();

    void onDecodingStarted();

    /**
     * formatId is the packet's format id in hex, with "06" and "08" reported as "36" and "38";
     * serviceCode carries the reader serial, discretionaryData the track data in hex and
     * checkDigits the masked PAN.
     */
    void onDecodeCompleted(String formatId, String cardHolder, String expiry, String serviceCode, String discretionaryData, String checkDigits);

    void onDecodeError(DecodeResult result);

    void onInterrupted();

    void onTimeout();

    void onError(String message);
}
