/*
 * Decodes fields from a Bluetooth LE service data payload, addressed either by byte offsets or by
 * bit offsets, into Boolean, hex string, text, Long or Integer values. The two parse methods
 * choose a decoder from each ParseField's data type string and return null for an unknown type or
 * for any exception, which they print. The static byteOrder is shared by every caller and must be
 * set before parsing, as the scanner does for each result; it changes how the integer decoders
 * read a field.
 */
package com.renvorio.doforms.android.bluetooth;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;

import org.apache.commons.codec.binary.Hex;

public class BluetoothScanResult {
    public static String byteOrder = ParsingInfo.BYTE_ORDER_LITTLE_ENDIAN;
    // -- Static Parsing Methods ----------------------------------------------------------------------------------------------------------------------------

    public static BitSet bytesToBitSet(byte[] bytes) {
        // Bits are numbered most significant first: the top bit of byte i becomes bit 8*i and its
        // lowest bit becomes 8*i+7, so {0x80, 0x01} sets bits 0 and 15.
        BitSet bits = new BitSet(bytes.length * Byte.SIZE);
        for (int i = bytes.length - 1; i >= 0; i--) {
            int bitCount = 0;
            int tmpByte = bytes[i] & 255;

            while (bitCount < 8) {
                if ((tmpByte & (1 << bitCount)) != 0)
                    bits.set(7 - bitCount + (8 * i));
                bitCount++;
            }
        }
        Log.d("BluetoothScanResult", "bytesToBitSet: " + bitSetToString(bits));
        return bits;
    }

    public static int bitSetToInt(BitSet bitSet, int length) {
        Log.d("BluetoothScanResult", "bitSetToInt: BitSet: " + bitSetToString(bitSet));
        int value = 0;
        int bitValue = 0;
        // Bit 0 of the set is the most significant of the length bits: with length 4 and bits 0
        // and 3 set, the value is binary 1001, that is 9.
        for (int i = 0; i < length; i++) {
            bitValue = bitSet.get(length - 1 - i) ? 1 : 0;
            value |= bitValue << i;
        }
        Log.d("BluetoothScanResult", "bitSetToInt: Result: " + String.valueOf(value));
        return value;
    }

    public static long bitSetToUnsignedInt(BitSet bitSet, int length) {
        long value = bitSetToInt(bitSet, length);
        // The mask keeps a 32-bit field whose top bit is set positive rather than negative.
        long valueInLong = value & 0xFFFFFFFFL;
        Log.d("BluetoothScanResult", "bitSetToUnsignedInt: Result: " + String.valueOf(valueInLong));
        return valueInLong;
    }

    public static String bitSetToHexadecimal(BitSet bitSet, int length) {
        Log.d("BluetoothScanResult", "bitSetToHexadecimal: BitSet: " + bitSetToString(bitSet));
        // Long.toHexString drops leading zeros and uses lower case, so a four-bit field 1010 gives
        // "a".
        return Long.toHexString(bitSetToUnsignedInt(bitSet, length));
    }

    public static String bitSetToString(BitSet bitSet, int length) {
        // Packs the bits most significant first into ceil(length / 8) bytes, so a 12-bit field
        // fills only the top four bits of the second byte; the bytes are then decoded with the
        // platform default charset.
        byte[] bytes = new byte[(length + 7) / 8];
        for (int i = 0; i < length; i++)
            if (bitSet.get(i))
                bytes[i / 8] |= 1 << (7 - i % 8);
        return new String(bytes);
    }

    /**
     * Reads a field of one to four bytes; a shorter field is extended by its top bit, so 0xFE
     * gives -2. Extra bytes are ignored, and an empty field throws.
     */
    public static int bytesToInt(byte[] bytes) {
        int shift = 32 - 8 * Math.min(bytes.length, 4);
        // For a two-byte big-endian field 0xFF 0x80 the unsigned read gives 65408, and shifting
        // left then arithmetically right by 16 gives -128.
        return (int) bytesToUnsignedInt(bytes) << shift >> shift;
    }

