/*
 * Represents one chosen item by its stored value, plus an optional position among the choices.
 * Equality and hash code depend only on the value, so two selections of the same item are equal
 * even when only one of them has its index. Serialization writes the value first, then the index.
 */
package org.elrovex.core.model.data.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** One chosen item of a select question, identified by the value stored in the instance. */
public class Selection implements Externalizable {
    public String xmlValue;
    /** Position of the item among the question's choices; -1 when not known. */
    public int index = -1;

    public Selection() {
    }

    public Selection(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public Selection clone() {
        // The index is copied by hand because the constructor takes only the value.
        Selection s = new Selection(xmlValue);
        s.index = index;
        return s;
    }

    public String getValue() {
        return xmlValue;
    }

    public boolean equals(Object o) {
        // String.valueOf turns null into text, so two selections with null values compare equal
        // instead of throwing.
        return o instanceof Selection && String.valueOf(xmlValue).equals(String.valueOf(((Selection) o).xmlValue));
    }

    public int hashCode() {
        // Uses only the value, in line with equals.
        return xmlValue == null ? 0 : xmlValue.hashCode();
    }

    public String toString() {
        return xmlValue;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads in the order writeExternal writes: the value, then the index.
        xmlValue = ExtUtil.readString(in);
        index = ExtUtil.readInt(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // The value goes through emptyIfNull, so a null value is not written as null.
        ExtUtil.writeString(out, ExtUtil.emptyIfNull(xmlValue));
        ExtUtil.writeNumeric(out, index);
    }
}
