/*
 * Evaluates a location path against a form instance. getReference folds the steps into a
 * TreeReference, and evalNodeset contextualizes it and walks the instance from the root, level by
 * level, matching names and multiplicities and filtering with predicates where a step carries
 * them. eval turns the node set into a single value when exactly one node matches, and returns the
 * set for paths that can select several. getTriggers lists the references whose change should
 * re-run an expression that uses the path.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A location path. Paths are taken in the XForms way: the path is first contextualized against the
 * context node, so inside a repeat an absolute path to a sibling question means the same row. Steps
 * with predicates choose their nodes by the predicates instead.
 */
public class XPathPathExpr extends XPathExpression {
    /**
     * Where the path starts. ROOT is absolute; RELATIVE is taken from the context node; CURRENT is
     * taken from the original context node. getReference builds a root reference only for ROOT.
     */
    public static final int INIT_CONTEXT_ROOT = 0;
    public static final int INIT_CONTEXT_RELATIVE = 1;
    /** The path starts at current(), the context node of the whole expression. */
    public static final int INIT_CONTEXT_CURRENT = 2;

    public int initContext;
    /**
     * Empty by default. An empty path yields the start reference itself.
     */
    public XPathStep[] steps = new XPathStep[0];

    public XPathPathExpr() {
    }

    public XPathPathExpr(int initContext, XPathStep[] steps) {
        this.initContext = initContext;
        this.steps = steps;
    }

    /** The reference this path names; a [n] predicate gives multiplicity n-1. */
    public TreeReference getReference() {
        // RELATIVE and CURRENT both start from a self reference; contextFor later picks the node
        // it is resolved against.
        TreeReference ref = initContext == INIT_CONTEXT_ROOT ? TreeReference.rootRef() : TreeReference.selfRef();
        for (XPathStep s : steps) {
            // '..' climbs one level and '.' adds nothing, so neither step adds a name.
            if (s.axis == XPathStep.AXIS_PARENT) {
                ref = ref.getParentRef();
            } else if (s.axis != XPathStep.AXIS_SELF) {
                int mult = TreeReference.INDEX_UNBOUND;
                // Only a single numeric predicate binds the level. [2] gives multiplicity 1,
                // because multiplicities count from 0. Any other predicate list, such as [2][@x]
                // or [name='a'], leaves the level unbound.
                if (s.predicates.size() == 1 && s.predicates.elementAt(0) instanceof XPathNumericLiteral) {
                    mult = (int) ((XPathNumericLiteral) s.predicates.elementAt(0)).d - 1;
                }
                // An attribute is kept as a level whose name starts with @; evalNodeset stops when
                // it reaches that level.
                ref.add(s.axis == XPathStep.AXIS_ATTRIBUTE ? "@" + s.name : s.name, mult);
            }
        }
        return ref;
    }

    /** As getReference(); predicates other than [n] are not part of a reference either way. */
    public TreeReference getReference(boolean allowPredicates) {
        return getReference();
    }

    /**
     * Reads the node set first. The kind of value then depends on how many nodes came back and
     * whether the path could select several. One node holding a LongData of 3 gives 3.0; no node
     * for /data/q gives ""; no node for /data/row[q] gives an empty vector.
     */
    public Object eval(FormInstance model, EvaluationContext ec) {
        Vector<TreeReference> nodes = evalNodeset(model, ec);
        XPathStep last = steps.length == 0 ? null : steps[steps.length - 1];
        // Exactly one node gives a value. Zero nodes or several fall through to the node-set check
        // at the end.
        if (nodes.size() == 1) {
            TreeReference r = nodes.elementAt(0);
            // For an attribute step the selected node is the element, because evalNodeset stops
            // before the @ level. The value is therefore that element's attribute, or "" when the
            // element or the attribute is missing.
            if (last != null && last.axis == XPathStep.AXIS_ATTRIBUTE) {
                TreeElement e = model.resolveReference(r);
                String v = e == null ? null : e.getAttributeValue(null, last.name);
                return v == null ? "" : v;
            }
            // While a constraint is checked, the question being validated reads the candidate
            // answer instead of the value stored in the instance.
            if (ec != null && ec.isConstraint && r.equals(ec.getOriginalContextRef())) {
                return unpackValue(ec.candidateValue);
            }
            return getRefValue(model, r);
        }
        // When there is no single node, a path that may select several returns the vector,
        // possibly empty; any other path reads as "".
        return isMulti(model, ec) ? nodes : "";
    }

    /** True when the path may stand for several nodes: an unbound repeat, a wildcard or a predicate. */
    private boolean isMulti(FormInstance model, EvaluationContext ec) {
        for (XPathStep s : steps) {
            // Any predicate or * step makes the path count as multi, even when it happens to
            // select one node or none.
            if (!s.predicates.isEmpty() || "*".equals(s.name)) {
                return true;
            }
        }
        TreeReference full = getReference().contextualize(contextFor(ec));
        // A path that can't be placed against its context counts as multi, so eval returns the
        // empty vector rather than "".
        if (full == null) {
            return true;
        }
        // Rebuilds the contextualized reference one prefix at a time. An unbound level whose
        // template is repeatable makes the path multi; for example, /data/row/q with row left
        // unbound.
        TreeReference prefix = TreeReference.rootRef();
        for (int i = 0; i < full.size(); i++) {
            prefix.add(full.getName(i), full.getMultiplicity(i));
            TreeElement t = full.getMultiplicity(i) == TreeReference.INDEX_UNBOUND ? model.getTemplatePath(prefix) : null;
            if (t != null && t.repeatable) {
                return true;
            }
        }
        return false;
    }

