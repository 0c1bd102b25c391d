/*
 * Wraps a TreeReference so that the form model can hold a path as an IDataReference. The
 * constructors either parse a path string through getPathExpr or take a path or reference that is
 * already built. Equality, hashing, printing and serialization all delegate to the wrapped
 * reference. The no-argument constructor leaves the reference empty until readExternal fills it.
 */
package org.elrovex.model.xform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * A data reference written as an XPath path, e.g. "/data/group/question".
 */
public class XPathReference implements IDataReference {
    private TreeReference ref;

    /**
     * ref stays null here, so readExternal must run before equals, hashCode or getReference are
     * used.
     */
    public XPathReference() { }

    public XPathReference(String xpath) {
        this(getPathExpr(xpath));
    }

    public XPathReference(XPathPathExpr path) {
        ref = path.getReference();
    }

    public XPathReference(TreeReference ref) {
        this.ref = ref;
    }

    /** Parses a path; anything that is not a plain path is rejected. */
    public static XPathPathExpr getPathExpr(String xpath) {
        XPathExpression expr;
        try {
            expr = new XPathConditional(xpath).getExpr();
        } catch (XPathSyntaxException e) {
            throw new IllegalArgumentException("bad XPath: " + xpath, e);
        }
        // Text that is valid XPath but not a path, such as "a + 1" or "count(/x)", is rejected
        // here rather than yielding a reference.
        if (!(expr instanceof XPathPathExpr)) {
            throw new IllegalArgumentException("not a path: " + xpath);
        }
        return (XPathPathExpr) expr;
    }

    public Object getReference() {
        return ref;
    }

    public boolean equals(Object o) {
        return o instanceof XPathReference && ref.equals(((XPathReference) o).ref);
    }

    public int hashCode() {
        return ref.hashCode();
    }

    public String toString() {
        return String.valueOf(ref);
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Must mirror writeExternal, which writes exactly one TreeReference with no other fields.
        ref = (TreeReference) ExtUtil.read(in, TreeReference.class, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, ref);
    }
}
