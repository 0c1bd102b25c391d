/*
 * Holds a text answer as a String, and the value, display text and toString all return that same
 * String. setValue rejects null and casts its argument, so a value that is not a String throws
 * ClassCastException.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A text answer. */
public class StringData implements IAnswerData {
    private String s;

    public StringData() {
    }

    public StringData(String s) {
        setValue(s);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        s = (String) o;
    }

    public Object getValue() {
        return s;
    }

    public String getDisplayText() {
        return s;
    }

    public StringData clone() {
        return new StringData(s);
    }

    public String toString() {
        // Returns the raw field, so an answer that was never set gives null here.
        return s;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Read with ExtUtil's string encoding, the same encoding writeExternal uses.
        s = ExtUtil.readString(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeString(out, s);
    }
}
