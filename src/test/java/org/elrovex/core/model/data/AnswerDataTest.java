/*
 * Round-trips each answer type through ExtUtil with a tagged wrapper, checks the text each type
 * displays, and checks that a nullable wrapper writes and reads back null.
 */
package org.elrovex.core.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.junit.Test;

public class AnswerDataTest {

    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ExtUtil.write(new DataOutputStream(bytes), new ExtWrapTagged(o));
        // The reader gets an empty ExtWrapTagged and the default prototypes, so the class of the
        // result comes from the stream; the test compares it with the original class.
        return ExtUtil.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new ExtWrapTagged(), ExtUtil.defaultPrototypes());
    }

    @Test
    public void everyAnswerTypeSurvivesSerialization() throws Exception {
        Vector<Selection> sels = new Vector<Selection>();
        sels.add(new Selection("a"));
        sels.add(new Selection("c"));
        EmailReportData mail = new EmailReportData("x@y.example");
        mail.setMailContent("body");
        // Ten types, each compared by class and display text after a round trip and after clone().
        IAnswerData[] answers = {new StringData("text"), new LongData(-42), new BigDecimalData(new BigDecimal("12.50")),
                new DateData(new Date()), new TimeData(new Date()), new DateTimeData(new Date(1700000000123L)),
                new GeoPointData(new double[] {1.5, -2.25, 10, 5}), new SelectOneData(new Selection("b")),
                new SelectMultiData(sels), mail};
        for (IAnswerData a : answers) {
            IAnswerData back = (IAnswerData) roundTrip(a);
            assertEquals(a.getClass(), back.getClass());
            assertEquals(a.getDisplayText(), back.getDisplayText());
            assertEquals(a.getDisplayText(), a.clone().getDisplayText());
        }
        // The mail body is checked on its own, apart from the display text.
        assertEquals("body", ((EmailReportData) roundTrip(mail)).getMailContent());
        // The date-time answer must keep its exact millisecond value, not only what it displays.
        assertEquals(1700000000123L, ((Date) ((IAnswerData) roundTrip(answers[5])).getValue()).getTime());
    }

    @Test
    public void valuesAndStoredText() {
        // The display text keeps the scale of the BigDecimal, so the trailing zero of 12.50 stays.
        assertEquals("12.50", new BigDecimalData(new BigDecimal("12.50")).getDisplayText());
        // The four doubles are joined with spaces, and the whole numbers print as 10.0 and 5.0.
        assertEquals("1.5 -2.25 10.0 5.0", new GeoPointData(new double[] {1.5, -2.25, 10, 5}).getDisplayText());
        Vector<Selection> sels = new Vector<Selection>();
        sels.add(new Selection("a"));
        sels.add(new Selection("c"));
        // Selected values are joined with a single space.
        assertEquals("a c", new SelectMultiData(sels).getDisplayText());
        // time and date-time values are DateTimes, a date is midnight of its day
        assertTrue(new TimeData(new Date()).getValue() instanceof DateTime);
        assertEquals(0, new DateData(new Date()).getValue().getHours());
    }

    @Test
    public void nullableWrapperKeepsNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ExtUtil.write(new DataOutputStream(bytes), new ExtWrapNullable((String) null));
        // Read back through a wrapper for String.class with no prototypes, the result must still
        // be null.
        assertNull(ExtUtil.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new ExtWrapNullable(String.class), null));
    }
}
