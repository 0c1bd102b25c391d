/*
 * Wraps a parsed XPath expression so the form model can use it as a condition or calculation. eval
 * gives its truth value, evalReadable its text, evalRaw the unconverted result, and getTriggers
 * the node references the expression reads. The source text is kept next to the tree so toString
 * can show it, and both are serialized with the tree first and the text second. Equality and
 * hashing use only the tree, so the text plays no part in them.
 */
package org.elrovex.xpath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathParser;
import org.elrovex.xpath.parser.XPathSyntaxException;

/** A condition or calculation written in XPath. */
public class XPathConditional implements IConditionExpr {
    private XPathExpression expr;
    /** The text the expression was parsed from. */
    public String xpath;

    /**
     * Leaves expr and xpath null until readExternal fills them, so it must not be evaluated before
     * that.
     */
    public XPathConditional() {
    }

    public XPathConditional(String xpath) throws XPathSyntaxException {
        this.expr = XPathParser.parse(xpath);
        this.xpath = xpath;
    }

    /**
     * xpath stays null here, so toString falls back to the tree's own form and writeExternal
     * stores an empty string.
     */
    public XPathConditional(XPathExpression expr) {
        this.expr = expr;
    }

    public XPathExpression getExpr() {
        return expr;
    }

    public Object evalRaw(FormInstance model, EvaluationContext evalContext) {
        return expr.eval(model, evalContext);
    }

    public Boolean eval(FormInstance model, EvaluationContext evalContext) {
        // Any result is coerced by XPath truth, e.g. a non-empty string is true and 0 or NaN is
        // false.
        return XPathFuncExpr.toBoolean(evalRaw(model, evalContext));
    }

    public String evalReadable(FormInstance model, EvaluationContext evalContext) {
        return XPathFuncExpr.toString(evalRaw(model, evalContext));
    }

    public Vector getTriggers() {
        Vector<TreeReference> triggers = new Vector<TreeReference>();
        expr.getTriggers(triggers);
        return triggers;
    }

    public boolean equals(Object o) {
        return o instanceof XPathConditional && expr.equals(((XPathConditional) o).expr);
    }

    public int hashCode() {
        return expr.hashCode();
    }

    public String toString() {
        return xpath != null ? xpath : expr.toString();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Must read in the order writeExternal writes: the tagged tree first, then the source
        // text.
        expr = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
        xpath = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(expr));
        ExtUtil.writeString(out, ExtUtil.emptyIfNull(xpath));
    }
}
