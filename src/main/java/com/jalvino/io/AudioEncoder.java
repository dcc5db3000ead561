package com.jalvino.io;

import IDTech.MSR.config.DeviceSettings;
import com.dalravik.modem.autoconfig.AutoConfigResult;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio encoding class.
 *
 */
public final class AudioEncoder {

    /**
     * Two-byte marker that separates the phases in the preamble and in every symbol waveform.
     */
    static final byte[] headerBytes = {-128, -128};
    /**
     * The preamble always uses these phases as they are; only the symbol waveforms flip phase for
     * encoding mode 1.
     */
    static final byte[] positivePhase = {-1, 1};
    static final byte[] negativePhase = {1, -1};

    /**
     * @param data the data for checksum calculations
     * @return the XOR of all bytes, used for checksum verification
     */
    public static byte xorChecksum(byte[] data) {
        // Null input gives 0. Non-null input must hold at least one byte, because data[0] is read
        // without a length check.
        byte checkSum = 0;
        if (data != null) {
            checkSum = data[0];
            for (int i = 1; i < data.length; i++) {
                checkSum ^= data[i];
            }
        }
        return checkSum;
    }

    /**
     * Builds an auto configuration result from the given device settings.
     *
     * @param deviceSettings the device settings to copy from
     * @return the auto configuration object
     */
    public static AutoConfigResult buildConfigResult(String manufacturer, String model, DeviceSettings deviceSettings) {

        // Plain field-by-field copy. deviceSettings must be non-null. Two values are narrowed by
        // casts: wave direction to short and amplitude base to int.
        AutoConfigResult result = new AutoConfigResult(manufacturer, model);
        result.setOutputWaveDirection(deviceSettings.getDirectionOutputWave());
        result.setInputFrequency(deviceSettings.getInputFreq());
        result.setOutputFrequency(deviceSettings.getOutputFreq());
        result.setInputWaveDirection((short)deviceSettings.getWaveDirection());
        result.setStartLowThreshold(deviceSettings.getLow());
        result.setStartHighThreshold(deviceSettings.getHigh());
        result.setEndLowThreshold(deviceSettings.getSecondaryLow());
        result.setEndHighThreshold(deviceSettings.getSecondaryHigh());
        result.setDataHighThreshold(deviceSettings.getHighThreshold());
        result.setDataLowThreshold(deviceSettings.getLowThreshold());
        result.setAmplitudeBase((int)deviceSettings.getDeviceApmBase());
        result.setBaudRate(deviceSettings.getBaudRate());
        result.setMinSampleCount(deviceSettings.getMin());
        result.setMaxSampleCount(deviceSettings.getMax());
        result.setPreambleFactor(deviceSettings.getPreAmbleFactor());
        result.setReadBufferSize(deviceSettings.getRecBuffSize());
        result.setAudioRecordBufferSize(deviceSettings.getReadRecBuffSize());

        return result;
    }

    /**
     * @param mode unused
     * @param command the hex command
     * @param encodingMode unused
     * @return built packet, or null if the command is null
     */
    public static String buildCommand(int mode, String command, int encodingMode) {

        // Returns null before any work. An empty command still reaches hexChecksum, which throws
        // IllegalArgumentException.
        if (command == null) {
            return null;
        }

        String prefix = "";
        String postfix = "";

        // Fill preamble with 37 "KK"
        for (int i = 0; i < 37; i++) {
            prefix += "KK";
        }

        // End with 75 "KK"
        for (int i = 0; i < 75; i++) {
            postfix += "KK";
        }

        // Hex-checksum
        String checkSum = hexChecksum(command);

        // Layout: 74 chars of "K", the fixed sync marker, the command, its checksum, then 150
        // chars of "K". Each "K" later encodes as symbol 15.
        return prefix + "FF00FF00FF00FF" + command + checkSum + postfix;
    }

