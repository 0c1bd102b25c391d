/*
 * Integer codes for instance node data types (DATATYPE_*) and question control types (CONTROL_*).
 * The two families overlap in value, e.g. 2 is both DATATYPE_INTEGER and CONTROL_SELECT_ONE, so a
 * code means nothing unless the field it came from is known.
 */
package org.elrovex.core.model;

/** Data type codes of instance nodes and control type codes of questions. */
public class Constants {
    public static final int DATATYPE_UNSUPPORTED = -1;
    public static final int DATATYPE_NULL = 0;
    public static final int DATATYPE_TEXT = 1;
    public static final int DATATYPE_INTEGER = 2;
    public static final int DATATYPE_DECIMAL = 3;
    public static final int DATATYPE_DATE = 4;
    public static final int DATATYPE_TIME = 5;
    public static final int DATATYPE_DATE_TIME = 6;
    public static final int DATATYPE_CHOICE = 7;
    public static final int DATATYPE_CHOICE_LIST = 8;
    public static final int DATATYPE_BOOLEAN = 9;
    public static final int DATATYPE_GEOPOINT = 10;
    public static final int DATATYPE_BARCODE = 11;
    public static final int DATATYPE_BINARY = 12;
    public static final int DATATYPE_EMAIL_REPORT = 13;
    /**
     * No data type uses 14; the codes go from 13 to 15.
     */
    public static final int DATATYPE_LABEL = 15;
    public static final int DATATYPE_SAVE_AND_SEND = 16;
    public static final int DATATYPE_PAGE_BREAK = 17;
    /**
     * FormDef.getTableRowCount compares a repeat template's dataType with this code to decide
     * whether repeat_count limits the rows.
     */
    public static final int DATATYPE_TABLE = 18;
    public static final int DATATYPE_ACTION = 19;
    public static final int DATATYPE_NFC = 20;
    public static final int DATATYPE_COUNTER = 21;
    public static final int DATATYPE_PAYMENT = 22;
    public static final int DATATYPE_SHIPPING = 23;

    /**
     * The control codes have gaps (nothing at 4 to 8 or at 11), so code ranges must not be assumed
     * contiguous.
     */
    public static final int CONTROL_UNTYPED = -1;
    public static final int CONTROL_INPUT = 1;
    public static final int CONTROL_SELECT_ONE = 2;
    public static final int CONTROL_SELECT_MULTI = 3;
    public static final int CONTROL_TRIGGER = 9;
    public static final int CONTROL_IMAGE_CHOOSE = 10;
    public static final int CONTROL_AUDIO_CAPTURE = 12;
    public static final int CONTROL_VIDEO_CAPTURE = 13;
    public static final int CONTROL_SKETCH = 14;
    public static final int CONTROL_SIGNATURE = 15;
}
