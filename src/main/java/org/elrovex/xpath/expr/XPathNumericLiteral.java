/*
 * Holds a constant double, which evaluation returns unchanged whatever the model or context; it
 * serializes as one raw double.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A number. */
public class XPathNumericLiteral extends XPathExpression {
    public double d;

    public XPathNumericLiteral() {
    }

    public XPathNumericLiteral(double d) {
        this.d = d;
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        return d;
    }

    public String toString() {
        return "{num:" + d + "}";
    }

    public boolean equals(Object o) {
        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // matches Double.hashCode below.
        return o instanceof XPathNumericLiteral && Double.compare(d, ((XPathNumericLiteral) o).d) == 0;
    }

    public int hashCode() {
        return Double.valueOf(d).hashCode();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads exactly the eight bytes that writeDouble wrote.
        d = in.readDouble();
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeDouble(d);
    }
}
