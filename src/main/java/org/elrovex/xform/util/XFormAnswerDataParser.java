/*
 * Converts one node's text into a typed answer by switching on the data type code. Integer,
 * decimal, date and time, single and multiple selection, geopoint and email report codes each get
 * their own answer class, and any other code keeps the text as StringData. Null or blank input,
 * and text that fails to parse, give null rather than an exception.
 */
package org.elrovex.xform.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.utils.DateUtils;

/**
 * Turns the text of an instance node (as saved, or as typed/looked up) into the answer for the
 * node's data type. Text that does not fit the type gives no answer.
 */
public class XFormAnswerDataParser {

    public static IAnswerData getAnswerData(String text, int dataType) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.length() == 0) return null;
        switch (dataType) {
            case Constants.DATATYPE_INTEGER:  // integer
            case Constants.DATATYPE_COUNTER: // counter
                try {
                    // The text is parsed as BigDecimal and then truncated, so "3.9" gives 3 and
                    // "1e3" gives 1000.
                    return new LongData(new BigDecimal(trimmed).longValue());
                } catch (NumberFormatException e) {
                    return null;
                }
            case Constants.DATATYPE_DECIMAL: // decimal
                try {
                    return new BigDecimalData(new BigDecimal(trimmed));
                } catch (NumberFormatException e) {
                    return null;
                }
            case Constants.DATATYPE_DATE:
            case Constants.DATATYPE_TIME:
            case Constants.DATATYPE_DATE_TIME: {
                // One parser serves all three types; the type only decides which answer class
                // wraps the Date.
                Date d = DateUtils.parseDateTimeN(trimmed);
                if (d == null) return null;
                return dataType == Constants.DATATYPE_DATE ? new DateData(d) : dataType == Constants.DATATYPE_TIME ? new TimeData(d) : new DateTimeData(d);
            }
            case Constants.DATATYPE_CHOICE: // select one
                return new SelectOneData(new Selection(trimmed));
            case Constants.DATATYPE_CHOICE_LIST: { // select multi: values separated by spaces
                Vector<Selection> v = new Vector<Selection>();
                // Splits on runs of whitespace, so "a  b c" gives three selections a, b and c;
                // duplicates are kept.
                for (String s : trimmed.split("\\s+")) v.addElement(new Selection(s));
                return new SelectMultiData(v);
            }
            case Constants.DATATYPE_GEOPOINT: { // geopoint: latitude longitude [altitude [accuracy]]
                String[] parts = trimmed.split("\\s+");
                // Needs two to four numbers, and missing altitude or accuracy stay 0: "1.5 2.5"
                // gives {1.5, 2.5, 0, 0}.
                if (parts.length < 2 || parts.length > 4) return null;
                double[] point = new double[4];
                try {
                    for (int i = 0; i < parts.length; i++) point[i] = Double.parseDouble(parts[i]);
                } catch (NumberFormatException e) {
                    return null;
                }
                return new GeoPointData(point);
            }
            case Constants.DATATYPE_EMAIL_REPORT: // email report: the recipients
                // The untrimmed text is kept here and in the default case; the trimmed copy only
                // serves the checks.
                return new EmailReportData(text);
            default:
                return new StringData(text);
        }
    }
}
