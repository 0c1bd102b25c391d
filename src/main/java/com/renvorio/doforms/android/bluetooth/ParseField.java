package com.renvorio.doforms.android.bluetooth;

/**
 * One field to cut out of a Bluetooth payload: where it starts, how long it is, how to read it
 * ("true false", "hexadecimal", "text", "unsigned integer", "signed integer") and which question
 * gets the value. A key field names the device the reading came from.
 */
public class ParseField {

    /**
     * Position and size in the payload, stored as set with no check against the payload's length.
     */
    private int startAt;
    private int length;
    /**
     * One of the names in the class comment; nothing here checks it.
     */
    private String dataType;
    private boolean bluetoothKey;
    private String destinationField;

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isBluetoothKey() {
        return bluetoothKey;
    }

    public void setBluetoothKey(boolean bluetoothKey) {
        this.bluetoothKey = bluetoothKey;
    }

    public void setDestinationField(String destinationField) {
        this.destinationField = destinationField;
    }
}
