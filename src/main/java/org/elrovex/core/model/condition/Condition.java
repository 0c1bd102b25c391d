/*
 * Evaluates an expression to a boolean and, for each target node, turns that result into one of
 * two actions that set the node's relevant, enabled or required flag. eval produces the Boolean
 * result, and apply receives it together with a target reference, so apply relies on the result
 * coming from eval. The two action codes are serialized before the fields of the Triggerable base.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * A boolean expression (relevant, required, readonly) whose result switches a state flag of its
 * target nodes: trueAction is performed when it holds, falseAction when it does not.
 */
public class Condition extends Triggerable {
    public static final int ACTION_NULL = 0;
    public static final int ACTION_SHOW = 1;
    public static final int ACTION_HIDE = 2;
    public static final int ACTION_ENABLE = 3;
    public static final int ACTION_DISABLE = 4;
    public static final int ACTION_LOCK = 5;
    public static final int ACTION_UNLOCK = 6;
    public static final int ACTION_REQUIRE = 7;
    public static final int ACTION_DONT_REQUIRE = 8;

    /**
     * One of the ACTION_ constants; codes that have no case in performAction change nothing.
     */
    public int trueAction;
    public int falseAction;

    public Condition() { }

    public Condition(IConditionExpr expr, int trueAction, int falseAction, TreeReference contextRef) {
        super(expr, contextRef);
        this.trueAction = trueAction;
        this.falseAction = falseAction;
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        return Boolean.valueOf(evalBool(model, evalContext));
    }

    public boolean evalBool(FormInstance model, EvaluationContext evalContext) {
        // A null from toBoolean counts as false, so an expression whose result cannot be read as a
        // boolean gives false.
        Boolean b = XPathFuncExpr.toBoolean(expr.evalRaw(model, evalContext));
        return b != null && b.booleanValue();
    }

    public void apply(TreeReference ref, Object result, FormInstance model, FormDef f) {
        // A reference that resolves to no node is skipped silently.
        TreeElement node = model.resolveReference(ref);
        if (node != null) {
            // result must be a Boolean, as eval returns; anything else fails with
            // ClassCastException.
            performAction(node, ((Boolean) result).booleanValue() ? trueAction : falseAction);
        }
    }

    /** relevance changes can make other expressions change, so only they cascade */
    public boolean canCascade() {
        return trueAction == ACTION_SHOW || trueAction == ACTION_HIDE;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Condition)) return false;
        Condition c = (Condition) o;
        // Checks for the same instance first. Otherwise both action codes must match, as well as
        // the base class equality.
        return this == c || (trueAction == c.trueAction && falseAction == c.falseAction && super.equals(c));
    }

    public static void performAction(TreeElement node, int action) {
        switch (action) {
            case ACTION_SHOW: node.setRelevant(true); break;
            case ACTION_HIDE: node.setRelevant(false); break;
            case ACTION_ENABLE: node.setEnabled(true); break;
            case ACTION_DISABLE: node.setEnabled(false); break;
            case ACTION_REQUIRE: node.setRequired(true); break;
            case ACTION_DONT_REQUIRE: node.setRequired(false); break;
            // ACTION_NULL and any code without a case end up here and leave the node unchanged.
            default: break;
        }
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The action codes come before the base fields, matching writeExternal; swapping the order
        // on either side would misread the stream.
        trueAction = ExtUtil.readInt(in);
        falseAction = ExtUtil.readInt(in);
        super.readExternal(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, trueAction);
        ExtUtil.writeNumeric(out, falseAction);
        super.writeExternal(out);
    }
}
