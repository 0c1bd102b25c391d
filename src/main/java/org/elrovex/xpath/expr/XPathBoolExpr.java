/*
 * Evaluates XPath "and" and "or" over two operand expressions, converting each result with
 * XPathFuncExpr.toBoolean. The operator code is serialized before the operands.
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

public class XPathBoolExpr extends XPathBinaryOpExpr {
    public static final int AND = 0;
    public static final int OR = 1;

    //these directly correspond to binary ops
    public int op;

    //prototype constructor
    public XPathBoolExpr() {
    }

    public XPathBoolExpr(int op, XPathExpression a, XPathExpression b) {
        super(a, b);
        this.op = op;
    }

    // TODO: how does the semantics of this interact with something like
    // foo > 5 and foo < 4
    // in which foo occurs more than once in the owning expression?
    public Object eval(FormInstance model, EvaluationContext evalContext) {
        // The right operand is evaluated only when the left one cannot decide the result.
        boolean boolA = XPathFuncExpr.toBoolean(a.eval(model, evalContext));

        // A false left side settles AND and a true left side settles OR, so b.eval is skipped
        // along with any side effects it has.
        if (!boolA && op == AND)
            return new Boolean(false);
        if (boolA && op == OR)
            return new Boolean(true);

        boolean boolB = XPathFuncExpr.toBoolean(b.eval(model, evalContext));

        // An op other than AND or OR falls through and yields false.
        boolean ret = false;
        switch (op) {
            case AND:
                ret = (boolA && boolB);
                break;
            case OR:
                ret = (boolA || boolB);
                break;
        }
        return new Boolean(ret);
    }

    /**
     * The word operators are passed to the parent formatter; an unknown op passes null.
     */
    public String toString() {
        String opChar = null;
        switch (op) {
            case AND:
                opChar = "and";
                break;
            case OR:
                opChar = "or";
                break;
        }

        return super.toString(opChar);
    }

    public boolean equals(Object o) {
        if (o instanceof XPathBoolExpr) {
            XPathBoolExpr x = (XPathBoolExpr) o;
            return (super.equals(o) && op == x.op);
        } else {
            return false;
        }
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf)
            throws IOException, DeserializationException {
        // Must read op before the operands, in the order writeExternal wrote them.
        op = ExtUtil.readInt(in);
        super.readExternal(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, op);
        super.writeExternal(out);
    }
}