    private TreeReference contextFor(EvaluationContext ec) {
        if (ec == null) {
            return TreeReference.rootRef();
        }
        // current() paths resolve against the original context node, and every other path against
        // the current context node. With no context at all, both start at the root.
        return initContext == INIT_CONTEXT_CURRENT ? ec.getOriginalContextRef() : ec.getContextRef();
    }

    /** The references of the nodes the path selects, in document order. */
    public Vector<TreeReference> evalNodeset(FormInstance model, EvaluationContext ec) {
        Vector<TreeReference> result = new Vector<TreeReference>();
        TreeReference ref = getReference();
        // A null result means the path can't be placed against the context, and an empty set is
        // returned.
        TreeReference full = ref.contextualize(contextFor(ec));
        if (full == null) {
            return result;
        }
        // predicates of each level of ref; level i of ref is level offset+i of full
        Vector<Vector<XPathExpression>> preds = new Vector<Vector<XPathExpression>>();
        // Lines up the predicate lists with the levels the steps leave in ref: a .. step drops the
        // last level together with its predicates, and . adds none. For example, a/b[1]/../c
        // leaves levels a and c, holding the predicates of a and c.
        for (XPathStep s : steps) {
            if (s.axis == XPathStep.AXIS_PARENT) {
                if (!preds.isEmpty()) {
                    preds.removeElementAt(preds.size() - 1);
                }
            } else if (s.axis != XPathStep.AXIS_SELF) {
                preds.addElement(s.predicates);
            }
        }
        // Example: a relative q[. > 1] under the context /data/row gives a full reference of 3
        // levels and 1 predicate list. offset is then 2, and only the last level is filtered.
        int offset = full.size() - preds.size();
        Vector<TreeReference> current = new Vector<TreeReference>();
        // The walk starts at the root and replaces the candidate set at each level, so every level
        // of full is matched against the instance.
        current.addElement(TreeReference.rootRef());
        for (int level = 0; level < full.size(); level++) {
            String name = full.getName(level);
            // An attribute level ends the walk; the nodes found so far are the elements that carry
            // the attribute.
            if (name.startsWith("@")) {
                break;
            }
            Vector<XPathExpression> p = level >= offset ? preds.elementAt(level - offset) : null;
            boolean filtered = p != null && !p.isEmpty();
            // A filtered level takes every instance of the name and leaves the choice to the
            // predicates. Otherwise only the multiplicity fixed by contextualizing matches, or
            // every instance when the level is unbound.
            int mult = filtered ? TreeReference.INDEX_UNBOUND : full.getMultiplicity(level);
            Vector<TreeReference> next = new Vector<TreeReference>();
            for (TreeReference parent : current) {
                TreeElement node = model.resolveReference(parent);
                // A parent that no longer resolves adds nothing.
                if (node == null) {
                    continue;
                }
                Vector<TreeReference> found = new Vector<TreeReference>();
                for (int i = 0; i < node.getNumChildren(); i++) {
                    TreeElement c = node.getChildAt(i);
                    // Template nodes never match, so repeat templates stay out of the result.
                    if ((name.equals("*") || name.equals(c.getName())) && c.getMult() != TreeReference.INDEX_TEMPLATE
                            && (mult == TreeReference.INDEX_UNBOUND || mult == c.getMult())) {
                        found.addElement(c.getRef());
                    }
                }
                // Predicates run on the children of each parent separately, so a position such as
                // [1] counts within one parent.
                next.addAll(filtered ? applyPredicates(found, p, model, ec) : found);
            }
            current = next;
        }
        result.addAll(current);
        return result;
    }

    private static Vector<TreeReference> applyPredicates(Vector<TreeReference> nodes, Vector<XPathExpression> preds, FormInstance model, EvaluationContext ec) {
        // Each predicate filters the nodes left by the predicate before it, so [a][1] takes the
        // first of the nodes that pass a.
        for (XPathExpression pred : preds) {
            Vector<TreeReference> kept = new Vector<TreeReference>();
            for (int i = 0; i < nodes.size(); i++) {
                // Each candidate is evaluated with itself as the context, its 1-based position,
                // and the size of the list that is being filtered.
                EvaluationContext pec = new EvaluationContext(ec, nodes.elementAt(i));
                pec.contextPosition = i + 1;
                pec.contextSize = nodes.size();
                Object v = pred.eval(model, pec);
                // A number keeps the node whose position equals it; any other value is read as a
                // boolean. For three nodes, a predicate that gives 2.0 keeps only the second node.
                boolean keep = v instanceof Double ? ((Double) v).doubleValue() == i + 1 : XPathFuncExpr.toBoolean(v);
                if (keep) {
                    kept.addElement(nodes.elementAt(i));
                }
            }
            nodes = kept;
        }
        return nodes;
    }

