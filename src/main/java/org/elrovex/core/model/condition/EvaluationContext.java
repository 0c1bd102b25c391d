package org.elrovex.core.model.condition;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;

/**
 * Where an expression is evaluated: the context node that relative paths start from, and for a
 * constraint the candidate answer that "." stands for.
 */
public class EvaluationContext {
    private TreeReference contextRef;
    /** The context of the whole expression, which current() returns inside predicates. */
    private TreeReference originalContextRef;
    /** 1-based position and size of the node set while a predicate is tested. */
    public int contextPosition;
    public int contextSize;

    public boolean isConstraint;
    public IAnswerData candidateValue;

    public EvaluationContext() {
    }

    public EvaluationContext(EvaluationContext base, TreeReference contextRef) {
        this.contextRef = contextRef;
        // The original context is taken from the base, so current() keeps the outermost
        // expression's node. With no base, it is this context's own node.
        this.originalContextRef = base == null || base.originalContextRef == null ? contextRef : base.originalContextRef;
        // Constraint mode and the candidate answer carry into nested contexts, so sub-evaluations
        // still see the value being checked.
        if (base != null && base.isConstraint) {
            isConstraint = true;
            candidateValue = base.candidateValue;
        }
    }

    public TreeReference getContextRef() {
        return contextRef;
    }

    public TreeReference getOriginalContextRef() {
        return originalContextRef == null ? contextRef : originalContextRef;
    }
}
