/*
 * Wraps an object of the SDK class x, implementing the SDK interface ab and the app's
 * CardReaderDevice. The constructor copies the reader configuration from raw resources into
 * internal storage once per process and passes its path to the reader. Overridden methods a_() and
 * c_() move the state between Ready and NotReady; a_() also starts a two-second delay before the
 * CardDataSink is told the reader is ready. Swipe bytes arrive in a(byte, byte[]): encrypted
 * swipes are decoded by SwipeDecoder into EncryptedCardData, and anything else goes to the
 * listener as raw text. startCardRead() works with b_() through the static swipeReady flag.
 */
package com.midavo.mobile.bams.cardreader;

import IDTech.MSR.uniMag.ab;
import IDTech.MSR.uniMag.x;

import android.app.Activity;
import android.content.Context;

import com.midavo.mobile.bams.MidavoPay;
import com.midavo.mobile.bams.R;
import com.midavo.mobile.bams.device.DeviceState;
import com.midavo.mobile.bams.device2.AppLogger;
import com.midavo.mobile.bams.peripherals.util.CardDataSink;
import com.midavo.mobile.bams.peripherals.util.EncryptedCardData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Encapsulate the IDTech UniMag card reader functions.
 **/
public final class UniMagCardReader implements ab, CardReaderDevice {

    private static final String TAG = "MidavoPay";

    /**
     * Static, so it is shared by all instances. b_() sets it and startCardRead() clears it before
     * calling reader.c() and reads it right after, so it is only true if b_() ran during that
     * call.
     */
    private static boolean swipeReady;
    /**
     * Static, so the configuration file is copied at most once per process unless the copy fails
     * and leaves it null.
     */
    private static String configPath = null;
    /**
     * Only a_() sets Ready and only c_() sets NotReady, apart from setState(); isConnected() and
     * isActive() both test for Ready.
     */
    DeviceState state = DeviceState.NoDeviceSelected;
    /**
     * The constructor and a_() cast this to Activity, so the sink passed in must also be an
     * Activity or a ClassCastException is thrown.
     */
    CardDataSink context;
    private x reader = null;
    /**
     * While null, decoded swipes and raw data are dropped without notice.
     */
    private CardSwipeListener listener = null;

    public UniMagCardReader(CardDataSink context) {
        this.context = context;

        // A failed copy returns null, so the next construction tries the copy again.
        if (configPath == null) {
            configPath = buildConfigPath();
        }

        // Set up card swipe event listener.
        AppLogger.debug(TAG, "AndroidIdTechDevice initializePlugin() creating uniMagReader object");
        reader = new x(this, (Activity) context);

        reader.a(configPath);
        reader.b(false);
        reader.a(false);
    }

    /**
     * Transfers the configuration file from the raw resources to
     * internal storage, where the SDK can load it, and returns the path for
     * that file.
     **/
    private static String buildConfigPath() {
        // Uses the application singleton's context rather than the sink, so the copy does not
        // depend on which Activity builds the reader.
        Context applicationContext = MidavoPay.getInstance().getApplicationContext();
        File		filesDir = null;
        String		configFilePath = null;
        InputStream configFileInput;

        try {
            byte[]            configFileBuffer;
            FileOutputStream	configFileOutput;

            // Read in configuration file from resources.
            configFileInput = applicationContext.getResources().openRawResource(R.raw.idt_unimagcfg);
            // The buffer is sized from available() and filled by a single read.
            configFileBuffer = new byte[configFileInput.available()];
            configFileInput.read(configFileBuffer);
            configFileInput.close();

            // Delete the configuration file.
            applicationContext.deleteFile("idt_unimagcfg.xml");

            // Write configuration file to internal storage.
            configFileOutput = applicationContext.openFileOutput("idt_unimagcfg.xml", Context.MODE_PRIVATE);
            configFileOutput.write(configFileBuffer);
            configFileOutput.close();

            // Find internal storage location.
            filesDir = applicationContext.getFilesDir();

            // Construct path
            configFilePath = filesDir.getParent() + File.separator + filesDir.getName() + File.separator + "idt_unimagcfg.xml";
        } catch (Exception e) {
            // On any failure only a log entry is made and null is returned, which the constructor
            // still passes to reader.a().
            AppLogger.debug(TAG, "Exception occurred during getting the config file path: " + e.getMessage());
        }

        return configFilePath;
    }

    @Override
    public final int write(byte bytes[]) {
        // Discard the write request.
        AppLogger.warn(TAG, "uniMagWrite not supported.");
        // Reports zero bytes written, so callers see the write as a no-op rather than an error.
        return 0;
    }

    @Override
    public final int writeRange(byte bytes[], int offset, int length) {
        // Unlike write(), signals failure with -1.
        return -1;
    }

