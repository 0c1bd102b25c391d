/*
 * Holds a constant string, which evaluation returns unchanged; it serializes as one string.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** A quoted string. */
public class XPathStringLiteral extends XPathExpression {
    /**
     * equals and hashCode call methods on it directly, so it must not be null when they run.
     */
    public String s;

    public XPathStringLiteral() {
    }

    public XPathStringLiteral(String s) {
        this.s = s;
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        return s;
    }

    public String toString() {
        // The text is wrapped as it is, so hi prints as {str:'hi'}.
        return "{str:'" + s + "'}";
    }

    public boolean equals(Object o) {
        return o instanceof XPathStringLiteral && s.equals(((XPathStringLiteral) o).s);
    }

    public int hashCode() {
        return s.hashCode();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads the one string that writeExternal writes.
        s = ExtUtil.readString(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeString(out, s);
    }
}
