/*
 * Tests date and time parsing, formatting and arithmetic with the default time zone pinned to
 * America/New_York for the whole class and restored afterwards, so the expected offsets hold
 * wherever the tests run. The local helper builds expected Dates in that zone. The tests cover the
 * ISO forms, the display forms, day counts since the epoch, field checks and the conversion of
 * hours to clock text.
 */
package org.elrovex.core.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilsTest {
    /**
     * Holds the zone in effect before the class ran, so restore can put it back for other test
     * classes in the same JVM.
     */
    private static TimeZone saved;

    @BeforeClass
    public static void zone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @AfterClass
    public static void restore() {
        TimeZone.setDefault(saved);
    }

    private static Date local(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and all other fields, so two calls with the same
        // arguments give equal Dates.
        c.clear();
        // Calendar months are zero-based, so callers pass 1 to 12 and the helper subtracts one.
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTime();
    }

    @Test
    public void xformsFormsRoundTrip() {
        Date d = local(2024, 3, 15, 14, 5, 9);
        assertEquals("2024-03-15", DateUtils.formatDate(d, DateUtils.FORMAT_ISO8601));
        String dt = DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
        // March 15 falls in daylight saving time, hence the -04:00 offset.
        assertEquals("2024-03-15T14:05:09.000-04:00", dt);
        assertEquals(d, DateUtils.parseDateTime(dt));
        String t = DateUtils.formatTime(d, DateUtils.FORMAT_ISO8601);
        Date back = DateUtils.parseTime(t);
        assertEquals("14:05:09", DateUtils.formatTime(back, "HH:mm:ss"));
        // A UTC time comes back five hours earlier, the winter offset rather than the -04:00 of
        // the March date: 14:05Z shows as 09:05.
        assertEquals("09:05:09", DateUtils.formatTime(DateUtils.parseTime("14:05:09Z"), "HH:mm:ss"));
        // A bare date parses as local midnight.
        assertEquals(local(2024, 3, 15, 0, 0, 0), DateUtils.parseDateTime("2024-03-15"));
    }

    @Test
    public void zoneOffsetsAndEndOfDayAreHonoured() {
        // Noon UTC on January 2 is 07:00 in New York, five hours behind.
        assertEquals(local(2024, 1, 2, 7, 0, 0), DateUtils.parseDateTime("2024-01-02T12:00:00Z"));
        // Hour 24 is read as midnight at the start of the following day.
        assertEquals(local(2024, 1, 3, 0, 0, 0), DateUtils.parseDateTime("2024-01-02T24:00:00"));
        assertTrue(DateUtils.isMidnight(DateUtils.parseTime("24:00")));
        assertTrue(DateUtils.isMidnightText(DateUtils.MIDNIGHT_TEXT));
        assertFalse(DateUtils.isMidnight(local(2024, 1, 2, 0, 0, 1)));
    }

    @Test
    public void appDisplayFormsParse() {
        Date d = local(2024, 3, 15, 14, 5, 9);
        // Each display pattern is formatted with English names and must parse back to the same
        // instant.
        for (String f : new String[] {DateUtils.DATE_TIME_FORMAT_24H, DateUtils.DATE_TIME_FORMAT_12H}) {
            assertEquals(f, d, DateUtils.parseDateTime(new SimpleDateFormat(f, java.util.Locale.ENGLISH).format(d)));
        }
        assertEquals(local(2024, 3, 15, 0, 0, 0), DateUtils.parseDateTime("03/15/2024"));
        assertEquals(local(1970, 1, 1, 14, 5, 0), DateUtils.parseDateTimeN("02:05 PM"));
        assertNull(DateUtils.parseDateTime("not a date"));
        // February 30 does not exist, so parsing yields null rather than rolling into March.
        assertNull(DateUtils.parseDateTime("2024-02-30"));
        assertNull(DateUtils.parseDateTimeN(null));
    }

    @Test
    public void dayCountsAndDateArithmetic() {
        // 19797 is the day count since 1970-01-01: 54 years give 19710 days plus 13 leap days,
        // which is 19723 for 2024-01-01, then 31 + 29 + 14 days reach March 15.
        assertEquals(new BigDecimal(19797), DateUtils.parseDate("2024-03-15"));
        assertEquals(local(2024, 3, 15, 0, 0, 0), DateUtils.dateFromDays(19797));
        assertEquals(local(2024, 3, 5, 0, 0, 0), DateUtils.dateAdd(local(2024, 3, 15, 0, 0, 0), -10));
        // roundDate truncates to midnight even at 23:59:59 and does not round up.
        assertEquals(local(2024, 3, 15, 0, 0, 0), DateUtils.roundDate(local(2024, 3, 15, 23, 59, 59)));
    }

    @Test
    public void fieldsAreChecked() {
        DateUtils.DateFields f = DateUtils.getFields(local(2024, 2, 29, 1, 2, 3));
        // DateFields holds 1-based months, unlike Calendar.
        assertEquals(2, f.month);
        assertEquals(local(2024, 2, 29, 1, 2, 3), DateUtils.getDate(f));
        f.year = 2023;
        // February 29 is valid in 2024 but not in 2023, so after only the year changes the check
        // fails and getDate gives null.
        assertFalse(f.check());
        assertNull(DateUtils.getDate(f));
    }

    @Test
    public void hoursAsClockText() {
        // 1.5 hours is 1:30; a negative value keeps its sign in front, so -0.75 is -0:45.
        assertEquals("1:30", DateUtils.formatHourAsHM(new BigDecimal("1.5")));
        assertEquals("-0:45", DateUtils.formatHourAsHM(new BigDecimal("-0.75")));
        // 0.01 hour is 36 seconds, so 2.01 becomes 2:00:36.
        assertEquals("2:00:36", DateUtils.formatHourAsHMS(new BigDecimal("2.01")));
    }

    @Test
    public void splitKeepsOrDropsEmptyPieces() {
        // With false, the empty piece after the trailing colon is kept: 12, 30 and an empty
        // string.
        assertEquals(3, DateUtils.split("12:30:", ":", false).size());
        // With true, the empty piece between the two colons is dropped, leaving 12 and 30.
        assertEquals(2, DateUtils.split("12::30", ":", true).size());
    }
}