    /**
     * @param mode unused
     * @param command the hex command
     * @param baudRate baud rate as a decimal string such as "38400"; unknown values use the 9600 code
     * @param encodingMode unused
     * @return built packet
     */
    public static String buildSerialFrame(int mode, String command, String baudRate, int encodingMode) {
        String prefix = "";
        String postfix = "";

        // Fill preamble with 37 "KK"
        for (int i = 0; i < 37; i++) {
            prefix += "KK";
        }

        // End with 250 "KK"
        for (int i = 0; i < 250; i++) {
            postfix += "KK";
        }

        // Appends a one-byte rate code and then "03" before the checksum, so both bytes are part
        // of the checksum. Any unlisted rate gets the 9600 code "35". baudRate must be non-null.
        if (baudRate.compareTo("38400") == 0) {
            command += "37";
        } else if (baudRate.compareTo("19200") == 0) {
            command += "36";
        } else if (baudRate.compareTo("9600") == 0) {
            command += "35";
        } else if (baudRate.compareTo("4800") == 0) {
            command += "34";
        } else if (baudRate.compareTo("2400") == 0) {
            command += "33";
        } else {
            command += "35";
        }
        command += "03";

        // Hex-checksum
        String checkSum = hexChecksum(command);
        // Same frame as buildCommand, but with a 500-char "K" tail instead of 150.
        return prefix + "FF00FF00FF00FF" + command + checkSum + postfix;
    }

    /**
     * XOR checksum of the bytes encoded in a hex string.
     *
     * @param input the hex string
     * @return calculated checksum as a hex string
     */
    private static String hexChecksum(String input) {
        // Only the first length/2 slots of buffer are filled; the rest stay 0 and do not change
        // the XOR. An odd final character is ignored, and non-hex characters count as nibble 0xf.
        if(input == null || input.length() <= 0){
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        input = input.toLowerCase();

        byte buffer[] = new byte[input.length()];

        for(int i = 0;i < buffer.length / 2;i++){
            buffer[i] = (byte) ((Character.digit(input.charAt(i * 2), 16) & 0xf) << 4 | (Character.digit(input.charAt(i * 2 + 1), 16) & 0xf));
        }

        byte checkSum = buffer[0];
        for (int i = 1; i < buffer.length; i++) {
            checkSum ^= buffer[i];
        }

        // Always two characters: for "0102" the XOR is 0x03, which is returned as "03".
        return String.format("%02x", checkSum & 0xff);
    }

    /**
     * @param input byte value to input
     * @param encodingMode If set to 1 will use waveform A; If set to 2 will use waveform B
     * @return built waveform
     */
    private static byte[] bitWaveform(byte input, int encodingMode) {
        // Local copies, because mode 1 flips the phases in place; the static arrays must stay
        // unchanged.
        byte[] headerBytes = { -128, -128 };
        byte[] upWave = { -1, 1 };
        byte[] downWave = { 1, -1 };
        byte[] resultArray;

        if(encodingMode == EncodingModes.encodingA) {
            upWave[0] = 1;
            upWave[1] = -1;
            downWave[0] = -1;
            downWave[1] = 1;
        }

        int upWaveCount = 0;
        int downWaveCount = 0;

        // Symbols 0-3 are the 2-bit data values, 7 comes from 'p', and 15 comes from any other
        // non-hex character. Any other value returns null, which encodeHexToAudio never produces.
        switch (input) {
            case 0:
                upWaveCount = 9;
                downWaveCount = 9;
                break;
            case 1:
                upWaveCount = 7;
                downWaveCount = 7;
                break;
            case 2:
                upWaveCount = 6;
                downWaveCount = 6;
                break;
            case 3:
                upWaveCount = 5;
                downWaveCount = 5;
                break;
            case 7:
                upWaveCount = 7;
                downWaveCount = 7;
                // Symbol 7 has only one header, placed between the phases
                resultArray = new byte[headerBytes.length + (upWaveCount * upWave.length) + (downWaveCount * downWave.length)];
                // Copy upWave bytes to resultArray, upWaveCount times
                int resultIndex = 0;
                for (int i = 0; i < upWaveCount; i++) {
                    System.arraycopy(upWave, 0, resultArray, resultIndex, upWave.length);
                    resultIndex += upWave.length;
                }
                // Copy headerBytes bytes to resultArray
                System.arraycopy(headerBytes, 0, resultArray, resultIndex, headerBytes.length);
                resultIndex += headerBytes.length;
                // Copy downWave bytes to resultArray, downWaveCount times
                for (int i = 0; i < downWaveCount; i++) {
                    System.arraycopy(downWave, 0, resultArray, resultIndex, downWave.length);
                    resultIndex += downWave.length;
                }
                // Every symbol is emitted as ten back-to-back copies of its single cycle.
                byte[] tempArray = new byte[resultArray.length * 10];
                int num = 0;
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(resultArray, 0, tempArray, num, resultArray.length);
                    num += resultArray.length;
                }
                return tempArray;
            case 15:
                upWaveCount = 11;
                downWaveCount = 11;
                break;
            default:
                return null;
        }

        // Shared layout: header, up phases, header, down phases.
        resultArray = new byte[(2 * headerBytes.length) + (upWaveCount * upWave.length) + (downWaveCount * downWave.length)];

        // Copy headerBytes bytes to resultArray
        System.arraycopy(headerBytes, 0, resultArray, 0, headerBytes.length);
        int resultIndex = headerBytes.length;
        // Copy upWave bytes to resultArray, upWaveCount times
        for (int i = 0; i < upWaveCount; i++) {
            System.arraycopy(upWave, 0, resultArray, resultIndex, upWave.length);
            resultIndex += upWave.length;
        }

        // Copy headerBytes bytes to resultArray
        System.arraycopy(headerBytes, 0, resultArray, resultIndex, headerBytes.length);
        resultIndex += headerBytes.length;

        // Copy downWave bytes to resultArray, downWaveCount times
        for (int i = 0; i < downWaveCount; i++) {
            System.arraycopy(downWave, 0, resultArray, resultIndex, downWave.length);
            resultIndex += downWave.length;
        }
        byte[] tempArray = new byte[resultArray.length * 10];
        int num = 0;
        for (int i = 0; i < 10; i++) {
            System.arraycopy(resultArray, 0, tempArray, num, resultArray.length);
            num += resultArray.length;
        }

        return tempArray;
    }

