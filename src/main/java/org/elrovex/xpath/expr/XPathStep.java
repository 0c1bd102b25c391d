/*
 * Describes one path step as an axis code, a name and a list of predicate expressions.
 * XPathPathExpr reads the axis when it builds references, and runs the predicates when it filters
 * nodes. A step prints in path syntax and serializes its axis, name and predicates in that order.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** One step of a path: child name (or *), .., ., or @attribute, with its predicates. */
public class XPathStep implements Externalizable {
    public static final int AXIS_CHILD = 0;
    public static final int AXIS_PARENT = 1;
    public static final int AXIS_SELF = 2;
    public static final int AXIS_ATTRIBUTE = 3;

    public int axis;
    public String name;
    /**
     * A list, never null, after construction or readExternal, since XPathPathExpr iterates over it
     * without a check.
     */
    public Vector<XPathExpression> predicates = new Vector<XPathExpression>();

    public XPathStep() {
    }

    public XPathStep(int axis, String name) {
        this.axis = axis;
        this.name = name;
    }

    public String toString() {
        // The name is printed only for child and attribute steps; .. and . ignore it.
        StringBuilder sb = new StringBuilder(axis == AXIS_PARENT ? ".." : axis == AXIS_SELF ? "." : axis == AXIS_ATTRIBUTE ? "@" + name : name);
        for (XPathExpression p : predicates) {
            sb.append('[').append(p).append(']');
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof XPathStep)) {
            return false;
        }
        XPathStep s = (XPathStep) o;
        // String.valueOf turns a null name into "null", so two nameless steps such as .. and .
        // compare without a null check.
        return axis == s.axis && String.valueOf(name).equals(String.valueOf(s.name)) && predicates.equals(s.predicates);
    }

    public int hashCode() {
        // Predicates are left out of the hash. Equal steps still hash alike, because equals also
        // requires the same axis and name.
        return axis * 31 + String.valueOf(name).hashCode();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        axis = ExtUtil.readInt(in);
        // A null name is written as an empty string and read back as null, so .. and . stay
        // nameless after the round trip.
        name = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
        predicates = new Vector<XPathExpression>();
        // The count that writeExternal wrote says how many tagged predicates follow.
        for (int n = ExtUtil.readInt(in); n > 0; n--) {
            predicates.addElement((XPathExpression) ExtUtil.read(in, new ExtWrapTagged(), pf));
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, axis);
        ExtUtil.writeString(out, ExtUtil.emptyIfNull(name));
        ExtUtil.writeNumeric(out, predicates.size());
        for (XPathExpression p : predicates) {
            ExtUtil.write(out, new ExtWrapTagged(p));
        }
    }
}