    @Override
    public final void a() {
        AppLogger.debug(TAG, "Connecting to UniMag reader [onReceiveMsgToConnect]");
    }

    @Override
    public final void a(byte swipeDataFormat, byte cardData[]) {
        // Only bit 0x04 of the format byte is tested: 0x84 & 0x04 is 0x04, which takes the decode
        // path, while 0x01 & 0x04 is 0, which sends the bytes on as raw text.
        byte	 formatTypeTlv = (byte) 0x04; // Bit set when the data is from an encrypted swipe.
        EncryptedCardData  eData;

        if ((byte) (swipeDataFormat & formatTypeTlv) == formatTypeTlv) {
            // Each swipe gets its own decoder, because decode() keeps its read position in an
            // instance field.
            SwipeDecoder decoder = new SwipeDecoder(false);

            DecodedSwipe result = decoder.decode(cardData);

            // With no listener the decoded result is thrown away after decoding.
            if (null != listener) {
                // decode() returns null when any step of parsing throws, so the listener gets null
                // for a corrupt frame.
                if (result == null) {
                    AppLogger.debug(TAG, "Decoding failed on UniMag");
                    listener.onCardData(null);
                } else if (result.isValid()) {
                    AppLogger.debug(TAG, "Valid swipe on UniMag");
                    AppLogger.debug(TAG, "uniMagEncryptedData: " + result);

                    try {
                        eData = new EncryptedCardData();

                        eData.setKsn(result.ksn) ;

                        // Extract card holder name.
                        String userName = "";
                        if (result.track1Clear != null && result.track1Clear.length() > 0) {
                            // The name is the text between the first and last '^' of clear track
                            // 1; for "AB*12^SMITH/J ^99" that is "SMITH/J " and, after trimming,
                            // "SMITH/J".
                            int startDelimiter = result.track1Clear.indexOf('^');
                            int endDelimiter   = result.track1Clear.lastIndexOf('^');

                            // A single '^' gives equal indices, so the name stays empty.
                            if (startDelimiter != -1 && endDelimiter != -1 && endDelimiter > startDelimiter) {
                                userName = result.track1Clear.substring(startDelimiter + 1, endDelimiter);
                                if (userName != null && userName.length() > 0) {
                                    userName = userName.trim();
                                }
                                else {
                                    userName = "";
                                    AppLogger.debug(TAG, "Track 1 incomplete or missing");
                                }
                            }
                            else {
                                userName = "";
                                AppLogger.debug(TAG, "Track 1 incomplete or missing");
                            }
                        }
                        else {
                            userName = "";
                            AppLogger.debug(TAG, "Track 1 incomplete or missing");
                        }

                        eData.setCardholderName(userName) ;

                        // Get the encrypted Track2 card data.
                        String encryptedData;
                        // decode() always produces a string here, so when track 1 had no encrypted
                        // data the empty string leaves track 2 alone.
                        if (result.track1Encrypted != null) {
                            encryptedData = result.track1Encrypted + result.track2Encrypted ;
                        }
                        else {
                            encryptedData = result.track2Encrypted ;
                        }
                        eData.setEncryptedData(encryptedData) ;

                        String primaryAccountNumber = "";
                        if (result.track1Clear != null && result.track1Clear.length() > 0) {
                            // The PAN is the text between the first '*' and the first '^'; for
                            // "AB*12^SMITH/J ^99" that is "12".
                            int startDelimiter = result.track1Clear.indexOf('*');
                            int endDelimiter   = result.track1Clear.indexOf('^');

                            if (startDelimiter != -1 && endDelimiter != -1 && endDelimiter > startDelimiter) {
                                primaryAccountNumber = result.track1Clear.substring(startDelimiter + 1, endDelimiter);
                                if (primaryAccountNumber != null && primaryAccountNumber.length() > 0) {
                                    primaryAccountNumber = primaryAccountNumber.trim();
                                }
                                else {
                                    primaryAccountNumber = "";
                                    AppLogger.debug(TAG, "Track 1 incomplete or missing");
                                }
                            }
                            else {
                                primaryAccountNumber = "";
                                AppLogger.debug(TAG, "Track 1 incomplete or missing");
                            }
                        }
                        else {
                            primaryAccountNumber = "";
                            AppLogger.debug(TAG, "Track 1 incomplete or missing");
                        }

                        eData.setMaskedPan(primaryAccountNumber);

                        eData.setFormatId("");
                        eData.setPartialTrack("");

                        eData.setCardType("8");

                        listener.onCardData(eData);
                    } catch (Throwable t) {
                        AppLogger.debug(TAG, "Corrupt data om swipe on UniMag");
                        listener.onCardData(null);
                    }
                } else {
                    AppLogger.debug(TAG, "Invalid swipe on UniMag");
                    AppLogger.debug(TAG, "uniMagEncryptedData: " + result);
                    listener.onCardData(null);
                }
            }
        } else {
            if (null != listener) {
                // Non-encrypted data is turned into text with the platform default charset.
                listener.onRawData(new String(cardData));
            }
        }
    }

