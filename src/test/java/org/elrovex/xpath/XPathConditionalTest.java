/*
 * Checks the XPath conditional engine end to end: parsing, operator precedence, comparisons, paths
 * with predicates and context, the built-in and form functions, trigger collection, serialization
 * and syntax errors. Each test evaluates expressions against one fixed form instance built by
 * instance(), from the root or from a chosen repeat row given by row(). text() turns results into
 * strings, so assertions can compare plain text where the raw type varies.
 */
package org.elrovex.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.junit.Test;

public class XPathConditionalTest {
    /**
     * Built fresh for each test instance, so no test can change another's answers.
     */
    private final FormInstance inst = instance();

    /**
     * Makes one answered leaf with the given data type code and value.
     */
    private static TreeElement leaf(String name, int type, IAnswerData v) {
        TreeElement e = new TreeElement(name, 0);
        e.dataType = type;
        e.setValue(v);
        return e;
    }

    /** /data: n=5, name=Bob, d=2024-03-15 (date), dt (date-time), price=2.50, empty, sel="a c", items rows (id, qty). */
    private static FormInstance instance() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so the date has no time and the date-time carries only the
        // hour and minute set below.
        c.clear();
        // Calendar months count from zero, so 2 is the third month.
        c.set(2024, 2, 15);
        TreeElement data = new TreeElement("data", 0);
        data.addChild(leaf("n", 2, new LongData(5)));
        data.addChild(leaf("name", 1, new StringData("Bob")));
        data.addChild(leaf("d", 4, new DateData(c.getTime())));
        c.set(2024, 2, 15, 13, 30);
        data.addChild(leaf("dt", 6, new DateTimeData(c.getTime())));
        data.addChild(leaf("price", 3, new BigDecimalData(new BigDecimal("2.50"))));
        data.addChild(leaf("empty", 1, null));
        data.addChild(leaf("sel", 8, new StringData("a c")));
        String[][] rows = {{"x", "2"}, {"y", "7"}, {"z", "1"}};
        for (int i = 0; i < rows.length; i++) {
            // Each row gets its position as multiplicity and is marked repeatable, so paths
            // through items see three rows.
            TreeElement row = new TreeElement("items", i);
            row.repeatable = true;
            row.addChild(leaf("id", 1, new StringData(rows[i][0])));
            row.addChild(leaf("qty", 2, new LongData(Long.parseLong(rows[i][1]))));
            data.addChild(row);
        }
        return new FormInstance(data);
    }

    private Object eval(String xpath, TreeReference context) throws XPathSyntaxException {
        // The context reference is where relative paths and current() start.
        return new XPathConditional(xpath).evalRaw(inst, new EvaluationContext(null, context));
    }

    private Object eval(String xpath) throws XPathSyntaxException {
        return eval(xpath, TreeReference.rootRef());
    }

    private String text(String xpath) throws XPathSyntaxException {
        return XPathFuncExpr.toString(eval(xpath));
    }

    /**
     * Reference to the qty of the row with multiplicity i, counted from zero, so row(1) is the "y"
     * row.
     */
    private static TreeReference row(int i) {
        TreeReference r = TreeReference.rootRef();
        r.add("data", 0);
        r.add("items", i);
        r.add("qty", 0);
        return r;
    }

    @Test
    public void operatorPrecedence() throws Exception {
        assertEquals(7.0, eval("1 + 2 * 3"));
        assertEquals(9.0, eval("(1 + 2) * 3"));
        assertEquals(1.0, eval("7 mod 3"));
        // Division groups from the left: 10 div 2 is 5, then div 2 gives 2.5.
        assertEquals(2.5, eval("10 div 2 div 2"));
        assertEquals(-1.0, eval("-2 + 1"));
        // ^ binds tighter than *: 3 ^ 2 is 9, times 2 is 18.
        assertEquals(18.0, eval("2 * 3 ^ 2"));
        // and binds tighter than or: the and-part is false, but 1 = 1 makes the whole true.
        assertEquals(Boolean.TRUE, eval("1 = 1 or 1 = 2 and 1 = 3"));
        assertEquals(Boolean.TRUE, eval("1 + 1 = 2 and 3 > 2"));
        assertEquals(Boolean.TRUE, eval("/data/n*2 = 10"));
    }

    @Test
    public void comparisonsAcrossNumbersStringsAndDates() throws Exception {
        assertEquals(Boolean.TRUE, eval("/data/n > 4.5"));
        // A number compared with a string converts the string, so '5' equals 5.
        assertEquals(Boolean.TRUE, eval("/data/n = '5'"));
        assertEquals(Boolean.TRUE, eval("/data/price = 2.5"));
        assertEquals(Boolean.TRUE, eval("/data/name = 'Bob'"));
        // String comparison is case-sensitive.
        assertEquals(Boolean.TRUE, eval("/data/name != 'bob'"));
        assertEquals(Boolean.TRUE, eval("/data/empty = ''"));
        // A date compared with a string parses the string as a date.
        assertEquals(Boolean.TRUE, eval("/data/d < '2024-03-16'"));
        assertEquals(Boolean.TRUE, eval("/data/d >= date('2024-03-15')"));
        // Month/day/year text with a time is accepted against a date-time; the stored half past
        // one is after one o'clock.
        assertEquals(Boolean.TRUE, eval("/data/dt > '03/15/2024 13:00:00'"));
        assertEquals(Boolean.FALSE, eval("/data/dt > '2024-03-15T14:00:00'"));
        // < compares numbers, and neither string is a number, so the result is false.
        assertEquals(Boolean.FALSE, eval("'abc' < 'abd'"));
    }

    @Test
    public void pathsWithPredicatesAndContext() throws Exception {
        assertEquals(7.0, eval("/data/items[id = 'y']/qty"));
        // Predicate positions count from one, so [3] is the "z" row.
        assertEquals("z", eval("/data/items[3]/id"));
        // Only the rows with qty 2 and 7 pass.
        assertEquals(2.0, eval("count(/data/items[qty > 1])"));
        // last() is 3, so the predicate picks position 2.
        assertEquals("y", eval("/data/items[position() = last() - 1]/id"));
        // inside a row, a path to a sibling means the same row
        assertEquals("y", eval("../id", row(1)));
        // An absolute path into the repeat, evaluated inside a row, resolves to that row.
        assertEquals("y", eval("/data/items/id", row(1)));
        // From row(2), current()/../qty is 1, and only the "z" row has qty 1.
        assertEquals(Boolean.TRUE, eval("/data/items[qty = current()/../qty]/id = 'z'", row(2)));
        // Several matching nodes outside a row come back as a Vector.
        assertTrue(eval("/data/items/id") instanceof Vector);
        // A path to no node gives the empty string.
        assertEquals("", eval("/data/nothing"));
    }

    @Test
    public void nodeTestAfterASlashSelectsTheChildren() throws Exception {
        // The second row has two children, id and qty.
        assertEquals(2.0, eval("count(/data/items[2]/node())"));
    }

    @Test
    public void stringFunctions() throws Exception {
        assertEquals("Bob-5", text("concat(/data/name, '-', /data/n)"));
        assertEquals("3", text("string-length(/data/name)"));
        assertEquals("ob", text("substring(/data/name, 2)"));
        // substr counts from zero with an exclusive end, unlike substring which counts from one.
        assertEquals("Bo", text("substr(/data/name, 0, 2)"));
        assertEquals("true", text("contains(/data/name, 'ob') and starts-with('abc', 'a')"));
        assertEquals("a b", text("normalize-space('  a   b ')"));
        // Each character maps to its position in the replacement: b to B, o to O.
        assertEquals("BOB", text("translate(/data/name, 'bo', 'BO')"));
        assertEquals("true", text("regex(/data/name, '^B.b$')"));
        assertEquals("a|c|X|y", text("concat(substring-before('a-b', '-'), '|', trim(substring-after(' b- c ', '-')), '|', "
                + "upper-case('x'), '|', lower-case('Y'))"));
        assertEquals(Boolean.TRUE, eval("ends-with(/data/name, 'ob') and receivedText(/data/n) = '5'"));
    }

    @Test
    public void numericAndAggregateFunctions() throws Exception {
        assertEquals(10.0, eval("sum(/data/items/qty)"));
        assertEquals(3.0, eval("count(/data/items)"));
        assertEquals(7.0, eval("max(/data/items/qty)"));
        // The second argument is the number of decimal places kept.
        assertEquals(2.57, eval("round(2.5678, 2)"));
        // int truncates toward zero.
        assertEquals(-2.0, eval("int(-2.7)"));
        assertEquals(Double.NaN, eval("number('x')"));
        assertEquals(1.0, eval("min(/data/items/qty)"));
        // A non-numeric argument makes max NaN.
        assertEquals(Double.NaN, eval("max(/data/items/qty, 'x')"));
        // Worked: 2 + 2 + 1 + 8 - 1 is 12.
        assertEquals(12.0, eval("abs(-2) + floor(2.7) + ceiling(0.2) + pow(2, 3) - 1"));
        assertEquals("true", text("boolean-from-string('1') and not(false()) and true()"));
    }

    @Test
    public void selectValueFunctions() throws Exception {
        assertEquals(Boolean.TRUE, eval("selected(/data/sel, 'c')"));
        assertEquals(Boolean.FALSE, eval("selected(/data/sel, 'b')"));
        // The value is split on spaces into "a" and "c".
        assertEquals(2.0, eval("count-selected(/data/sel)"));
        // selected-at counts from zero, so index 1 is "c".
        assertEquals("c", eval("selected-at(/data/sel, 1)"));
        assertEquals("x,y,z", eval("join(',', /data/items/id)"));
    }

    @Test
    public void conditionalAndEmptyFunctions() throws Exception {
        assertEquals("big", eval("if(/data/n > 3, 'big', 'small')"));
        // An if without an else whose condition is false gives NotApply, not an empty string.
        assertTrue(eval("if(/data/n > 9, 'big')") instanceof XPathFuncExpr.NotApply);
        assertEquals("dflt", eval("coalesce(/data/empty, 'dflt')"));
        assertEquals(Boolean.TRUE, eval("isEmpty(/data/empty)"));
        // ifSkip gives the path text of the chosen branch, not its value.
        assertEquals("/data/name", eval("ifSkip(/data/n = 5, /data/name, /data/d)"));
        // Empty entries are not counted, so 'a,b,,' counts 2.
        assertEquals(2.0, eval("parseCount('a,b,,')"));
        Hashtable filters = (Hashtable) eval("joincond('col', /data/name)");
        assertEquals("Bob", filters.get("col"));
        // joincond returns a map of column to value plus a built condition under
        // RETRIEVED_CONDITION.
        assertEquals("trim(col) = 'Bob'", filters.get(XPathFuncExpr.RETRIEVED_CONDITION));
    }

    @Test
    public void dateFunctions() throws Exception {
        assertEquals("2024-03-15", text("format-date(/data/d, '%Y-%m-%d')"));
        // %e and %n are day and month without padding, %y is a two-digit year.
        assertEquals("15/3/24", text("format-date(/data/d, '%e/%n/%y')"));
        // Adding 24 to the date moves it one day on.
        assertEquals("2024-03-16", text("date(/data/d + 24)"));
        assertEquals(2.0, eval("durationTotalHours('10:00', '12:00')"));
        // durationMinutes gives only the minutes part of two and a half hours.
        assertEquals(30.0, eval("durationMinutes('2024-03-15T10:00:00', '2024-03-15T12:30:00')"));
        // The week ends on the day after this Friday.
        assertEquals("2024-03-16", text("getWeekEndingDate(/data/d)"));
        assertEquals("3", text("month(/data/d)"));
        // weekday gives 6 for this Friday, so Sunday counts as 1.
        assertEquals("2024/15/6 March Friday", text("concat(year(/data/d), '/', day(/data/d), '/', weekday(/data/d), ' ', "
                + "monthName(/data/d), ' ', dayName(/data/d))"));
        assertEquals(2.0, eval("durationHour('10:00', '12:30')"));
        // Unlike durationHour, the total counts the whole span in minutes: 2 hours 30 gives 150.
        assertEquals(150.0, eval("durationTotalMinutes('10:00', '12:30')"));
        // an end earlier in the day than the start is on the next day
        assertEquals(4.0, eval("durationTotalHours('22:00', '02:00')"));
        Date today = (Date) eval("today()");
        // today() carries no time part.
        assertEquals(0, today.getHours());
        assertTrue(eval("now()") instanceof org.elrovex.core.model.data.DateTime);
    }

    /**
     * The timeout stops the test if an empty weekday argument makes the evaluation loop.
     */
    @Test(timeout = 10000)
    public void weekEndingOfAnUnansweredWeekDayIsEmpty() throws Exception {
        assertEquals("", text("getWeekEndingDate(/data/d, /data/empty)"));
    }

    @Test
    public void formFunctionsWithoutTheApp() throws Exception {
        // the next number of a repeat column leaves out the row being numbered
        assertEquals(3.0, eval("autoNumber('/data/items/qty')", row(1)));
        // The result is a Vector with four entries.
        assertEquals(4, ((Vector) eval("autoStamp(/data/n, /data/items/id)")).size());
        // values only the app or the server hands out do not apply here
        for (String f : new String[] {"fillLUDestination(/data/name)", "fillFirstMatch(/data/name, 'NAME')", "scheduleStartDate()"}) {
            assertTrue(f, eval(f) instanceof XPathFuncExpr.NotApply);
        }
        // An unset variable gives the empty string.
        assertEquals("", eval("variable('Region')"));
        try {
            // round takes at most two arguments, so a third throws.
            eval("round(1, 2, 3)");
            fail();
        } catch (IllegalArgumentException expected) {
            // unknown function or wrong argument count
        }
    }

    @Test
    public void triggersAndFunctionSearch() throws Exception {
        XPathConditional c = new XPathConditional("if(/data/n > 1, ../qty, sum(/data/items[id = current()/../id]/qty))");
        Vector triggers = c.getTriggers();
        // a path in a predicate is taken from its step, current() from the context
        assertEquals("[/data/n, ../qty, /data/items/qty, /data/items/id, ../id]", triggers.toString());
        // The search walks nested arguments, finding sum inside the if.
        assertTrue(XPathExpression.findFunction(c.getExpr(), new String[] {"sum"}));
        assertFalse(XPathExpression.findFunction(c.getExpr(), new String[] {"count"}));
    }

    @Test
    public void expressionsSurviveSerialization() throws Exception {
        XPathConditional c = new XPathConditional("/data/items[id != 'x']/qty * 2 + -1 > 3 or selected(/data/sel, 'a')");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        c.writeExternal(new DataOutputStream(bytes));
        XPathConditional back = new XPathConditional();
        back.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), ExtUtil.defaultPrototypes());
        // The read-back expression equals the original one, and its source text comes back too.
        assertEquals(c, back);
        assertEquals(c.xpath, back.xpath);
    }

    @Test
    public void syntaxErrorsAreReported() {
        // Each entry is malformed in its own way; every one must throw with a non-empty message.
        for (String bad : new String[] {"1 +", "(1 + 2", "'open", "/data//n", "f(1,)", "1 # 2", "$v", ""}) {
            try {
                new XPathConditional(bad);
                fail(bad);
            } catch (XPathSyntaxException expected) {
                assertTrue(expected.getMessage().length() > 0);
            }
        }
    }
}
