/*
 * Holds a time-of-day answer as a DateTime with full milliseconds; the date part is kept, not
 * cleared. setValue copies any Date into a new DateTime, and getValue and clone copy again.
 * Serialization stores only the milliseconds and restores them as a DateTime.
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

/** A time-of-day answer, stored as HH:mm:ss.SSS with the zone offset. */
public class TimeData implements IAnswerData {
    private DateTime d;

    public TimeData() {
    }

    public TimeData(Date d) {
        setValue(d);
    }

    /**
     * Behaves the same as the Date constructor, since a DateTime is also a Date.
     */
    public TimeData(DateTime d) {
        setValue(d);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // Copying detaches the stored value from the caller's Date. A value that is not a Date
        // throws ClassCastException.
        d = new DateTime(((Date) o).getTime());
    }

    /** A copy, of class DateTime. */
    public Date getValue() {
        return new DateTime(d.getTime());
    }

    public String getDisplayText() {
        // The display text comes from DateUtils.formatTime, although the stored value also holds
        // the date.
        return DateUtils.formatTime(d, DateUtils.FORMAT_ISO8601);
    }

    public TimeData clone() {
        return new TimeData(d);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Rebuilt as a DateTime from the raw milliseconds, with no rounding.
        d = new DateTime(ExtUtil.readNumeric(in));
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, d.getTime());
    }
}
