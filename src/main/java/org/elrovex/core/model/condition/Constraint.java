/*
 * Pairs a condition expression with an optional failure message and serializes both. readExternal
 * must read the fields in the order writeExternal writes them. The expression is written tagged
 * with its class, so any IConditionExpr implementation can be rebuilt. The message is written
 * wrapped as nullable, so a missing message round-trips as null.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A rule an answer must satisfy (a bind's constraint), with the message shown when it fails.
 */
public class Constraint implements Externalizable {
    public IConditionExpr constraint;
    public String constraintMsg;

    public Constraint() { }

    public Constraint(IConditionExpr constraint, String constraintMsg) {
        this.constraint = constraint;
        this.constraintMsg = constraintMsg;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The tag names the concrete expression class, which the prototype factory must be able to
        // build for this read to succeed.
        constraint = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
        constraintMsg = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(constraint));
        ExtUtil.write(out, new ExtWrapNullable(constraintMsg));
    }
}
