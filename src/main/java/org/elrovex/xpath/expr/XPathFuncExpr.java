/*
 * Evaluates a function call node by its name and argument count, and supplies the conversions
 * (toNumeric, toInt, toBoolean, toString) that other expressions use to coerce values. eval first
 * handles the functions that need unevaluated arguments: the conditional branches, the node-set
 * functions and the reference collectors. It then evaluates every argument once into an array and
 * dispatches the rest through a long chain of names, and a name and count that match nothing throw
 * IllegalArgumentException. Some results are not plain values: NotApply means a target keeps its
 * value, autoStamp with several arguments returns references, and joincond returns a filter table.
 * Lookup and device functions reach the Android Context through the form entry model held by the
 * instance's root.
 */
package org.elrovex.xpath.expr;

import android.content.Context;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xpath.parser.XPathParser;

/**
 * A function call, and the value conversions that all expressions share. Besides the XPath and
 * XForms functions it has the app's own: conditional jumps, empty tests, auto stamps and numbers,
 * lookups, durations, device and user values.
 */
public class XPathFuncExpr extends XPathExpression {
    /** Filter-table key whose value is a ready SQL condition. */
    public static final String JOINED_CONDITION = "__joined_condition__";
    /** Filter-table key whose value is the whole condition as SQL text, for retrieves. */
    public static final String RETRIEVED_CONDITION = "__retrieved_condition__";
    public static final String FUNCTION_SUM = "sum";
    public static final String FUNCTION_COUNT = "count";

    /**
     * The date-part functions, whose eval results come back as String from dateField;
     * isYearNumberAsTextFunction searches for them.
     */
    private static final String[] NUMBER_AS_TEXT_FUNCTIONS = {"year", "month", "day", "weekday"};
    private static final String[] NAME_FUNCTIONS = {"monthName", "dayName"};

    /** The result of a function that has nothing to set: the target keeps its value. */
    public static class NotApply {
        /**
         * An empty string, so appending a NotApply adds nothing; toString(Object) also maps it to
         * "".
         */
        public String toString() {
            return "";
        }
    }

    /**
     * The name and the argument count together pick the branch in eval, so one name with different
     * counts can mean different functions.
     */
    public XPathQName id;
    public XPathExpression[] args;

    public XPathFuncExpr() {
    }

    public XPathFuncExpr(XPathQName id, XPathExpression[] args) {
        this.id = id;
        this.args = args;
    }

    /**
     * Every argument is a child, so getTriggers and findFunction reach into all arguments; args
     * must not be null.
     */
    protected Vector<XPathExpression> getChildren() {
        Vector<XPathExpression> v = new Vector<XPathExpression>();
        for (XPathExpression a : args) {
            v.addElement(a);
        }
        return v;
    }

