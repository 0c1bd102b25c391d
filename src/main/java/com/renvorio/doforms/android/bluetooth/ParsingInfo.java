/*
 * Holds the decoding settings for one Bluetooth service: the service identifier to match, the
 * transmission and byte orders, whether fields are addressed in bytes or bits, and the list of
 * ParseField entries. The String constructor fills it from JSON text in the format described
 * below. The scanner builds one for each scan result and reads it through the getters.
 */
package com.renvorio.doforms.android.bluetooth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Format:
{"serviceIdentifier":"...",
"transmissionOrder":"...",
"byteOrder":"...",
"parseBluetoothData":"...",
"parseFields":[{"startAt":"","length":"","dataType":"","isBluetoothKey":false,"destinationField":""}]}
"startAt":"" - in bytes or starting bit depending on parseBluetoothData
"length":"" - in bytes length or bits length depending on parseBluetoothData
 */
public class ParsingInfo {
    public static final String PARSE_BLUETOOTH_DATA_IN_BYTES = "bytes";
    public static final String PARSE_BLUETOOTH_DATA_IN_BITS = "bits";
    /**
     * The byte-order and transmission-order little-endian values are the same text; byteOrder is
     * matched ignoring case and transmissionOrder exactly, and any other text acts as big endian.
     */
    public static final String BYTE_ORDER_LITTLE_ENDIAN = "little endian";
    public static final String BYTE_ORDER_BIG_ENDIAN = "big endian";
    public static final String TRANSMISSION_ORDER_LITTLE_ENDIAN = "little endian";
    public static final String TRANSMISSION_ORDER_BIG_ENDIAN = "big endian";
    private String serviceIdentifier;
    private String transmissionOrder;
    private String byteOrder;
    private String parseBluetoothData;
    private List<ParseField> parseFields;
    /**
     * Prefix for the per-field row keys, followed by the field's 0-based position in parseFields.
     */
    public static final String BLUETOOTH_PARSE_FIELD_PREFIX = "__bluetooth_field_";

    public ParsingInfo() {
    }

    /**
     * @param parsingInfo - JSON object in the format described above
     */
    public ParsingInfo(String parsingInfo) {
        try {
            // The text is placed as the value of a data key and read back with getJSONObject, so
            // it must be a JSON object.
            String jsonFormat = "{\"data\":" + parsingInfo + "}";
            JSONObject parsingInfoObj = new JSONObject(jsonFormat).getJSONObject("data");
            // getString throws for a missing key, and the catch below swallows the exception,
            // leaving this field and every later one null.
            this.serviceIdentifier = parsingInfoObj.getString("serviceIdentifier");
            this.transmissionOrder = parsingInfoObj.getString("transmissionOrder");
            this.byteOrder = parsingInfoObj.getString("byteOrder");
            this.parseBluetoothData = parsingInfoObj.getString("parseBluetoothData");

            // The list is created before the array is read, so a bad field entry leaves a partial
            // list of the entries before it rather than null.
            this.parseFields = new ArrayList<>();
            JSONArray parseFields = parsingInfoObj.getJSONArray("parseFields");
            for (int i = 0; i < parseFields.length(); i++) {
                JSONObject parseField = (JSONObject) parseFields.get(i);
                ParseField field = new ParseField();
                // startAt and length must be numbers or numeric strings; anything else throws and
                // ends the parse.
                field.setStartAt(parseField.getInt("startAt"));
                field.setLength(parseField.getInt("length"));
                field.setDataType(parseField.getString("dataType"));
                field.setBluetoothKey(parseField.getBoolean("isBluetoothKey"));
                field.setDestinationField(parseField.getString("destinationField"));
                this.parseFields.add(field);
            }

        } catch (Exception e) {
        }
    }

    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    public void setServiceIdentifier(String serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public String getTransmissionOrder() {
        return transmissionOrder;
    }

    public void setTransmissionOrder(String transmissionOrder) {
        this.transmissionOrder = transmissionOrder;
    }

    public String getByteOrder() {
        return byteOrder;
    }

    public void setByteOrder(String byteOrder) {
        this.byteOrder = byteOrder;
    }

    public String getParseBluetoothData() {
        return parseBluetoothData;
    }

    public void setParseBluetoothData(String parseBluetoothData) {
        this.parseBluetoothData = parseBluetoothData;
    }

    public List<ParseField> getParseFields() {
        return parseFields;
    }

    public void setParseFields(List<ParseField> parseFields) {
        this.parseFields = parseFields;
    }

}
