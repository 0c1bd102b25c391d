// Stand-in for the Honeywell scanner SDK's BarcodeReadEvent: a barcode read.
package com.honeywell.aidc;

import java.nio.charset.Charset;
import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {
    private final String mData;
    private final Charset mCharset;
    private final String mCodeId;
    private final String mAimId;
    private final String mTimestamp;

    public BarcodeReadEvent(Object source, String data, Charset charset, String codeId, String aimId, String timestamp) {
        super(source);
        mData = data;
        mCharset = charset;
        mCodeId = codeId;
        mAimId = aimId;
        mTimestamp = timestamp;
    }

    public String getBarcodeData() { return mData; }
    public Charset getCharset() { return mCharset; }
    public String getCodeId() { return mCodeId; }
    public String getAimId() { return mAimId; }
    public String getTimestamp() { return mTimestamp; }
}