    /**
     * @param input byte value to input
     * @param sampleRate Sample rate of resulting wave
     * @param encodingMode If set to 1 will use waveform A; If set to 2 will use waveform B
     * @return built waveform
     */
    private static byte[] bitWaveformAtRate(byte input, int sampleRate, int encodingMode) {
        byte[] headerBytes = { -128, -128 };
        byte[] upWave = { -1, 1 };
        byte[] downWave = { 1, -1 };
        byte[] resultArray;

        if(encodingMode == EncodingModes.encodingA) {
            upWave[0] = 1;
            upWave[1] = -1;
            downWave[0] = -1;
            downWave[1] = 1;
        }

        int upWaveCount = 0;
        int downWaveCount = 0;

        // Only 24000 Hz has its own cycle counts; every other rate falls back to bitWaveform's
        // counts.
        switch (sampleRate) {
            case 24000:
                switch (input) {
                    case 0:
                        upWaveCount = 4;
                        downWaveCount = 4;
                        break;
                    case 1:
                        upWaveCount = 3;
                        downWaveCount = 3;
                        break;
                    case 2:
                        upWaveCount = 3;
                        downWaveCount = 3;

                        // At 24000 Hz, symbol 2 takes the single-header layout that symbol 7 uses
                        // at other rates: 2 + 6 + 6 = 14 bytes, or 140 bytes after ×10.
                        resultArray = new byte[headerBytes.length + (upWaveCount * upWave.length) + (downWaveCount * downWave.length)];
                        // Copy upWave bytes to resultArray, upWaveCount times
                        int resultIndex = 0;
                        for (int i = 0; i < upWaveCount; i++) {
                            System.arraycopy(upWave, 0, resultArray, resultIndex, upWave.length);
                            resultIndex += upWave.length;
                        }
                        // Copy headerBytes bytes to resultArray
                        System.arraycopy(headerBytes, 0, resultArray, resultIndex, headerBytes.length);
                        resultIndex += headerBytes.length;
                        // Copy downWave bytes to resultArray, downWaveCount times
                        for (int i = 0; i < downWaveCount; i++) {
                            System.arraycopy(downWave, 0, resultArray, resultIndex, downWave.length);
                            resultIndex += downWave.length;
                        }
                        byte[] tempArray = new byte[resultArray.length * 10];
                        int num = 0;
                        for (int i = 0; i < 10; i++) {
                            System.arraycopy(resultArray, 0, tempArray, num, resultArray.length);
                            num += resultArray.length;
                        }
                        return tempArray;
                    case 3:
                        upWaveCount = 2;
                        downWaveCount = 2;
                        break;
                    case 7:
                        upWaveCount = 6;
                        downWaveCount = 6;
                        break;
                    case 15:
                        upWaveCount = 5;
                        downWaveCount = 5;
                        break;
                    default:
                        return null;
                }

                // Symbol 0 at 24000 Hz gives 4 + 8 + 8 = 20 bytes, or 200 bytes after ×10.
                resultArray = new byte[(2 * headerBytes.length) + (upWaveCount * upWave.length) + (downWaveCount * downWave.length)];

                // Copy headerBytes bytes to resultArray
                System.arraycopy(headerBytes, 0, resultArray, 0, headerBytes.length);
                int resultIndex = headerBytes.length;
                // Copy upWave bytes to resultArray, upWaveCount times
                for (int i = 0; i < upWaveCount; i++) {
                    System.arraycopy(upWave, 0, resultArray, resultIndex, upWave.length);
                    resultIndex += upWave.length;
                }

                // Copy headerBytes bytes to resultArray
                System.arraycopy(headerBytes, 0, resultArray, resultIndex, headerBytes.length);
                resultIndex += headerBytes.length;

                // Copy downWave bytes to resultArray, downWaveCount times
                for (int i = 0; i < downWaveCount; i++) {
                    System.arraycopy(downWave, 0, resultArray, resultIndex, downWave.length);
                    resultIndex += downWave.length;
                }
                byte[] tempArray = new byte[resultArray.length * 10];
                int num = 0;
                for (int i = 0; i < 10; i++) {
                    System.arraycopy(resultArray, 0, tempArray, num, resultArray.length);
                    num += resultArray.length;
                }

                return tempArray;
            default:
                return bitWaveform(input, encodingMode);
        }
    }

