/*
 * Holds a date-and-time answer as a DateTime, so code that checks for DateTime can tell it apart
 * from a plain date. setValue copies the milliseconds of any Date into a new DateTime, and
 * getValue and clone copy again. Serialization stores only the milliseconds.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A date and time answer, stored as yyyy-MM-ddTHH:mm:ss.SSS with the zone offset. */
public class DateTimeData implements IAnswerData {
    private DateTime d;

    public DateTimeData() {
    }

    public DateTimeData(Date d) {
        setValue(d);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // A fresh DateTime detaches the stored value from the caller's Date. A value that is not a
        // Date throws ClassCastException.
        d = new DateTime(((Date) o).getTime());
    }

    /** A copy, of class DateTime. */
    public Date getValue() {
        // Returning a copy keeps callers from changing the stored time through the result.
        return new DateTime(d.getTime());
    }

    public String getDisplayText() {
        return DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
    }

    public DateTimeData clone() {
        return new DateTimeData(d);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The value is restored as a DateTime here too, because only milliseconds were written.
        d = new DateTime(ExtUtil.readNumeric(in));
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, d.getTime());
    }
}
