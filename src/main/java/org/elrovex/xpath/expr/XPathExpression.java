package org.elrovex.xpath.expr;

import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.Externalizable;

/** A node of a parsed XPath expression. */
public abstract class XPathExpression implements Externalizable {

    public abstract Object eval(FormInstance model, EvaluationContext evalContext);

    /** The sub-expressions of this node, in order. */
    protected Vector<XPathExpression> getChildren() {
        return new Vector<XPathExpression>();
    }

    /** Adds the references of every path in this expression (relative ones as written). */
    public void getTriggers(Vector<TreeReference> triggers) {
        // A null base leaves relative paths as written.
        getTriggers(triggers, null);
    }

    /**
     * As getTriggers(triggers); inside a predicate, relative paths are taken from predicateBase,
     * the reference of the step the predicate belongs to.
     */
    protected void getTriggers(Vector<TreeReference> triggers, TreeReference predicateBase) {
        // Only walks the children; a node with references of its own must add them itself.
        for (XPathExpression x : getChildren()) {
            x.getTriggers(triggers, predicateBase);
        }
    }

    /** True when the expression calls any of the named functions anywhere inside it. */
    public static boolean findFunction(XPathExpression expr, String[] names) {
        // Searches depth first, this node included, so a call nested in any argument is found.
        // Names are compared exactly, case included.
        if (expr == null) {
            return false;
        }
        if (expr instanceof XPathFuncExpr) {
            String name = ((XPathFuncExpr) expr).id.name;
            for (String n : names) {
                if (n.equals(name)) {
                    return true;
                }
            }
        }
        for (XPathExpression x : expr.getChildren()) {
            if (findFunction(x, names)) {
                return true;
            }
        }
        return false;
    }
}
