/*
 * Splits a name at its first colon into a prefix and a local name, and compares names by their
 * printed form.
 */
package org.elrovex.xpath.expr;

/** A (possibly prefixed) name of a function or node. */
public class XPathQName {
    public final String namespace;
    public final String name;

    public XPathQName(String qname) {
        // Only the first colon splits: "a:b:c" gives prefix a and name b:c. With no colon,
        // namespace stays null.
        int sep = qname.indexOf(':');
        namespace = sep < 0 ? null : qname.substring(0, sep);
        name = sep < 0 ? qname : qname.substring(sep + 1);
    }

    public String toString() {
        return namespace == null ? name : namespace + ":" + name;
    }

    public boolean equals(Object o) {
        return o instanceof XPathQName && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
