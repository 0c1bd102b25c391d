/*
 * Joins the node sets of its two operands: all of a's nodes in a's order, then the nodes of b that
 * are not already present.
 */
package org.elrovex.xpath.expr;

import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;

/** a | b: the nodes of both paths, without repeats. */
public class XPathUnionExpr extends XPathBinaryOpExpr {
    public XPathUnionExpr() {
    }

    public XPathUnionExpr(XPathExpression a, XPathExpression b) {
        super(a, b);
    }

    public Object eval(FormInstance model, EvaluationContext evalContext) {
        // Starts from a new vector holding a's nodes, so appending b's nodes never changes the
        // vector that a returned.
        Vector<TreeReference> nodes = new Vector<TreeReference>(XPathFuncExpr.nodeset(a, model, evalContext));
        for (TreeReference r : XPathFuncExpr.nodeset(b, model, evalContext)) {
            // contains uses TreeReference.equals, so a node found in both sets is kept once, at
            // the place a put it.
            if (!nodes.contains(r)) {
                nodes.addElement(r);
            }
        }
        return nodes;
    }

    public String toString() {
        return toString("union");
    }
}