    @Override
    public final void a(int tag, String data) {
        // Failures are only logged; state and listener are not changed.
        AppLogger.debug(TAG, "UniMag reader failed. [onReceiveMsgFailureInfo index = " + tag + " message = " + data + "]");
    }

    @Override
    public final void setListener(CardSwipeListener cardSwiper) {
        this.listener = cardSwiper;
    }

    @Override
    public final void setState(DeviceState state) {
        this.state = state;
    }

    @Override
    public final boolean a(int tag) {
        // Tags 0, 1, 2 and 4 return true and every other tag returns false; for example tag 3
        // returns false.
        boolean isSet = true;
        String reportState = "UniMag reader getting permissions [getUserGrant]";
        AppLogger.debug(TAG, reportState);

        switch (tag) {
            case 0:
            case 1:
            case 2:
            case 4:
                isSet = true;
                break;

            default:
                isSet = false;
                break;
        }

        reportState = "UniMag reader getting permissions [getUserGrant] returning: " + isSet;
        AppLogger.debug(TAG, reportState);

        return isSet;
    }

    @Override
    public final void a_() {
        AppLogger.debug(TAG, "UniMag reader connected! [onReceiveMsgConnected]");
        // State becomes Ready at once, so isConnected() is true two seconds before the sink is
        // told the reader is ready.
        state = DeviceState.Ready;
        ((Activity) context).runOnUiThread(new ConnectedDelayRunnable(this));
    }

    @Override
    public final void a_(String data) {
        // After a timeout the same reader.c() call used by startCardRead() is made again, but
        // swipeReady is not cleared first.
        AppLogger.debug(TAG, "UniMag reader timeout (" + data + ") [onReceiveMsgTimeout]");

        // Start the card swipe again.
        reader.c();
    }

    @Override
    public final void connect() {
        // Call connect on plugin.
        reader.a();
    }

    @Override
    public final boolean isConnected() {
        return state == DeviceState.Ready;
    }

    @Override
    public final void b_() {
        AppLogger.debug(TAG, "UniMag reader is ready for swipe [onReceiveMsgToSwipeCard]");
        // startCardRead() reads this flag right after reader.c() returns, so setting it later does
        // not count as success.
        swipeReady = true;
    }

    /**
     * Synchronized on this instance; it does not change state itself, which stays Ready until c_()
     * runs.
     */
    @Override
    public final synchronized void disconnect() {
        AppLogger.debug(TAG, "AndroidIdTechDevice disconnect()");

        // Call disconnect on plugin.
        reader.b();

        // Destroy plugin object.
        reader.e();

        AppLogger.debug(TAG, "AndroidIdTechDevice disconnect() finished");
    }

    @Override
    public final void c_() {
        AppLogger.debug(TAG, "UniMag reader disconnected [onReceiveMsgDisconnected]");
        state = DeviceState.NotReady;
    }

    @Override
    public final boolean isActive() {
        return state == DeviceState.Ready;
    }

    @Override
    public final DeviceState getState() {
        return state;
    }

    /**
     * Does nothing.
     */
    @Override
    public final void send(String key) {
    }

    @Override
    public final boolean startCardRead() {
        AppLogger.debug(TAG, "AndroidIdTechDevice startCardRead() starting");

        // Every path below assigns success, so this starting value is never what is returned.
        boolean success = true;

        // Attempt to ready the card reader.
        swipeReady = false;
        AppLogger.debug(TAG, "UniMag readying card reader.");

        if (state == DeviceState.Ready) {
            // The result of reader.c() is only logged; success depends on swipeReady instead.
            AppLogger.debug(TAG, "startSwipeCard() result = " + reader.c());

            if (!swipeReady) {
                success = false;
                AppLogger.debug(TAG, "UniMag reader readying failed.");
            } else {
                success = true;
            }
        } else {
            // If device is not ready, fail immediately.
            success = false;
        }

        AppLogger.debug(TAG, "AndroidIdTechDevice startCardRead() success = " + success);

        return success;
    }

    @Override
    public final boolean stopCardRead() {
        AppLogger.debug(TAG, "AndroidIdTechDevice stopCard().");
        // Returns true whatever reader.d() does.
        reader.d();
        return true;
    }

    @Override
    public final void clearListener() {
        // Swipes that arrive after this are decoded but not delivered.
        this.listener = null;
    }
}
