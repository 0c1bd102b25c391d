/*
 * Holds a decimal answer as a BigDecimal and keeps its scale, so 2.50 stays 2.50 when displayed or
 * stored. Serialization writes the plain string form and reads it back through the BigDecimal
 * string constructor.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A decimal answer kept exactly as entered. */
public class BigDecimalData implements IAnswerData {
    private BigDecimal d;

    public BigDecimalData() {
    }

    public BigDecimalData(BigDecimal d) {
        setValue(d);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // Values that are not BigDecimal are parsed from their toString, so a String "1.5" or a
        // Double 0.1 both work. Text that is not a number throws NumberFormatException.
        d = o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    public BigDecimal getValue() {
        return d;
    }

    public String getDisplayText() {
        // toPlainString avoids exponent form: unscaled 5 with scale -2 shows as "500", not "5E+2".
        return d.toPlainString();
    }

    public BigDecimalData clone() {
        return new BigDecimalData(d);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        d = new BigDecimal(ExtUtil.readString(in));
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeString(out, d.toPlainString());
    }
}
