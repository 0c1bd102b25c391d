/*
 * Evaluates a calculate expression to its raw value and stores that value into a target node,
 * converted to the node's data type. eval returns the untyped result, and apply then resolves the
 * target reference and writes through the form's setValue. wrapData does the conversion and is
 * static, so other code can call it as well.
 */
package org.elrovex.core.model.condition;

import java.math.BigDecimal;
import java.util.Date;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * A calculate: the expression's value is written into the target nodes, typed by the node's data
 * type.
 */
public class Recalculate extends Triggerable {

    public Recalculate() { }

    public Recalculate(IConditionExpr expr, TreeReference contextRef) {
        super(expr, contextRef);
    }

    public Recalculate(XPathConditional expr, TreeReference contextRef) {
        super(expr, contextRef);
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        return expr.evalRaw(model, evalContext);
    }

    public void apply(TreeReference ref, Object result, FormInstance model, FormDef f) {
        // A NotApply result leaves the node's answer unchanged.
        if (result instanceof XPathFuncExpr.NotApply) return;
        TreeElement node = model.resolveReference(ref);
        // A reference that matches no node, or more than one node, resolves to null and is
        // skipped.
        if (node == null) return;
        f.setValue(wrapData(result, node.dataType), ref);
    }

    public boolean canCascade() {
        return true;
    }

    public boolean equals(Object o) {
        // Requires exactly the same class, so an instance of a subclass never equals a
        // Recalculate, even when the inherited fields match.
        return o != null && o.getClass() == getClass() && super.equals(o);
    }

    /**
     * Turns an expression result into an answer of the node's type (codes: 2 integer, 3 decimal,
     * 4 date, 5 time, 6 date-time; text forms go through the answer parser). Empty strings and NaN
     * give no answer.
     */
    public static IAnswerData wrapData(Object val, int dataType) {
        // A null value passes through as no answer, and a value that is already an answer is
        // returned unchanged, whatever the node type.
        if (val == null || val instanceof IAnswerData) return (IAnswerData) val;
        if (val instanceof Boolean) return new StringData(((Boolean) val).booleanValue() ? "true" : "false");
        if (val instanceof Double || val instanceof BigDecimal) {
            // NaN and infinities have no decimal form, which BigDecimal.valueOf would reject, so
            // they give no answer.
            if (val instanceof Double && (((Double) val).isNaN() || ((Double) val).isInfinite())) return null;
            // BigDecimal.valueOf uses the shortest decimal text of the double, so 0.1 stays 0.1
            // rather than its binary expansion.
            BigDecimal d = val instanceof BigDecimal ? (BigDecimal) val : BigDecimal.valueOf((Double) val);
            // For example, 2.50 strips to 2.5 with scale 1 and is not integral, while 3.00 strips
            // to 3 with scale 0 and is integral.
            boolean integral = d.signum() == 0 || d.stripTrailingZeros().scale() <= 0;
            // longValue drops the fraction toward zero, so 2.7 stores 2 and -2.7 stores -2.
            if (dataType == Constants.DATATYPE_INTEGER) return new LongData(d.longValue());
            if (dataType == Constants.DATATYPE_DECIMAL) return new BigDecimalData(d);
            // For other node types the number becomes text without an exponent: 1E+3 gives "1000"
            // and 2.50 gives "2.5". That text then goes to the parser below.
            val = integral ? d.toBigInteger().toString() : d.stripTrailingZeros().toPlainString();
        }
        // After this step the node type alone decides whether the value is stored as a time, a
        // date or a date-time.
        if (val instanceof DateTime) val = new Date(((DateTime) val).getTime());
        if (val instanceof Date) {
            if (dataType == Constants.DATATYPE_TIME) return new TimeData((Date) val);
            if (dataType == Constants.DATATYPE_DATE) return new DateData((Date) val);
            // Any other node type, text included, gets a date-time answer.
            return new DateTimeData((Date) val);
        }
        String s = String.valueOf(val);
        // Empty text gives no answer rather than an empty string answer.
        if (s.length() == 0) return null;
        IAnswerData data = XFormAnswerDataParser.getAnswerData(s, dataType);
        // When the parser returns null for this type, the text is kept as a string answer.
        return data != null ? data : new StringData(s);
    }
}
