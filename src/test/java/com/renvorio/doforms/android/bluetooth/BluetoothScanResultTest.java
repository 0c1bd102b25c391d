/*
 * Checks how parse fields cut values out of an advertised Bluetooth payload, in byte mode and in
 * bit mode. fields() builds a parsing info from JSON and also writes its byte order into a static
 * on BluetoothScanResult, so every parse reads with the order of the most recent fields() call.
 * Worked payloads show start counting, byte order, sign and out-of-range handling.
 */
package com.renvorio.doforms.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parse fields of a question's parsing info cutting values out of an advertised payload. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanResultTest {
    /**
     * Builds the parsing info JSON with the given mode, byte order and field objects, and returns
     * its parse fields.
     */
    private static List<ParseField> fields(String mode, String byteOrder, String... fields) {
        ParsingInfo info = new ParsingInfo("{\"serviceIdentifier\":\"181D\",\"transmissionOrder\":\"big endian\",\"byteOrder\":\""
                + byteOrder + "\",\"parseBluetoothData\":\"" + mode + "\",\"parseFields\":[" + String.join(",", fields) + "]}");
        // Static shared state: it must be set before parsing, and each later fields() call
        // replaces it.
        BluetoothScanResult.byteOrder = info.getByteOrder();
        return info.getParseFields();
    }

    /**
     * Builds one field JSON with a start, a length in bytes or bits, and a data type.
     */
    private static String field(String startAt, int length, String type) {
        return "{\"startAt\":\"" + startAt + "\",\"length\":" + length + ",\"dataType\":\"" + type
                + "\",\"isBluetoothKey\":false,\"destinationField\":\"\"}";
    }

    @Test
    public void bytesAreCountedFromOneAndReadInTheFieldsByteOrder() {
        byte[] data = { 1, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'K', 'G' };
        List<ParseField> f = fields("bytes", "little endian", field("1", 1, "true false"), field("2", 4, "signed integer"),
                field("6", 2, "text"), field("2", 2, "hexadecimal"), field("6", 2, "unsigned integer"));
        assertEquals(true, BluetoothScanResult.parseDataInBytes(data, f.get(0)));
        // Bytes 2 to 5 are FE FF FF FF; read little endian they give 0xFFFFFFFE, which as signed
        // is -2.
        assertEquals(-2, BluetoothScanResult.parseDataInBytes(data, f.get(1)));
        assertEquals("KG", BluetoothScanResult.parseDataInBytes(data, f.get(2)));
        // Hexadecimal text keeps the bytes in payload order even with little-endian byte order: FE
        // FF gives "feff".
        assertEquals("feff", BluetoothScanResult.parseDataInBytes(data, f.get(3)));
        // Bytes 6 and 7 are 'K' (0x4B) and 'G' (0x47); little endian puts 'G' on top, giving
        // 0x474B.
        assertEquals(0x474BL, BluetoothScanResult.parseDataInBytes(data, f.get(4)));

        f = fields("bytes", "big endian", field("2", 4, "unsigned integer"));
        // The same four bytes big endian give 0xFEFFFFFF, read unsigned as 4278190079.
        assertEquals(4278190079L, BluetoothScanResult.parseDataInBytes(data, f.get(0)));
    }

    @Test
    public void oneAndTwoByteIntegersAreReadInTheFieldsByteOrderAndSign() {
        byte[] data = { (byte) 0xFE, 0x01, (byte) 0xFF };
        List<ParseField> f = fields("bytes", "big endian", field("1", 1, "signed integer"),
                field("1", 1, "unsigned integer"), field("2", 2, "unsigned integer"), field("1", 2, "signed integer"));
        assertEquals(-2, BluetoothScanResult.parseDataInBytes(data, f.get(0)));
        assertEquals(254L, BluetoothScanResult.parseDataInBytes(data, f.get(1)));
        assertEquals(0x01FFL, BluetoothScanResult.parseDataInBytes(data, f.get(2)));
        // Bytes 1 and 2 big endian are 0xFE01, which as a signed 16-bit value is -511.
        assertEquals(-511, BluetoothScanResult.parseDataInBytes(data, f.get(3)));

        f = fields("bytes", "little endian", field("2", 2, "signed integer"), field("4", 1, "unsigned integer"));
        // Bytes 2 and 3 little endian are 0xFF01, signed -255.
        assertEquals(-255, BluetoothScanResult.parseDataInBytes(data, f.get(0)));
        // A field that starts past the end of the three-byte payload gives null.
        assertNull(BluetoothScanResult.parseDataInBytes(data, f.get(1)));
    }

    @Test
    public void bitsAreCountedFromZeroFromTheTopBitOfTheFirstByte() {
        byte[] data = { (byte) 0xA0, 0x0F };
        List<ParseField> f = fields("bits", "big endian", field("0", 1, "true false"), field("1", 1, "true false"),
                field("0", 3, "unsigned integer"), field("8", 8, "hexadecimal"));
        assertEquals(true, BluetoothScanResult.parseDataInBits(data, f.get(0)));
        assertEquals(false, BluetoothScanResult.parseDataInBits(data, f.get(1)));
        // The top three bits of 0xA0 are 101, which is 5.
        assertEquals(5L, BluetoothScanResult.parseDataInBits(data, f.get(2)));
        // Bits 8 to 15 are the whole second byte 0x0F, written as "f" with no leading zero.
        assertEquals("f", BluetoothScanResult.parseDataInBits(data, f.get(3)));
    }

    @Test
    public void aTextFieldInBitsReadsEachByteTopBitFirst() {
        // "OK" starts four bits into the payload
        byte[] data = { 0x04, (byte) 0xF4, (byte) 0xB0 };
        List<ParseField> f = fields("bits", "big endian", field("4", 16, "text"));
        assertEquals("OK", BluetoothScanResult.parseDataInBits(data, f.get(0)));
    }
}
