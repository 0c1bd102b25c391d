package org.elrovex.core.model.utils;

import android.content.Context;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Dates in the XForms forms (yyyy-MM-dd, HH:mm:ss.SSS+hh:mm and the two joined by 'T') and in the
 * app's display forms (SimpleDateFormat patterns).
 */
public class DateUtils {
    /** Format key: the XForms form of a date, a time or a date-time, depending on the method. */
    public static final String FORMAT_ISO8601 = "ISO8601";
    /** java.util.Date counts years from 1900. */
    public static final int YEARSHIFT = 1900;

    public static final String TIME_FORMAT_24H = "HH:mm:ss";
    public static final String TIME_FORMAT_12H = "hh:mm:ss aa";
    public static final String DATE_TIME_FORMAT_24H = "MM/dd/yyyy HH:mm:ss";
    public static final String DATE_TIME_FORMAT_12H = "MM/dd/yyyy hh:mm:ss aa";
    public static final String DEFAULT_TIME_FORMAT = "hh:mm aa";
    public static final String DEFAULT_DATE_TIME_FORMAT = "MM/dd/yyyy hh:mm aa";
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    /** End-of-day midnight in 24-hour display. */
    public static final String MIDNIGHT_TEXT = "24:00:00";
    public static final String MIDNIGHT_SHORT_TEXT = "24:00";

    /**
     * A fixed 24-hour day. It does not lengthen or shorten on daylight-saving change days.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Date and time fields; month is 1-12. */
    public static class DateFields {
        public int year = 1970;
        public int month = 1;
        public int day = 1;
        public int hour;
        public int minute;
        public int second;
        public int secTicks;

        public boolean check() {
                // The day's upper bound is checked last, so daysInMonth only ever gets a month
                // from 1 to 12. The year is not range-checked.
                return month >= 1 && month <= 12 && day >= 1 && hour >= 0 && hour <= 23 && minute >= 0
                    && minute <= 59 && second >= 0 && second <= 59 && secTicks >= 0 && secTicks <= 999
                    && day <= daysInMonth(month, year);
        }
    }

