/*
 * Negates a single operand. eval turns the operand's value into a number through
 * XPathFuncExpr.toNumeric and flips its sign; the other members print, compare, hash and serialize
 * that one operand.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** Unary minus. */
public class XPathNumNegExpr extends XPathExpression {
    /**
     * The operand. Every method uses it directly, so it must be set by the constructor or by
     * readExternal before use.
     */
    public XPathExpression a;

    public XPathNumNegExpr() {
    }

    public XPathNumNegExpr(XPathExpression a) {
        this.a = a;
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        // The minus applies to the number toNumeric returns, and the result is boxed back, so eval
        // always hands out a Double.
        return -XPathFuncExpr.toNumeric(a.eval(model, evalContext));
    }

    protected Vector<XPathExpression> getChildren() {
        Vector<XPathExpression> v = new Vector<XPathExpression>();
        v.addElement(a);
        return v;
    }

    public String toString() {
        return "{unop-expr:num-neg," + a + "}";
    }

    public boolean equals(Object o) {
        return o instanceof XPathNumNegExpr && a.equals(((XPathNumNegExpr) o).a);
    }

    public int hashCode() {
        // The hash differs from the operand's own hash unless that hash is 0 or Integer.MIN_VALUE.
        return -a.hashCode();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads the same tagged wrapper that writeExternal writes, so the two methods must stay in
        // step.
        a = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(a));
    }
}
