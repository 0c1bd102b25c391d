/*
 * Holds the two operands that every binary operator subclass shares, and gives them common tree
 * behaviour. This includes the child list used for trigger and function search, a text form with
 * the operator name supplied by the subclass, structural equality and hashing, and serialization
 * of a then b.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** An operator with two operands. */
public abstract class XPathBinaryOpExpr extends XPathExpression {
    public XPathExpression a, b;

    public XPathBinaryOpExpr() {
    }

    public XPathBinaryOpExpr(XPathExpression a, XPathExpression b) {
        this.a = a;
        this.b = b;
    }

    protected Vector<XPathExpression> getChildren() {
        Vector<XPathExpression> v = new Vector<XPathExpression>();
        v.addElement(a);
        v.addElement(b);
        return v;
    }

    public String toString(String op) {
        return "{binop-expr:" + op + "," + a + "," + b + "}";
    }

    public boolean equals(Object o) {
        // Comparing runtime classes keeps two different operators with the same operands unequal,
        // since this class holds no operator field of its own.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        XPathBinaryOpExpr x = (XPathBinaryOpExpr) o;
        return a.equals(x.a) && b.equals(x.b);
    }

    public int hashCode() {
        // Order matters: swapping a and b gives a different hash, matching equals, which compares
        // operands position by position.
        return a.hashCode() * 31 + b.hashCode();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Must mirror writeExternal: a first, then b.
        a = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
        b = (XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(a));
        ExtUtil.write(out, new ExtWrapTagged(b));
    }
}
