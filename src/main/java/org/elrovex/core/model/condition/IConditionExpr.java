package org.elrovex.core.model.condition;

import java.util.Vector;

import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.Externalizable;

/** An expression evaluated against the form data: relevance, calculations, constraints. */
public interface IConditionExpr extends Externalizable {
    /** The result as a truth value. */
    Boolean eval(FormInstance model, EvaluationContext evalContext);

    /** The result as it comes: String, Double, Boolean, Date, DateTime, Vector, Hashtable... */
    Object evalRaw(FormInstance model, EvaluationContext evalContext);

    /** The result as text. */
    String evalReadable(FormInstance model, EvaluationContext evalContext);

    /** The references (relative ones as written) whose values the result depends on. */
    Vector getTriggers();
}
