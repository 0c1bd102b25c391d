// Stand-in for the NFC sample's NdefMessageParser: decodes the text (RTD_TEXT) and URI (RTD_URI, absolute URI)
// records of a message; other records are given as their payload read as UTF-8.
package com.doforms.nfc;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.doforms.nfc.record.ParsedNdefRecord;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NdefMessageParser {

    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<ParsedNdefRecord>();
        for (NdefRecord record : message.getRecords()) {
            final String text = decode(record);
            records.add(new ParsedNdefRecord() {
                public String getText() {
                    return text;
                }
            });
        }
        return records;
    }

    private static String decode(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Status byte: bit 7 set means UTF-16, bits 0-5 give the length of the language code that follows.
            Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
            int languageLength = payload[0] & 0x3f;
            int start = Math.min(payload.length, 1 + languageLength);
            return new String(payload, start, payload.length - start, charset);
        }
        Uri uri = record.toUri();
        if (uri != null) return uri.toString();
        return new String(payload, StandardCharsets.UTF_8);
    }
}