    private static int daysInMonth(int month, int year) {
        Calendar c = Calendar.getInstance();
        // clear() keeps the current time of day out of the fields that are not set.
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static DateFields getFields(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        DateFields f = new DateFields();
        f.year = c.get(Calendar.YEAR);
        // Calendar months are 0-based, DateFields months 1-based.
        f.month = c.get(Calendar.MONTH) + 1;
        f.day = c.get(Calendar.DAY_OF_MONTH);
        f.hour = c.get(Calendar.HOUR_OF_DAY);
        f.minute = c.get(Calendar.MINUTE);
        f.second = c.get(Calendar.SECOND);
        f.secTicks = c.get(Calendar.MILLISECOND);
        return f;
    }

    /** The local date for the fields, or null when they are out of range. */
    public static Date getDate(DateFields f) {
        // Without this check, a lenient Calendar would roll 2021-02-30 over to March 2.
        if (!f.check()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(f.year, f.month - 1, f.day, f.hour, f.minute, f.second);
        c.set(Calendar.MILLISECOND, f.secTicks);
        return c.getTime();
    }

    // ---- formatting

    /** A date as yyyy-MM-dd for FORMAT_ISO8601, otherwise by the given SimpleDateFormat pattern. */
    public static String formatDate(Date d, String format) {
        if (d == null) {
            return "";
        }
        // A new SimpleDateFormat on each call, in the default locale and zone.
        return new SimpleDateFormat(FORMAT_ISO8601.equals(format) ? "yyyy-MM-dd" : format).format(d);
    }

    /** A time as HH:mm:ss.SSS plus the zone offset for FORMAT_ISO8601, otherwise by the pattern. */
    public static String formatTime(Date d, String format) {
        if (d == null) {
            return "";
        }
        if (FORMAT_ISO8601.equals(format)) {
            return new SimpleDateFormat("HH:mm:ss.SSS").format(d) + zoneOffset(d);
        }
        return new SimpleDateFormat(format).format(d);
    }

    /** A date-time as yyyy-MM-ddTHH:mm:ss.SSS plus the zone offset, otherwise by the pattern. */
    public static String formatDateTime(Date d, String format) {
        if (d == null) {
            return "";
        }
        if (FORMAT_ISO8601.equals(format)) {
            return formatDate(d, format) + "T" + formatTime(d, format);
        }
        return new SimpleDateFormat(format).format(d);
    }

    public static String formatDateToTimeStamp(Date d) {
        return formatDateTime(d, FORMAT_ISO8601);
    }

    /** "+hh:mm" / "-hh:mm" offset of the default zone at that instant, "Z" for UTC. */
    private static String zoneOffset(Date d) {
        // The offset at that instant, so it includes daylight saving. Example: -300 minutes gives
        // "-05:00", 330 gives "+05:30".
        int min = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
        if (min == 0) {
            return "Z";
        }
        int a = Math.abs(min);
        return (min < 0 ? "-" : "+") + pad2(a / 60) + ":" + pad2(a % 60);
    }

    private static String pad2(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Hours as h:mm, e.g. 1.5 gives "1:30"; minutes are rounded. */
    public static String formatHourAsHM(BigDecimal hours) {
        // Example: -0.25 h is -15 min, which gives "-0:15".
        long min = hours.multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_UP).longValue();
        return (min < 0 ? "-" : "") + Math.abs(min) / 60 + ":" + pad2((int) (Math.abs(min) % 60));
    }

    /** Hours as h:mm:ss, e.g. 1.5125 gives "1:30:45"; seconds are rounded. */
    public static String formatHourAsHMS(BigDecimal hours) {
        // Example: 1.5125 × 3600 = 5445 s, which is 1 h 30 min 45 s.
        long sec = hours.multiply(BigDecimal.valueOf(3600)).setScale(0, RoundingMode.HALF_UP).longValue();
        long a = Math.abs(sec);
        return (sec < 0 ? "-" : "") + a / 3600 + ":" + pad2((int) (a / 60 % 60)) + ":" + pad2((int) (a % 60));
    }

    // ---- parsing

    /** An XForms date (yyyy-MM-dd) as a count of days since 1970-01-01, or null. */
    public static BigDecimal parseDate(String s) {
        Date d = parseDateTimeN(s);
        // Floor rounds toward earlier days, so local noon on 1969-12-31 (-0.5) gives -1. A time
        // alone gives day 0.
        return d == null ? null : BigDecimal.valueOf((long) Math.floor(daysSinceEpoch(d)));
    }

    /** An XForms time HH:mm[:ss[.SSS]][zone] on 1970-01-01, or null. A foreign zone is converted to local time. */
    public static Date parseTime(String s) {
        if (s == null) {
            return null;
        }
        DateFields f = new DateFields();
        int[] zone = new int[2];
        if (!parseIsoTime(s.trim(), f, zone)) {
            return null;
        }
        // a time of day written with the local zone's standard or summer offset keeps its clock time
        TimeZone tz = TimeZone.getDefault();
        // zone[0] is in minutes and the offsets in milliseconds. Marking the zone as absent makes
        // applyZone use the default zone, so the clock time is kept.
        if (zone[0] * 60000 == tz.getRawOffset() || zone[0] * 60000 == tz.getRawOffset() + tz.getDSTSavings()) {
            zone[0] = Integer.MIN_VALUE;
        }
        return applyZone(f, zone);
    }

    /**
     * A date, time or date-time in the XForms forms or the app's display forms (MM/dd/yyyy with
     * 24- or 12-hour time), or null when none fits.
     */
    public static Date parseDateTime(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() == 0) {
            return null;
        }
        int t = s.indexOf('T');
        // A display zone name like "PST" contains a 'T'. Requiring a '-' before the 'T' keeps such
        // text out of this branch.
        if (t > 0 && s.indexOf('-') > 0 && s.indexOf('-') < t) {
            DateFields f = new DateFields();
            int[] zone = new int[2];
            if (parseIsoDate(s.substring(0, t), f) && parseIsoTime(s.substring(t + 1), f, zone)) {
                return applyZone(f, zone);
            }
            // Text split at the 'T' that fails is not tried against the display patterns.
            return null;
        }
        DateFields f = new DateFields();
        // A date alone gives local midnight of that day.
        if (parseIsoDate(s, f)) {
            return getDate(f);
        }
        // Each pattern must consume the whole text, and the first one that fits wins.
        String[] patterns = {"MM/dd/yyyy HH:mm:ss z", "MM/dd/yyyy hh:mm:ss aa z", "MM/dd/yyyy hh:mm:ss aa",
                "MM/dd/yyyy hh:mm aa", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "MM/dd/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String p : patterns) {
            Date d = parseExact(s, p);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Like parseDateTime, and also takes a time of day alone (24- or 12-hour), which is put on
     * 1970-01-01. Null for null or unreadable text.
     */
    public static Date parseDateTimeN(String s) {
        Date d = parseDateTime(s);
        // Null input is returned at once, without trying the time forms.
        if (d != null || s == null) {
            return d;
        }
        d = parseTime(s);
        if (d != null) {
            return d;
        }
        // These patterns have no date fields, so a match lands on 1970-01-01 in the default zone.
        for (String p : new String[] {"hh:mm:ss aa", "hh:mm aa", "HH:mm:ss", "HH:mm"}) {
            d = parseExact(s.trim(), p);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static Date parseExact(String s, String pattern) {
        // English locale so AM/PM and zone names parse on any device. Non-lenient so that, e.g.,
        // hour 13 is rejected for hh.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        // parse stops at the first character it cannot use. Requiring the end rejects trailing
        // text, e.g. "01/02/2020 10:00" under "MM/dd/yyyy".
        return d != null && pos.getIndex() == s.length() ? d : null;
    }

    private static boolean parseIsoDate(String s, DateFields f) {
        Vector<String> v = split(s, "-", false);
        // Requires a 4-digit year first, so "01-02-2020" is not taken as a date.
        if (v.size() != 3 || v.elementAt(0).length() != 4) {
            return false;
        }
        try {
            f.year = Integer.parseInt(v.elementAt(0));
            f.month = Integer.parseInt(v.elementAt(1));
            f.day = Integer.parseInt(v.elementAt(2));
        } catch (NumberFormatException e) {
            return false;
        }
        return f.check();
    }

    /**
     * Reads HH:mm[:ss[.SSS]] and an optional Z/+hh:mm/-hh:mm. zone[0] gets the offset in minutes
     * (MIN_VALUE when none), zone[1] is 1 for 24:00, which is midnight of the next day.
     */
    private static boolean parseIsoTime(String s, DateFields f, int[] zone) {
        zone[0] = Integer.MIN_VALUE;
        // The zone begins at the last of 'Z', '+' or '-'. Example: "10:00:00-05:00" gives zone
        // text "-05:00" and an offset of -300.
        int z = Math.max(s.indexOf('Z'), Math.max(s.indexOf('+'), s.indexOf('-')));
        if (z >= 0) {
            String zs = s.substring(z);
            s = s.substring(0, z);
            if (zs.equals("Z")) {
                zone[0] = 0;
            } else {
                Vector<String> zv = split(zs.substring(1), ":", false);
                try {
                    // Minutes are optional: "+05:30" gives 330, "+05" gives 300.
                    int min = Integer.parseInt(zv.elementAt(0)) * 60 + (zv.size() > 1 ? Integer.parseInt(zv.elementAt(1)) : 0);
                    zone[0] = zs.charAt(0) == '-' ? -min : min;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        Vector<String> v = split(s, ":", false);
        // Seconds are optional. Hours and minutes are required.
        if (v.size() < 2 || v.size() > 3) {
            return false;
        }
        try {
            f.hour = Integer.parseInt(v.elementAt(0));
            f.minute = Integer.parseInt(v.elementAt(1));
            if (v.size() == 3) {
                double sec = Double.parseDouble(v.elementAt(2));
                f.second = (int) sec;
                // Example: "45.5" gives second 45 and secTicks 500.
                f.secTicks = (int) Math.round((sec - f.second) * 1000);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // Only exactly 24:00 is accepted for hour 24. It becomes 0:00 of the next day, and any
        // other hour 24 fails check().
        if (f.hour == 24 && f.minute == 0 && f.second == 0 && f.secTicks == 0) {
            f.hour = 0;
            zone[1] = 1;
        }
        return f.check();
    }

    /** Local date from fields; when a zone was given, the instant is taken in that zone. */
    private static Date applyZone(DateFields f, int[] zone) {
        // A given offset becomes a fixed zone such as "GMT-05:00". Without one, the default zone
        // is used.
        Calendar c = Calendar.getInstance(zone[0] == Integer.MIN_VALUE ? TimeZone.getDefault()
                : TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%s%02d:%02d", zone[0] < 0 ? "-" : "+", Math.abs(zone[0]) / 60, Math.abs(zone[0]) % 60)));
        c.clear();
        c.set(f.year, f.month - 1, f.day, f.hour, f.minute, f.second);
        c.set(Calendar.MILLISECOND, f.secTicks);
        // zone[1] is 0, or 1 for 24:00, and moves the result to the next day.
        c.add(Calendar.DAY_OF_MONTH, zone[1]);
        return c.getTime();
    }

    // ---- day arithmetic

    /** Local days since 1970-01-01, with the time of day as a fraction. */
    public static double daysSinceEpoch(Date d) {
        // Adding the local offset puts day boundaries at local midnight. Example: local noon on
        // 1970-01-02 gives 1.5.
        return (d.getTime() + TimeZone.getDefault().getOffset(d.getTime())) / (double) DAY_MS;
    }

    /** Local midnight of the day that is the given count of days after 1970-01-01. */
    public static Date dateFromDays(int days) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Month 0 is January. days may be negative.
        c.set(1970, 0, 1);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date dateAdd(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Local midnight of the same day. */
    public static Date roundDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static DateTime roundDate(DateTime d) {
        return new DateTime(roundDate((Date) d).getTime());
    }

    /** True at 00:00:00, which a time question shows as end-of-day midnight (24:00). */
    public static boolean isMidnight(Date d) {
        // These Date getters use the default zone.
        return d.getHours() == 0 && d.getMinutes() == 0 && d.getSeconds() == 0;
    }

    public static boolean isMidnightText(String s) {
        // startsWith also matches "24:00:00".
        return s != null && s.trim().startsWith(MIDNIGHT_SHORT_TEXT);
    }

    /** Moves a time parsed from text to local 1970-01-01, keeping its time of day. */
    public static void correct1970Date(String text, Date date, SimpleDateFormat format) {
        // End-of-day midnight keeps the date it was given instead of being moved to 1970-01-01.
        if (date == null || isMidnightText(text)) {
            return;
        }
        // setYear takes years since 1900.
        date.setYear(1970 - YEARSHIFT);
        date.setMonth(0);
        date.setDate(1);
    }

    /**
     * Splits at each delimiter; with combineMultipleDelimiters, runs of delimiters count as one and
     * empty pieces are dropped.
     */
    public static Vector<String> split(String str, String delimiter, boolean combineMultipleDelimiters) {
        Vector<String> pieces = new Vector<String>();
        if (str == null) {
            return pieces;
        }
        // Without combining, "a--b" gives "a", "", "b". An empty string gives one empty piece.
        int index = str.indexOf(delimiter);
        while (index >= 0) {
            pieces.addElement(str.substring(0, index));
            str = str.substring(index + delimiter.length());
            index = str.indexOf(delimiter);
        }
        pieces.addElement(str);
        if (combineMultipleDelimiters) {
            for (int i = pieces.size() - 1; i >= 0; i--) {
                if (pieces.elementAt(i).length() == 0) {
                    pieces.removeElementAt(i);
                }
            }
        }
        return pieces;
    }

    // ---- account and question display formats

    /** The account's time pattern: its own setting, else 24- or 12-hour, with the zone when set. */
    public static String getAccTimeFormat(Context context) {
        CustomLayoutUtils u = CustomLayoutUtils.getInstance();
        String f = u.getTimeFormat(context);
        if (f == null || f.length() == 0) {
            f = u.isDisplayAsMilitary(context) ? TIME_FORMAT_24H : TIME_FORMAT_12H;
        }
        // " z" is added only when the pattern has no zone letter yet.
        return u.isTimeZoneInFormat(context) && !f.contains("z") ? f + " z" : f;
    }

    public static String getAccDateTimeFormat(Context context) {
        return getAccDateFormat(context) + " " + getAccTimeFormat(context);
    }

    private static String getAccDateFormat(Context context) {
        String f = CustomLayoutUtils.getInstance().getDateFormat(context);
        return f == null || f.length() == 0 ? DEFAULT_DATE_FORMAT : f;
    }

    public static String getDateFormat(Context context, FormEntryPrompt prompt) {
        return getAccDateFormat(context);
    }

    /**
     * Uses the question's 24-hour flag, not the account's time format.
     */
    public static String getTimeFormat(Context context, FormEntryPrompt prompt) {
        return prompt.isMilitaryTime() ? TIME_FORMAT_24H : TIME_FORMAT_12H;
    }

    public static String getDateTimeFormat(Context context, FormEntryPrompt prompt) {
        return getAccDateFormat(context) + " " + getTimeFormat(context, prompt);
    }

    /**
     * The prompt's date, time or date-time answer in its display form (its own display format, or
     * the account/question format without seconds unless shown); other answers as their text.
     */
    public static String formatDateTime(Context context, FormEntryPrompt prompt) {
        IAnswerData a = prompt.getAnswerValue();
        if (a == null) {
            return "";
        }
        String f;
        if (a instanceof DateData) {
            f = getDateFormat(context, prompt);
        } else if (a instanceof TimeData) {
            // In 24-hour display, 00:00:00 shows as end-of-day midnight.
            if (prompt.isMilitaryTime() && isMidnight((Date) a.getValue())) {
                return prompt.isShowSeconds() ? MIDNIGHT_TEXT : MIDNIGHT_SHORT_TEXT;
            }
            f = getTimeFormat(context, prompt);
        } else if (a instanceof DateTimeData) {
            f = getDateTimeFormat(context, prompt);
        } else {
            return a.getDisplayText();
        }
        // A display format on the question is used as is, seconds included.
        if (prompt.getDisplayFormat() != null && prompt.getDisplayFormat().length() > 0) {
            f = prompt.getDisplayFormat();
        } else if (!prompt.isShowSeconds()) {
            // Example: "hh:mm:ss aa" becomes "hh:mm aa".
            f = f.replace(":ss", "");
        }
        return formatDate((Date) a.getValue(), f);
    }
}