    /**
     * The value of the node at ref as expressions see it: text, a Double for whole numbers, a
     * BigDecimal for decimals, a Date for dates, a DateTime for times and date-times (copies, so
     * callers may change them), "" for a missing node or no answer.
     */
    public static Object getRefValue(FormInstance model, TreeReference ref) {
        TreeElement node = model.resolveReference(ref);
        return node == null ? "" : unpackValue(node.getValue());
    }

    /**
     * Used both by eval for constraint candidates and by getRefValue, so a candidate answer reads
     * exactly like a stored one.
     */
    public static Object unpackValue(IAnswerData v) {
        if (v == null) {
            return "";
        } else if (v instanceof LongData) {
            return ((Long) v.getValue()).doubleValue();
        } else if (v instanceof BigDecimalData) {
            return ((BigDecimalData) v).getValue();
        } else if (v instanceof DateData) {
            return new Date(((DateData) v).getValue().getTime());
        } else if (v instanceof TimeData || v instanceof DateTimeData) {
            return new DateTime(((Date) v.getValue()).getTime());
        } else if (v instanceof StringData) {
            return v.getValue();
        }
        // Any other answer type is read through its display text, or "" when it has none.
        String s = v.getDisplayText();
        return s == null ? "" : s;
    }

    /**
     * Adds the path's own reference and, for each step that has predicates, the triggers of those
     * predicates.
     */
    protected void getTriggers(Vector<TreeReference> triggers, TreeReference predicateBase) {
        // Relative paths are joined to predicateBase, the node a predicate is evaluated at.
        // Absolute and current() paths are used as built, and a null base leaves the path
        // unchanged.
        TreeReference ref = initContext == INIT_CONTEXT_RELATIVE ? join(predicateBase, getReference()) : getReference();
        // Each reference is added only once.
        if (!triggers.contains(ref)) {
            triggers.addElement(ref);
        }
        // For each step with predicates, the path cut after that step becomes the base for the
        // predicate's own paths. For /data/row[q > 1], the predicate gets /data/row as its base.
        for (int k = 0; k < steps.length; k++) {
            if (steps[k].predicates.isEmpty()) {
                continue;
            }
            XPathStep[] upTo = new XPathStep[k + 1];
            System.arraycopy(steps, 0, upTo, 0, k + 1);
            TreeReference stepRef = new XPathPathExpr(initContext, upTo).getReference();
            stepRef = initContext == INIT_CONTEXT_RELATIVE ? join(predicateBase, stepRef) : stepRef;
            for (XPathExpression p : steps[k].predicates) {
                p.getTriggers(triggers, stepRef);
            }
        }
    }

    /** rel taken from base (up rel's levels, then down its steps); rel itself when there is no base. */
    private static TreeReference join(TreeReference base, TreeReference rel) {
        // No joining is needed for an absolute rel or when there is no base.
        if (base == null || rel.isAbsolute()) {
            return rel;
        }
        TreeReference r = base.clone();
        // Each ref level of rel, meaning its leading .. steps, climbs one parent of base before
        // rel's names are appended. With base /data/row and rel ../x, one step up gives /data, and
        // x then gives /data/x.
        for (int i = 0; i < rel.getRefLevel(); i++) {
            r = r.getParentRef();
        }
        for (int i = 0; i < rel.size(); i++) {
            r.add(rel.getName(i), rel.getMultiplicity(i));
        }
        return r;
    }

    /**
     * Only predicates count as children, since the steps hold no other subexpressions.
     */
    protected Vector<XPathExpression> getChildren() {
        Vector<XPathExpression> v = new Vector<XPathExpression>();
        for (XPathStep s : steps) {
            v.addAll(s.predicates);
        }
        return v;
    }

    public String toString() {
        // Root paths print with a leading /, current() paths with current()/, and relative paths
        // bare. For example, a root path with steps a and b[1] prints as /a/b[{num:1.0}].
        StringBuilder sb = new StringBuilder(initContext == INIT_CONTEXT_ROOT ? "/" : initContext == INIT_CONTEXT_CURRENT ? "current()/" : "");
        for (int i = 0; i < steps.length; i++) {
            sb.append(i == 0 ? "" : "/").append(steps[i]);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof XPathPathExpr)) {
            return false;
        }
        XPathPathExpr x = (XPathPathExpr) o;
        // Arrays.equals compares the steps one by one with XPathStep.equals, predicates included.
        return initContext == x.initContext && java.util.Arrays.equals(steps, x.steps);
    }

    public int hashCode() {
        return initContext * 31 + java.util.Arrays.hashCode(steps);
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The format is initContext, the step count, then each step; writeExternal must keep this
        // same order.
        initContext = ExtUtil.readInt(in);
        steps = new XPathStep[ExtUtil.readInt(in)];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = (XPathStep) ExtUtil.read(in, XPathStep.class, pf);
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, initContext);
        ExtUtil.writeNumeric(out, steps.length);
        for (XPathStep s : steps) {
            ExtUtil.write(out, s);
        }
    }
}
