/*
 * Holds a whole-number answer as a long. setValue takes any Number and converts it with longValue,
 * so fractions are cut off and values outside the long range are not rejected. Serialization uses
 * ExtUtil's numeric encoding.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A whole-number answer. */
public class LongData implements IAnswerData {
    private long n;

    public LongData() {
    }

    /**
     * Sets the field directly, so this path has no null check to pass.
     */
    public LongData(long n) {
        this.n = n;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // A Double 3.9 stores 3 and -3.9 stores -3. A value that is not a Number throws
        // ClassCastException.
        n = ((Number) o).longValue();
    }

    public Object getValue() {
        return Long.valueOf(n);
    }

    public String getDisplayText() {
        return String.valueOf(n);
    }

    public LongData clone() {
        return new LongData(n);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        n = ExtUtil.readNumeric(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, n);
    }
}