    /**
     * @param sampleRate Sample rate of resulting preamble
     * @param encodingMode If set to 2 will use waveform B; If set to 1 will use waveform A
     * @return built preamble
     */
    public static byte[] buildPreamble(int sampleRate, int encodingMode) {
        int preambleCount;

        // The cycle count depends on the sample rate and the mode. Unknown rates and unknown modes
        // both use 9. The 41000 entry is matched only by that exact value.
        if (encodingMode == EncodingModes.encodingA) {
            switch (sampleRate) {
                case 11025:
                    preambleCount = 2;
                    break;
                case 22050:
                    preambleCount = 4;
                    break;
                case 44100:
                    preambleCount = 8;
                    break;
                case 48000:
                    preambleCount = 9;
                    break;
                case 32000:
                    preambleCount = 7;
                    break;
                case 8000:
                    preambleCount = 1;
                    break;
                case 12000:
                    preambleCount = 3;
                    break;
                case 16000:
                    preambleCount = 3;
                    break;
                case 24000:
                    preambleCount = 4;
                    break;
                case 41000:
                    preambleCount = 8;
                    break;
                default:
                    preambleCount = 9;
                    break;
            }
        } else if (encodingMode == EncodingModes.encodingB) {
            switch (sampleRate) {
                case 11025:
                    preambleCount = 2;
                    break;
                case 22050:
                    preambleCount = 4;
                    break;
                case 44100:
                    preambleCount = 10;
                    break;
                case 48000:
                    preambleCount = 11;
                    break;
                case 32000:
                    preambleCount = 7;
                    break;
                case 8000:
                    preambleCount = 1;
                    break;
                case 12000:
                    preambleCount = 3;
                    break;
                case 16000:
                    preambleCount = 3;
                    break;
                case 24000:
                    preambleCount = 5;
                    break;
                case 41000:
                    preambleCount = 9;
                    break;
                default:
                    preambleCount = 9;
            }
        } else {
            preambleCount = 9;
        }

        // Example: mode A at 44100 Hz gives a count of 8, so the length is 4 + 16 + 16 = 36 bytes.
        // This sequence is not repeated ×10 like the symbols are.
        byte preamble[] = new byte[(2 * headerBytes.length) + (preambleCount * positivePhase.length) + (preambleCount * negativePhase.length)];

        // Copy headerBytes bytes to preamble
        System.arraycopy(headerBytes, 0, preamble, 0, headerBytes.length);
        int preambleIndex = headerBytes.length;

        //Copy positivePhase bytes to preamble
        for (int i = 0; i < preambleCount; i++) {
            System.arraycopy(positivePhase, 0, preamble, preambleIndex, positivePhase.length);
            preambleIndex += positivePhase.length;
        }

        // Copy headerBytes bytes to preamble
        System.arraycopy(headerBytes, 0, preamble, preambleIndex, headerBytes.length);
        preambleIndex += headerBytes.length;

        // Copy NegativePhase bytes to preamble
        for (int i = 0; i < preambleCount; i++) {
            System.arraycopy(negativePhase, 0, preamble, preambleIndex, negativePhase.length);
            preambleIndex += negativePhase.length;
        }

        return preamble;
    }

