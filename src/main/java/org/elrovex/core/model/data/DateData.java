/*
 * Holds a date answer rounded by DateUtils.roundDate. Construction from a Date or from a day
 * count, setValue and clone all pass through that rounding. getValue hands out a copy, so callers
 * cannot change the stored Date. Only the millisecond value is serialized.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A date answer: a day, held as local midnight, stored as yyyy-MM-dd. */
public class DateData implements IAnswerData {
    private Date d;

    public DateData() {
    }

    public DateData(Date d) {
        setValue(d);
    }

    /** The day given as a count of days since 1970-01-01, as DateUtils.parseDate returns it. */
    public DateData(BigDecimal days) {
        // intValue drops any fraction, so a count of 2.9 days means day 2.
        setValue(DateUtils.dateFromDays(days.intValue()));
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // Rounding here normalizes whatever time of day the given Date carries. A value that is
        // not a Date throws ClassCastException.
        d = DateUtils.roundDate((Date) o);
    }

    public Date getValue() {
        return new Date(d.getTime());
    }

    public String getDisplayText() {
        return DateUtils.formatDate(d, DateUtils.FORMAT_ISO8601);
    }

    public DateData clone() {
        return new DateData(d);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The stored milliseconds are read back as they are, without rounding again.
        d = new Date(ExtUtil.readNumeric(in));
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, d.getTime());
    }
}