    public Object eval(FormInstance model, EvaluationContext ec) {
        String name = id.name;
        // Example: autoStamp with one argument takes the text branch further down, while with two
        // or more it returns references.
        int n = args.length;
        // functions that do not evaluate all their arguments first
        if (name.equals("if") && (n == 2 || n == 3 || n == 4)) {
            // Only the chosen branch is evaluated, so the other branch's errors never occur. With
            // four arguments the fourth is never read.
            if (toBoolean(args[0].eval(model, ec))) {
                return args[1].eval(model, ec);
            }
            // A two-argument if with a false test returns NotApply, so the target keeps its
            // previous value instead of being cleared.
            return n == 2 ? new NotApply() : args[2].eval(model, ec);
        } else if (name.equals("ifSkip") && n == 3) {
            XPathExpression chosen = toBoolean(args[0].eval(model, ec)) ? args[1] : args[2];
            // When the chosen branch is a path, the result is that path's toString() rather than
            // the node's value, so the caller gets a target to jump to; other branches are
            // evaluated to text.
            return chosen instanceof XPathPathExpr ? chosen.toString() : toString(chosen.eval(model, ec));
        } else if (name.equals("count") && n == 1) {
            // Counts the nodes the path matches, not their values, so empty nodes still count.
            return (double) nodeset(args[0], model, ec).size();
        } else if (name.equals("sum") && n == 1) {
            double sum = 0;
            for (TreeReference r : nodeset(args[0], model, ec)) {
                // A node whose value is not a number makes toNumeric return NaN, and that NaN
                // carries through to the whole sum.
                sum += toNumeric(XPathPathExpr.getRefValue(model, r));
            }
            return sum;
        } else if ((name.equals("min") || name.equals("max")) && n >= 1) {
            // values() expands each path node by node, so max over a repeat column compares every
            // row's value.
            return minMax(name.equals("max"), values(model, ec));
        } else if (name.equals("position") && n == 0) {
            return (double) ec.contextPosition;
        } else if (name.equals("last") && n == 0) {
            return (double) ec.contextSize;
        } else if (name.equals("autoStamp") && n > 1) {
            // Joins the references of all its arguments into one Vector, each matching node of
            // each path in argument order.
            return refs(model, ec);
        } else if (name.equals("autoNumber") && n == 1) {
            // The argument is evaluated to text and then parsed as a path inside autoNumber.
            return autoNumber(model, ec, toString(args[0].eval(model, ec)));
        }

        // From here on, every argument is evaluated once, left to right, before dispatch. join and
        // the lookup functions still evaluate some arguments a second time as node sets.
        Object[] v = new Object[n];
        for (int i = 0; i < n; i++) {
            v[i] = args[i].eval(model, ec);
        }
        if (name.equals("true") && n == 0) {
            return Boolean.TRUE;
        } else if (name.equals("false") && n == 0) {
            return Boolean.FALSE;
        } else if (name.equals("boolean") && n == 1) {
            return toBoolean(v[0]);
        } else if (name.equals("not") && n == 1) {
            return !toBoolean(v[0]);
        } else if (name.equals("boolean-from-string") && n == 1) {
            String s = toString(v[0]);
            // Case-sensitive and exact: only "true" and "1" give true, so "TRUE" or " 1" give
            // false.
            return s.equals("true") || s.equals("1");
        } else if (name.equals("number") && n == 1) {
            return toNumeric(v[0]);
        } else if (name.equals("int") && n == 1) {
            return toInt(v[0]);
        } else if (name.equals("string") && n == 1) {
            return toString(v[0]);
        } else if (name.equals("round") && (n == 1 || n == 2)) {
            double d = toNumeric(v[0]);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // Returned early because BigDecimal.valueOf throws NumberFormatException for NaN
                // and infinities.
                return d;
            }
            int digits = n == 2 ? toInt(v[1]).intValue() : 0;
            // HALF_UP on the double's decimal text: round(2.5) is 3, round(-2.5) is -3, and
            // round(1.005, 2) is 1.01. A negative digit count rounds to tens or more, so round(15,
            // -1) is 20.
            return BigDecimal.valueOf(d).setScale(digits, RoundingMode.HALF_UP).doubleValue();
        } else if (name.equals("floor") && n == 1) {
            return Math.floor(toNumeric(v[0]));
        } else if (name.equals("ceiling") && n == 1) {
            return Math.ceil(toNumeric(v[0]));
        } else if (name.equals("abs") && n == 1) {
            return Math.abs(toNumeric(v[0]));
        } else if (name.equals("pow") && n == 2) {
            return Math.pow(toNumeric(v[0]), toNumeric(v[1]));
        } else if (name.equals("concat")) {
            StringBuilder sb = new StringBuilder();
            for (Object o : v) {
                sb.append(toString(o));
            }
            return sb.toString();
        } else if (name.equals("string-length") && n == 1) {
            // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as
            // 2.
            return (double) toString(v[0]).length();
        } else if (name.equals("contains") && n == 2) {
            return toString(v[0]).contains(toString(v[1]));
        } else if (name.equals("starts-with") && n == 2) {
            return toString(v[0]).startsWith(toString(v[1]));
        } else if (name.equals("ends-with") && n == 2) {
            return toString(v[0]).endsWith(toString(v[1]));
        } else if (name.equals("substring") && (n == 2 || n == 3)) {
            // XPath: 1-based start and a length, both rounded
            String s = toString(v[0]);
            // Trace substring('12345', 1.5, 2.6): start = 2, end = 2 + 3 = 5, from = 2, to =
            // min(6, 5) = 5, and the result is chars 2 to 4, '234'.
            double start = Math.round(toNumeric(v[1]));
            double end = n == 3 ? start + Math.round(toNumeric(v[2])) : Double.POSITIVE_INFINITY;
            int from = (int) Math.max(1, start);
            int to = (int) Math.min(s.length() + 1, end);
            return from >= to ? "" : s.substring(from - 1, to - 1);
        } else if (name.equals("substr") && (n == 2 || n == 3)) {
            // XForms: 0-based start and end index
            String s = toString(v[0]);
            // Both indexes are clamped to the text, and an end below the start gives "":
            // substr('hello', 1, 3) is 'el'. A NaN index becomes 0 through intValue().
            int from = Math.max(0, Math.min(s.length(), toInt(v[1]).intValue()));
            int to = n == 3 ? Math.max(from, Math.min(s.length(), toInt(v[2]).intValue())) : s.length();
            return s.substring(from, to);
        } else if (name.equals("substring-before") && n == 2) {
            String s = toString(v[0]);
            // An empty search text is found at 0, so substring-before gives "" and substring-after
            // gives the whole text.
            int i = s.indexOf(toString(v[1]));
            return i < 0 ? "" : s.substring(0, i);
        } else if (name.equals("substring-after") && n == 2) {
            String s = toString(v[0]);
            String t = toString(v[1]);
            int i = s.indexOf(t);
            return i < 0 ? "" : s.substring(i + t.length());
        } else if (name.equals("normalize-space") && n == 1) {
            // Trims first so that leading and trailing runs vanish instead of turning into one
            // space.
            return toString(v[0]).trim().replaceAll("\\s+", " ");
        } else if (name.equals("trim") && n == 1) {
            return toString(v[0]).trim();
        } else if (name.equals("translate") && n == 3) {
            return translate(toString(v[0]), toString(v[1]), toString(v[2]));
        } else if (name.equals("upper-case") && n == 1) {
            return toString(v[0]).toUpperCase();
        } else if (name.equals("lower-case") && n == 1) {
            return toString(v[0]).toLowerCase();
        } else if (name.equals("selected") && n == 2) {
            // Padding both sides with spaces forces whole-item matches: selected('a bc', 'b') is
            // false, selected('a bc', 'bc') is true.
            return (" " + toString(v[0]).trim() + " ").contains(" " + toString(v[1]).trim() + " ");
        } else if (name.equals("count-selected") && n == 1) {
            String s = toString(v[0]).trim();
            // Checked first because splitting "" yields one element, which would count an empty
            // answer as one.
            return s.length() == 0 ? 0.0 : (double) s.split("\\s+").length;
        } else if (name.equals("selected-at") && n == 2) {
            String[] items = toString(v[0]).trim().split("\\s+");
            // The index is 0-based; a non-numeric index converts to 0 and so picks the first item.
            int i = toInt(v[1]).intValue();
            return i >= 0 && i < items.length ? items[i] : "";
        } else if (name.equals("join") && n >= 1) {
            StringBuilder sb = new StringBuilder();
            // The first argument is the separator and is not part of the values. join(', ',
            // /r/name) over three rows a, b, c gives 'a, b, c'.
            Vector<Object> vals = values(model, ec, 1);
            for (int i = 0; i < vals.size(); i++) {
                sb.append(i == 0 ? "" : toString(v[0])).append(toString(vals.elementAt(i)));
            }
            return sb.toString();
        } else if (name.equals("coalesce") && n == 2) {
            // Returns the second argument as it is, even when it is empty too. The number 0 is not
            // empty.
            return isEmpty(v[0]) ? v[1] : v[0];
        } else if (name.equals("isEmpty") && n == 1) {
            return isEmpty(v[0]);
        } else if (name.equals("regex") && n == 2) {
            // find() searches for a match anywhere, so regex('ab1', '[0-9]') is true. A bad
            // pattern throws PatternSyntaxException from compile.
            return Pattern.compile(toString(v[1])).matcher(toString(v[0])).find();
        } else if (name.equals("today") && n == 0) {
            return DateUtils.roundDate(new Date());
        } else if (name.equals("now") && n == 0) {
            // A DateTime rather than a plain Date, so toString keeps the time of day.
            return new DateTime(new Date().getTime());
        } else if (name.equals("date") && n == 1) {
            return toDate(v[0]);
        } else if (name.equals("format-date") && n == 2) {
            Date d = toDate(v[0]);
            return d == null ? "" : formatDate(d, toString(v[1]));
        } else if (name.equals("year") && n == 1) {
            return dateField(v[0], Calendar.YEAR, 0);
        } else if (name.equals("month") && n == 1) {
            // Calendar.MONTH counts from 0, so the 1 added here makes January "1". weekday gives
            // Sunday 1 to Saturday 7.
            return dateField(v[0], Calendar.MONTH, 1);
        } else if (name.equals("day") && n == 1) {
            return dateField(v[0], Calendar.DAY_OF_MONTH, 0);
        } else if (name.equals("weekday") && n == 1) {
            return dateField(v[0], Calendar.DAY_OF_WEEK, 0);
        } else if (name.equals("monthName") && n == 1) {
            Date d = toDate(v[0]);
            // Always English names, whatever the device locale.
            return d == null ? "" : new SimpleDateFormat("MMMM", Locale.ENGLISH).format(d);
        } else if (name.equals("dayName") && n == 1) {
            Date d = toDate(v[0]);
            return d == null ? "" : new SimpleDateFormat("EEEE", Locale.ENGLISH).format(d);
        } else if (name.equals("getWeekEndingDate") && n <= 2) {
            Date d = n == 0 ? new Date() : toDate(v[0]);
            // No arguments means today and Saturday. A day outside 1 to 7, or text that is not a
            // date, gives "". A date already on the end day is returned as it is.
            int endDay = n == 2 ? toInt(v[1]).intValue() : Calendar.SATURDAY;
            return d == null || endDay < Calendar.SUNDAY || endDay > Calendar.SATURDAY ? "" : weekEnding(d, endDay);
        } else if (name.startsWith("duration") && n == 2) {
            // Any name beginning with "duration" takes this branch, and a variant that duration()
            // does not know throws there.
            return duration(name, v[0], v[1]);
        } else if (name.equals("receivedText") && n == 1) {
            return toString(v[0]);
        } else if (name.equals("autoStamp") && n == 1) {
            // the trigger's value as text: the stamp itself is made by the form's listener
            return toString(v[0]);
        } else if (name.equals("autoRunModify") && n == 1) {
            // Passes the value through unconverted, so paths and numbers keep their types.
            return v[0];
        } else if (name.equals("parseCount") && (n == 1 || n == 2)) {
            String s = toString(v[0]);
            String sep = n == 2 ? toString(v[1]) : ",";
            int count = 0;
            // Pattern.quote makes the separator literal, so '.' or '|' work. Empty parts are not
            // counted: 'a,,b,' gives 2 and '' gives 0.
            for (String part : s.split(Pattern.quote(sep), -1)) {
                count += part.trim().length() > 0 ? 1 : 0;
            }
            return (double) count;
        } else if (name.equals("joincond")) {
            return joinCondition(v);
        } else if (name.equals("MobileID") && n == 0) {
            Context c = appContext(model);
            // Without a Context, for example when no form is attached, the device values come back
            // as "".
            return c == null ? "" : emptyIfNull(CommonUtils.getInstance().getMobileID(c));
        } else if (name.equals("NickName") && n == 0) {
            Context c = appContext(model);
            return c == null ? "" : emptyIfNull(CommonUtils.getInstance().getMobileNickname(c));
        } else if (name.equals("DeviceID") && n == 0) {
            return emptyIfNull(PropertyManager.getSingularProperty("deviceid"));
        } else if (name.equals("variable") && n == 1) {
            Context c = appContext(model);
            return c == null ? "" : emptyIfNull(CustomLayoutUtils.getInstance().getUserVariableValue(c, toString(v[0])));
        } else if (name.equals("fillFirstMatch") && n == 2) {
            return fillFirstMatch(model, ec, v);
        } else if ((name.equals("fillLUDestination") || name.equals("fillLUDestinationTable")) && (n == 1 || n == 2)) {
            return fillLUDestination(model, ec, v);
        } else if (name.startsWith("autoNumOnDevice") || name.startsWith("scheduleStart")) {
            // values that only the server hands out (device counters, dispatch schedule)
            return new NotApply();
        }
        // Reached for unknown names and for known names with an argument count that no branch
        // accepts, such as round with three arguments.
        throw new IllegalArgumentException("unknown function or wrong argument count: " + name + "/" + n);
    }

    // ---- helpers of single functions

    /** The node references an expression stands for: a path's nodes, or a Vector result. */
    static Vector<TreeReference> nodeset(XPathExpression x, FormInstance model, EvaluationContext ec) {
        // A path yields its references, not their values. Any other expression counts only through
        // a Vector result: elements that are not TreeReference are dropped, and a scalar result
        // gives an empty set.
        if (x instanceof XPathPathExpr) {
            return ((XPathPathExpr) x).evalNodeset(model, ec);
        }
        Vector<TreeReference> refs = new Vector<TreeReference>();
        Object o = x.eval(model, ec);
        if (o instanceof Vector) {
            for (Object r : (Vector) o) {
                if (r instanceof TreeReference) {
                    refs.addElement((TreeReference) r);
                }
            }
        }
        return refs;
    }

    /** The values of all arguments from index from on, paths taken node by node. */
    private Vector<Object> values(FormInstance model, EvaluationContext ec, int from) {
        Vector<Object> vals = new Vector<Object>();
        for (int i = from; i < args.length; i++) {
            // Paths are expanded into one value per matching node; any other argument adds exactly
            // one value.
            if (args[i] instanceof XPathPathExpr) {
                for (TreeReference r : nodeset(args[i], model, ec)) {
                    vals.addElement(XPathPathExpr.getRefValue(model, r));
                }
            } else {
                vals.addElement(args[i].eval(model, ec));
            }
        }
        return vals;
    }

    private Vector<Object> values(FormInstance model, EvaluationContext ec) {
        return values(model, ec, 0);
    }

    private static Double minMax(boolean max, Vector<Object> vals) {
        // NaN marks "no value yet", so no values give NaN. Any value that is not a number also
        // ends in NaN: max(3, 'x', 5) is NaN.
        double r = Double.NaN;
        for (Object o : vals) {
            double d = toNumeric(o);
            if (Double.isNaN(d)) {
                return Double.NaN;
            }
            r = Double.isNaN(r) ? d : max ? Math.max(r, d) : Math.min(r, d);
        }
        return r;
    }

    private Vector<TreeReference> refs(FormInstance model, EvaluationContext ec) {
        Vector<TreeReference> refs = new Vector<TreeReference>();
        for (XPathExpression a : args) {
            refs.addAll(nodeset(a, model, ec));
        }
        return refs;
    }

    /** One more than the largest number held by the nodes at path (the column of a repeat), from 1. */
    private static Double autoNumber(FormInstance model, EvaluationContext ec, String path) {
        // The count starts at 0, so the first row gets 1. genericize lets every repeat instance
        // expand, and the current node is skipped so its own value is ignored: rows holding 1, 2
        // and 5 give 6. A path that fails to parse or is not a plain path is caught and gives 1.
        double max = 0;
        try {
            TreeReference ref = ((XPathPathExpr) XPathParser.parse(path)).getReference().genericize();
            for (Object r : model.expandReference(ref)) {
                if (r.equals(ec.getContextRef())) {
                    continue;
                }
                double d = toNumeric(XPathPathExpr.getRefValue(model, (TreeReference) r));
                if (!Double.isNaN(d)) {
                    max = Math.max(max, d);
                }
            }
        } catch (Exception e) {
            System.out.println("autoNumber: bad path " + path);
        }
        return max + 1;
    }

    private static String translate(String s, String from, String to) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // indexOf takes the first occurrence, so a repeated from-char uses its first mapping.
            // From-chars past the end of to are dropped: translate('abc', 'abc', 'AB') is 'AB'.
            int i = from.indexOf(c);
            if (i < 0) {
                sb.append(c);
            } else if (i < to.length()) {
                sb.append(to.charAt(i));
            }
        }
        return sb.toString();
    }

    private static boolean isEmpty(Object o) {
        // Whitespace-only text and NotApply count as empty; numbers, including 0, never do.
        return o == null || o instanceof NotApply || (o instanceof Vector && ((Vector) o).isEmpty())
                || (o instanceof String && ((String) o).trim().length() == 0);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /** A date from a Date, a day count, or text in any form DateUtils reads; null otherwise. */
    private static Date toDate(Object o) {
        // A number is taken as whole days since the epoch, rounded down, so 1.5 is day 1. Anything
        // else, answers included, is converted to text and parsed.
        if (o instanceof Date) {
            return (Date) o;
        } else if (o instanceof Double || o instanceof BigDecimal) {
            double d = toNumeric(o);
            return Double.isNaN(d) ? null : DateUtils.dateFromDays((int) Math.floor(d));
        }
        return DateUtils.parseDateTimeN(toString(o));
    }

    /** XForms format-date: %Y %y %m %n %b %d %e %a %H %h %M %S %3 %p; any other text is kept. */
    private static String formatDate(Date d, String f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            // A lone '%' at the end is kept. An unknown code keeps only its letter, so '%%' gives
            // '%'. Example: '%d/%m/%Y' maps to dd, MM and yyyy in turn, with each code formatted
            // on its own.
            if (c != '%' || i == f.length() - 1) {
                sb.append(c);
                continue;
            }
            char k = f.charAt(++i);
            String p = k == 'Y' ? "yyyy" : k == 'y' ? "yy" : k == 'm' ? "MM" : k == 'n' ? "M" : k == 'b' ? "MMM"
                    : k == 'd' ? "dd" : k == 'e' ? "d" : k == 'a' ? "EEE" : k == 'H' ? "HH" : k == 'h' ? "H"
                    : k == 'M' ? "mm" : k == 'S' ? "ss" : k == '3' ? "SSS" : k == 'p' ? "aa" : null;
            sb.append(p == null ? String.valueOf(k) : new SimpleDateFormat(p, Locale.ENGLISH).format(d));
        }
        return sb.toString();
    }

    /** A calendar field of a date as text (months from 1); "" when it is not a date. */
    private static String dateField(Object o, int field, int add) {
        Date d = toDate(o);
        if (d == null) {
            return "";
        }
        // Uses the default time zone, so the same instant can give a different day on devices in
        // different zones.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return String.valueOf(c.get(field) + add);
    }

    /** The first day on or after d that is the given week day (1 Sunday ... 7 Saturday). */
    private static Date weekEnding(Date d, int endDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.roundDate(d));
        // Ends within six steps because the caller has already limited endDay to 1 to 7.
        while (c.get(Calendar.DAY_OF_WEEK) != endDay) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }

    /**
     * The time from start to end: durationTotalHours in hours, durationTotalMinutes in minutes,
     * durationHour the whole hours and durationMinutes the minutes beyond them. An end time of
     * day earlier than the start counts as the next day. NotApply when either is not a time.
     */
    private static Object duration(String name, Object start, Object end) {
        Date s = toDate(start);
        Date e = toDate(end);
        if (s == null || e == null) {
            return new NotApply();
        }
        long ms = e.getTime() - s.getTime();
        // Trace start 22:00 and end 01:30 on the same day: ms is -20.5 h, which is under a day, so
        // 24 h is added to give 3.5 h. That yields 210 minutes, durationHour 3, durationMinutes 30
        // and durationTotalHours 3.5. Gaps of a day or more stay negative.
        if (ms < 0 && Math.abs(ms) < 24L * 3600 * 1000) {
            ms += 24L * 3600 * 1000;
        }
        // Rounding to whole minutes before splitting makes 59.6 minutes count as 1 hour and 0
        // minutes.
        long minutes = Math.round(ms / 60000.0);
        if (name.equals("durationTotalHours")) {
            return minutes / 60.0;
        } else if (name.equals("durationTotalMinutes")) {
            return (double) minutes;
        } else if (name.equals("durationHour")) {
            return (double) (minutes / 60);
        } else if (name.equals("durationMinutes")) {
            return (double) (minutes % 60);
        }
        throw new IllegalArgumentException("unknown function " + name);
    }

    /**
     * Lookup filters: joincond('column', value, ...) gives column to value (as text); a single
     * argument is a ready SQL condition. The whole condition is also kept as SQL text under
     * RETRIEVED_CONDITION.
     */
    private static Hashtable<String, String> joinCondition(Object[] v) {
        Hashtable<String, String> filters = new Hashtable<String, String>();
        StringBuilder sql = new StringBuilder();
        // With one argument, that text is both the ready condition and the retrieved SQL.
        if (v.length == 1) {
            filters.put(JOINED_CONDITION, toString(v[0]));
            sql.append(toString(v[0]));
        }
        // Arguments are read in pairs, and a trailing odd argument after the first pair is
        // ignored. A repeated column keeps its last value in the table but appears twice in the
        // SQL.
        for (int i = 0; i + 1 < v.length; i += 2) {
            String col = toString(v[i]);
            String val = toString(v[i + 1]);
            filters.put(col, val);
            // Single quotes in the value are doubled for the SQL text: joincond('city', "O'Hara")
            // gives trim(city) = 'O''Hara'. The column name is inserted as given.
            sql.append(sql.length() == 0 ? "" : " AND ").append("trim(").append(col).append(") = '").append(val.replace("'", "''")).append("'");
        }
        filters.put(RETRIEVED_CONDITION, sql.toString());
        return filters;
    }

    private static FormEntryModel entryModel(FormInstance model) {
        TreeElement root = model.getRoot();
        // Null when the instance has no root, so callers must handle a missing model.
        return root == null ? null : root.getModel(root);
    }

    private static Context appContext(FormInstance model) {
        FormEntryModel m = entryModel(model);
        FormDef f = m == null ? null : m.getForm();
        // Null if any link is missing; the functions that use it then return "" or NotApply.
        return f == null ? null : f.appContext;
    }

    /** fillFirstMatch(trigger, 'lookup column'): the first lookup record's value for the trigger's lookup. */
    private Object fillFirstMatch(FormInstance model, EvaluationContext ec, Object[] v) {
        Context c = appContext(model);
        // args[0] is evaluated again as a node set, because the lookup needs the trigger's
        // reference and not only its value; it must match exactly one node.
        Vector<TreeReference> trigger = nodeset(args[0], model, ec);
        if (c == null || trigger.size() != 1) {
            return new NotApply();
        }
        IAnswerData a = LookupUtils.getInstance().fillFirstMatch(c, entryModel(model), toString(v[1]), trigger.elementAt(0));
        return a == null ? new NotApply() : a.getDisplayText();
    }

    /**
     * fillLUDestination(trigger[, 'table']): the lookup record found by the trigger's value, as a
     * table of destination values by generic reference.
     */
    private Object fillLUDestination(FormInstance model, EvaluationContext ec, Object[] v) {
        Context c = appContext(model);
        Vector<TreeReference> trigger = nodeset(args[0], model, ec);
        // An empty trigger value also gives NotApply, so no lookup runs for unanswered questions.
        if (c == null || trigger.size() != 1 || isEmpty(v[0])) {
            return new NotApply();
        }
        Object r = LookupUtils.getInstance().getDestinationValue(c, entryModel(model), trigger.elementAt(0), ec.getContextRef(),
                toString(v[0]), v.length > 1 ? toString(v[1]) : null);
        return r == null ? new NotApply() : r;
    }

    /**
     * Asks for the next device auto-number of a question. Device counters are handed out by the
     * server, and no call for them exists in this app, so FormDef.autoNumOnDeviceJson is left as
     * it is and callers fall back to the local autoNumber().
     */
    public static void requestAutoNumOnDevice(FormInstance model, String name) {
        System.out.println("requestAutoNumOnDevice " + name + ": no device counter service, local numbering applies");
    }

    /** True when a calculation uses a function whose result is a number given as text (year(), month()...). */
    public static boolean isYearNumberAsTextFunction(String calculate) {
        return usesFunction(calculate, NUMBER_AS_TEXT_FUNCTIONS);
    }

    /** True when a calculation uses a month or day name function. */
    public static boolean isYearNameFunction(String calculate) {
        return usesFunction(calculate, NAME_FUNCTIONS);
    }

    private static boolean usesFunction(String calculate, String[] names) {
        if (calculate == null) {
            return false;
        }
        try {
            // Text that does not parse counts as not using the functions.
            return findFunction(XPathParser.parse(calculate), names);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- conversions

    /**
     * A number: Double and BigDecimal as they are, true/false as 1/0, a date as local days since
     * 1970-01-01 (with the time of day as a fraction), text when it is a plain decimal number,
     * NaN otherwise.
     */
    public static Double toNumeric(Object o) {
        // Double is checked first; any other Number, such as Integer or BigDecimal, goes through
        // doubleValue.
        if (o instanceof Double) {
            return (Double) o;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1.0 : 0.0;
        } else if (o instanceof Date) {
            return DateUtils.daysSinceEpoch((Date) o);
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            // Only plain decimals after trimming: '12', '-3.', '.5' and '+4.25' are read, while
            // '1e3', '1,000' and '' give NaN.
            if (s.matches("[-+]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
                return Double.parseDouble(s);
            }
        } else if (o instanceof IAnswerData) {
            // Answers are unpacked to their stored value and then converted recursively.
            return toNumeric(XPathPathExpr.unpackValue((IAnswerData) o));
        }
        return Double.NaN;
    }

    /** toNumeric cut toward zero; NaN and infinities stay. */
    public static Double toInt(Object o) {
        double d = toNumeric(o);
        // Casting to long cuts toward zero: -2.7 gives -2 and 2.7 gives 2.
        return Double.isNaN(d) || Double.isInfinite(d) ? d : (double) (long) d;
    }

    /** XPath truth: non-zero numbers, non-empty text and node sets, any date, true. */
    public static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Double || o instanceof BigDecimal) {
            double d = toNumeric(o);
            // NaN is false, as in XPath, even though NaN != 0.
            return d != 0 && !Double.isNaN(d);
        } else if (o instanceof String) {
            // Any non-empty text is true, including 'false' and '0'.
            return ((String) o).length() > 0;
        } else if (o instanceof Vector) {
            return !((Vector) o).isEmpty();
        } else if (o instanceof Hashtable) {
            return !((Hashtable) o).isEmpty();
        }
        // null and NotApply fall through to false.
        return o instanceof Date || o instanceof IAnswerData;
    }

    /**
     * Text: whole numbers without ".0", dates in the XForms forms (date-times and times with the
     * time of day), answers as their stored text.
     */
    public static String toString(Object o) {
        if (o == null || o instanceof NotApply) {
            return "";
        } else if (o instanceof Double) {
            double d = (Double) o;
            if (Double.isNaN(d)) {
                return "NaN";
            } else if (Double.isInfinite(d)) {
                return d > 0 ? "Infinity" : "-Infinity";
            }
            // A whole number below 1e15 is printed without '.0', so 3.0 gives '3' and -0.0 gives
            // '0'. Other values use plain notation, so 2.5 gives '2.5' and no exponent ever
            // appears.
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : BigDecimal.valueOf(d).toPlainString();
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        } else if (o instanceof DateTime) {
            // DateTime is checked before the plain Date branch, which would otherwise drop its
            // time of day.
            return DateUtils.formatDateTime((Date) o, DateUtils.FORMAT_ISO8601);
        } else if (o instanceof Date) {
            return DateUtils.formatDate((Date) o, DateUtils.FORMAT_ISO8601);
        } else if (o instanceof IAnswerData) {
            return emptyIfNull(((IAnswerData) o).getDisplayText());
        } else if (o instanceof Vector) {
            StringBuilder sb = new StringBuilder();
            for (Object e : (Vector) o) {
                // Each element uses its own toString(), not this conversion, and the elements are
                // joined with single spaces.
                sb.append(sb.length() == 0 ? "" : " ").append(e);
            }
            return sb.toString();
        }
        return o.toString();
    }

    /** The time of day of time, on the day of date (today when date is null). */
    public static Date replaceDate(Date time, Date date) {
        Calendar t = Calendar.getInstance();
        // Uses the default time zone for both calendars.
        t.setTime(time);
        Calendar c = Calendar.getInstance();
        // Only hour, minute, second and millisecond are copied over; year, month and day come from
        // date.
        c.setTime(date == null ? new Date() : date);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
        return c.getTime();
    }

    // ---- object

    public String toString() {
        // A debugging form listing the name and each argument's own toString.
        StringBuilder sb = new StringBuilder("{func-expr:").append(id).append(",{");
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ",").append(args[i]);
        }
        return sb.append("}}").toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof XPathFuncExpr)) {
            return false;
        }
        XPathFuncExpr x = (XPathFuncExpr) o;
        // Arrays.equals compares arguments one by one with equals, so structurally equal calls are
        // equal; hashCode below uses the same parts.
        return id.equals(x.id) && java.util.Arrays.equals(args, x.args);
    }

    public int hashCode() {
        return id.hashCode() * 31 + java.util.Arrays.hashCode(args);
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Must mirror writeExternal's order: the name text, then the argument count, then each
        // tagged argument.
        id = new XPathQName(ExtUtil.readString(in));
        args = new XPathExpression[ExtUtil.readInt(in)];
        for (int i = 0; i < args.length; i++) {
            args[i] = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeString(out, id.toString());
        // The count is written before the arguments so that readExternal can size the array.
        ExtUtil.writeNumeric(out, args.length);
        for (XPathExpression a : args) {
            ExtUtil.write(out, new ExtWrapTagged(a));
        }
    }
}
