// Stand-in for the Honeywell scanner SDK's BarcodeReader: keeps its listeners, properties and claim state.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> mBarcodeListeners = new ArrayList<BarcodeListener>();
    private final List<TriggerListener> mTriggerListeners = new ArrayList<TriggerListener>();
    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private boolean mClaimed;
    private boolean mClosed;

    BarcodeReader() {}

    public void addBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        mBarcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        mTriggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        mTriggerListeners.remove(listener);
    }

    /**
     * Any name and value are stored here, while the scanner SDK throws
     * UnsupportedPropertyException for a property it does not support.
     */
    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        mProperties.put(name, value);
    }

    public void setProperties(Map<String, Object> properties) {
        mProperties.putAll(properties);
    }

    public void claim() throws ScannerUnavailableException {
        if (mClosed) throw new ScannerUnavailableException("The reader is closed");
        mClaimed = true;
    }

    public void release() {
        mClaimed = false;
    }

    /**
     * Past the two checks nothing happens here, where the scanner SDK would start or stop a scan.
     */
    public void softwareTrigger(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        if (mClosed) throw new ScannerUnavailableException("The reader is closed");
        if (!mClaimed) throw new ScannerNotClaimedException("The reader is not claimed");
    }

    public void close() {
        mClosed = true;
        mClaimed = false;
    }
}
