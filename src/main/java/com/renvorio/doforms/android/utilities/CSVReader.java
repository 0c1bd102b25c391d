package com.renvorio.doforms.android.utilities;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma separated rows. A field in double quotes may hold commas, line breaks and doubled
 * quotes ("" for one quote); a quote inside an unquoted field is kept as it is.
 */
public class CSVReader {

    private final Reader mReader;
    /**
     * -2 means nothing is pushed back; -1 (end of input) is a valid pushed value and must stay
     * distinct.
     */
    private int mPushBack = -2;

    public CSVReader(Reader reader) {
        mReader = reader;
    }

    private int read() throws IOException {
        if (mPushBack != -2) {
            int c = mPushBack;
            mPushBack = -2;
            return c;
        }
        return mReader.read();
    }

    /** The next row's fields, or null at the end of the input. */
    public String[] readNext() throws IOException {
        // Null only when the input ends before a row starts; an empty line gives {""}.
        int c = read();
        if (c == -1) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean atFieldStart = true;
        while (true) {
            if (quoted) {
                // The input ending inside quotes ends the row, and the open field keeps what it
                // read.
                if (c == -1) {
                    break;
                }
                if (c == '"') {
                    int n = read();
                    // Inside quotes, "" gives one quote. Any other quote closes the field, and the
                    // next character is handled again as unquoted, e.g. "a""b",c gives {a"b, c}.
                    if (n == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        c = n;
                        continue;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == -1 || c == '\n' || c == '\r') {
                // \r\n counts as one line break. A lone \r also ends the row, and the character
                // after it is pushed back for the next row.
                if (c == '\r') {
                    int n = read();
                    if (n != '\n') {
                        mPushBack = n;
                    }
                }
                break;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
                atFieldStart = true;
                c = read();
                continue;
            } else if (c == '"' && atFieldStart) {
                quoted = true;
            } else {
                field.append((char) c);
            }
            atFieldStart = false;
            c = read();
        }
        // The last field is always added, so "a," gives {"a", ""}.
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }
}