    /**
     * Null or empty input returns null. An odd trailing character is dropped, because characters
     * are consumed in pairs.
     */
    public static byte[] encodeHexToAudio(String hexString, int sampleRate, int encodingMode) {
        byte byteBuffer[];

        if(hexString != null && hexString.length() > 0){
            if (hexString == null) {
                throw new IllegalArgumentException("this hexString must not be empty");
            }
            String lowerHex = hexString.toLowerCase();
            byteBuffer = new byte[(lowerHex.length())];

            // One element per character; non-hex characters set the high nibble
            for (int i = 0; i < byteBuffer.length; i++) {
                char ch = lowerHex.charAt(i);
                // Hex digits keep their value 0-15. For a non-hex character, digit is -1, which
                // masks to 0x0f. 'p' then becomes 0x7f and is read as symbol 7; anything else
                // becomes 0xff and is read as symbol 15.
                byteBuffer[i] = (byte) (Character.digit(ch, 16) & 0x0f);
                if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                    if (ch == 'p') {
                        byteBuffer[i] |= 0x70;
                    } else {
                        byteBuffer[i] |= 0xf0;
                    }
                }
            }

            List<byte[]> waveformArrayList = new ArrayList();

            if(byteBuffer == null) return null;

            for(int i=0; i < byteBuffer.length/2; i++) {
                byte inputElement1 = byteBuffer[i*2];
                byte inputElement2 = byteBuffer[i*2+1];

                byte[] bitWaveform0 = null;
                byte[] bitWaveform1 = null;
                byte[] bitWaveform2 = null;
                byte[] bitWaveform3 = null;

                byte e1b1;
                byte e1b2;
                byte e1b3;
                byte e2b1;
                byte e2b2;
                byte e2b3;

                e1b1 = (byte)(inputElement1 & 0x03);                        // Bits 0-1 of first element
                e1b2 = (byte)((inputElement1>>2) & 0x03);		// Bits 2-3 of first element
                e2b1 = (byte)(inputElement2 & 0x03);                      // Bits 0-1 of second element
                e2b2 = (byte)((inputElement2>>2) & 0x03);	   	// Bits 2-3 of second element
                // The high nibble is zero only for hex digits. For 0xff, the sign-extending shift
                // still masks down to 15.
                e1b3 = (byte)((inputElement1>>4) & 0x0f);				// High nibble of first element
                e2b3 = (byte)((inputElement2>>4) & 0x0f);				// High nibble of second element

                // Two hex digits give four 2-bit symbols. The second character's bits come first,
                // then the first's. For "1f", the symbols are 3, 3, 1, 0.
                if (e2b3 == 0 && e1b3 == 0) {
                    bitWaveform0 = bitWaveformAtRate(e1b1, sampleRate, encodingMode);
                    bitWaveform1 = bitWaveformAtRate(e1b2, sampleRate, encodingMode);
                    bitWaveform2 = bitWaveformAtRate(e2b1, sampleRate, encodingMode);
                    bitWaveform3 = bitWaveformAtRate(e2b2, sampleRate, encodingMode);

                    waveformArrayList.add(bitWaveform2);
                    waveformArrayList.add(bitWaveform3);
                    waveformArrayList.add(bitWaveform0);
                    waveformArrayList.add(bitWaveform1);
                } else {
                    // If either character is non-hex, the high nibbles are ORed: 7 | 15 = 15, and
                    // 0 | 7 = 7. The result is emitted four times, so each pair always yields four
                    // waveforms.
                    byte waveform = (byte)(e1b3|e2b3);
                    byte[] bitWaveform = bitWaveformAtRate(waveform, sampleRate, encodingMode);

                    waveformArrayList.add(bitWaveform);
                    waveformArrayList.add(bitWaveform);
                    waveformArrayList.add(bitWaveform);
                    waveformArrayList.add(bitWaveform);
                }
            }

            if(waveformArrayList != null && waveformArrayList.size() > 0) {
                // Concatenate all waveforms into a single array
                int totalLength = 0;
                for(int j=0; j < waveformArrayList.size(); j++) {
                    totalLength += waveformArrayList.get(j).length;
                }
                // The output is the concatenation of every waveform in pair order.
                byte allWaveform[] = new byte[totalLength];

                int offset = 0;
                for (int i=0; i < waveformArrayList.size(); i++) {
                    System.arraycopy(waveformArrayList.get(i), 0, allWaveform, offset, waveformArrayList.get(i).length);
                    offset += waveformArrayList.get(i).length;
                }
                waveformArrayList.clear();

                return allWaveform;
            }
        }
        return null;
    }
}
