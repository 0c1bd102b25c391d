// Stand-in for the NFC sample's ParsedNdefRecord: a decoded NDEF record as text.
package com.doforms.nfc.record;

public interface ParsedNdefRecord {
    String getText();
}