    public static long bytesToUnsignedInt(byte[] bytes) {
        int length = Math.min(bytes.length, 4);
        // a field shorter than four bytes fills the low end of the int in byteOrder
        ByteBuffer byteBuffer = ByteBuffer.allocate(length == 0 ? 0 : 4);
        // byteOrder is compared ignoring case, and any other text reads big-endian: {0x01, 0x02}
        // gives 513 little-endian, where the first byte is least significant, but 258 big-endian,
        // where position places the bytes at the end of the buffer.
        if (byteOrder.equalsIgnoreCase(ParsingInfo.BYTE_ORDER_LITTLE_ENDIAN))
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            byteBuffer.position(4 - length);
        byteBuffer.put(bytes, 0, length).rewind();
        // An empty field leaves a zero-capacity buffer, so getInt throws BufferUnderflowException;
        // only the first four bytes of a longer field are read.
        return byteBuffer.getInt() & 0xFFFFFFFFL;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Two lower-case hex digits per byte, so {0x0A, 0xFF} gives "0aff".
        char[] hexChars = Hex.encodeHex(bytes);
        if (hexChars != null) {
            for (char c : hexChars) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    private static String bitSetToString(BitSet bitSet) {
        StringBuilder bitSetString = new StringBuilder();

        // Debug form listing bit 0 first and stopping at the highest set bit, since BitSet.length
        // ignores trailing clear bits.
        for (int i = 0; i < bitSet.length(); i++) {
            bitSetString.append(bitSet.get(i) ? "1" : "0");
        }
        return bitSetString.toString();
    }

    public static Object parseDataInBytes(byte[] data, ParseField parseField) {
        Object returnedValue = null;
        if (data != null) {
            try {

                // startAt counts bytes from 1 here but bits from 0 in parseDataInBits; with
                // startAt 3 and length 2 the copy is data[2] and data[3], and a field running past
                // the end is cut short.
                int startAt = parseField.getStartAt() - 1;
                int lastPos = parseField.getLength() + startAt;
                // the end index of copyOfRange is exclusive, so it may reach data.length
                lastPos = lastPos > data.length ? data.length : lastPos;
                byte[] receivedData = Arrays.copyOfRange(data, startAt, lastPos);

                if (parseField.getDataType().equals("true false")) {
                    // Only the first byte is tested; an empty field throws here and the result
                    // stays null.
                    returnedValue = byteToBoolean(receivedData[0]);
                } else if (parseField.getDataType().equals("hexadecimal")) {
                    returnedValue = bytesToHexString(receivedData);
                } else if (parseField.getDataType().equals("text")) {
                    returnedValue = bytesToString(receivedData);
                } else if (parseField.getDataType().equals("unsigned integer")) {
                    returnedValue = bytesToUnsignedInt(receivedData);
                } else if (parseField.getDataType().equals("signed integer")) {
                    returnedValue = bytesToInt(receivedData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnedValue;
    }

    public static Object parseDataInBits(byte[] data, ParseField parseField) {
        Object returnedValue = null;
        if (data != null) {
            try {
                // get(startAt, lastPos) returns a sub-BitSet renumbered from 0, and bits beyond
                // the payload read as clear.
                int startAt = parseField.getStartAt();
                int lastPos = parseField.getLength() + startAt;
                BitSet bitSet = bytesToBitSet(data);
                // A true-false field reads the single bit at startAt and ignores length;
                // hexadecimal and text fields do not depend on byteOrder.
                if (parseField.getDataType().equals("true false"))
                    returnedValue = bitSet.get(startAt);
                else if (parseField.getDataType().equals("hexadecimal"))
                    returnedValue = bitSetToHexadecimal(bitSet.get(startAt, lastPos), parseField.getLength());
                else if (parseField.getDataType().equals("text"))
                    returnedValue = bitSetToString(bitSet.get(startAt, lastPos), parseField.getLength());
                else if (parseField.getDataType().equals("unsigned integer")) {
                    // Long.reverse flips all 64 bits, so the result is shifted down to reorder a
                    // length-n field within its n bits.
                    if (byteOrder.equalsIgnoreCase(ParsingInfo.BYTE_ORDER_LITTLE_ENDIAN))
                        returnedValue = Long.reverse(bitSetToUnsignedInt(bitSet.get(startAt, lastPos), parseField.getLength())) >>> (64 - parseField.getLength());
                    else
                        returnedValue = bitSetToUnsignedInt(bitSet.get(startAt, lastPos), parseField.getLength());
                } else if (parseField.getDataType().equals("signed integer")) {
                    // As in the unsigned case, little-endian makes the field's first bit the least
                    // significant, so a four-bit field 1000 reads 8 big-endian but 1
                    // little-endian.
                    if (byteOrder.equalsIgnoreCase(ParsingInfo.BYTE_ORDER_LITTLE_ENDIAN))
                        returnedValue = Integer.reverse(bitSetToInt(bitSet.get(startAt, lastPos), parseField.getLength())) >>> (32 - parseField.getLength());
                    else
                        returnedValue = bitSetToInt(bitSet.get(startAt, lastPos), parseField.getLength());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnedValue;
    }

    public static void reverse(byte[] a) {
        // Reverses in place, so the caller's array changes; a null array is ignored.
        if (a == null) return;
        int i = 0;
        int j = a.length - 1;
        byte tmp;
        while (j > i) {
            tmp = a[j];
            a[j] = a[i];
            a[i++] = tmp;
            j--;
        }
    }

    // -- Byte Methods --------------------------------------------------------------------------------------------------------------------------------------

    public static boolean byteToBoolean(byte b) {
        return (b != 0x00);
    }

}
