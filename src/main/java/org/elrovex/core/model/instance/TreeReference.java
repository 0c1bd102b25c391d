package org.elrovex.core.model.instance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A path to instance nodes: absolute (from the root) or relative (a number of levels up from a
 * context node, then down). Each step has a name and a multiplicity (the 0-based position among
 * same-named siblings), which may be unbound (any) or the repeat template.
 */
public class TreeReference implements Externalizable {
    /**
     * The 0-based position of the first of several same-named siblings.
     */
    public static final int DEFAULT_MUTLIPLICITY = 0;
    public static final int INDEX_UNBOUND = -1;
    public static final int INDEX_TEMPLATE = -2;
    public static final int REF_ABSOLUTE = -1;
    public static final String NAME_WILDCARD = "*";

    /** REF_ABSOLUTE, or the number of levels to go up from the context before the steps. */
    private int refLevel;
    private Vector<String> names = new Vector<String>();
    private Vector<Integer> multiplicities = new Vector<Integer>();
    /** Set by callers to mark the function a reference was made for. */
    public String funcName;

    /**
     * refLevel starts at 0, so a new reference with no steps points at the context node itself.
     */
    public TreeReference() {
    }

    public static TreeReference rootRef() {
        TreeReference r = new TreeReference();
        r.refLevel = REF_ABSOLUTE;
        return r;
    }

    public static TreeReference selfRef() {
        return new TreeReference();
    }

    public boolean isAbsolute() {
        return refLevel == REF_ABSOLUTE;
    }

    public int getRefLevel() {
        return refLevel;
    }

    public void setRefLevel(int level) {
        refLevel = level;
    }

    public int size() {
        return names.size();
    }

    public void add(String name, int mult) {
        names.addElement(name);
        multiplicities.addElement(mult);
    }

    public String getName(int i) {
        return names.elementAt(i);
    }

    public int getMultiplicity(int i) {
        return multiplicities.elementAt(i);
    }

    public void setMultiplicity(int i, int mult) {
        multiplicities.setElementAt(mult, i);
    }

    public String getNameLast() {
        return names.isEmpty() ? null : names.lastElement();
    }

    public int getMultLast() {
        return multiplicities.lastElement();
    }

    /** One level up; a relative reference with no steps gains a "..". Null above the root. */
    public TreeReference getParentRef() {
        TreeReference r = clone();
        if (r.size() > 0) {
            r.names.removeElementAt(r.size() - 1);
            r.multiplicities.removeElementAt(r.multiplicities.size() - 1);
            return r;
        }
        if (r.isAbsolute()) {
            return null;
        }
        // With no step left to drop, a relative reference goes one more level up, e.g. "." becomes
        // "..".
        r.refLevel++;
        return r;
    }

    /**
     * This reference made absolute against an absolute base: the base, moved up refLevel levels,
     * followed by these steps. Null when the base is not absolute or too short.
     */
    public TreeReference anchor(TreeReference base) {
        if (isAbsolute()) {
            return clone();
        }
        // The base must have at least refLevel steps to climb. Otherwise the path would go above
        // the root.
        if (base == null || !base.isAbsolute() || base.size() < refLevel) {
            return null;
        }
        TreeReference r = base.clone();
        // Example: base /data/rep[1]/q with relative ../x (refLevel 1) drops q and appends x,
        // giving /data/rep[1]/x.
        for (int i = 0; i < refLevel; i++) {
            r.names.removeElementAt(r.size() - 1);
            r.multiplicities.removeElementAt(r.multiplicities.size() - 1);
        }
        for (int i = 0; i < size(); i++) {
            r.add(getName(i), getMultiplicity(i));
        }
        return r;
    }

    /**
     * Anchors this reference against the context (the root when null), then takes the context's
     * multiplicities for the leading steps it shares by name where this one leaves them unbound.
     */
    public TreeReference contextualize(TreeReference contextRef) {
        if (contextRef == null) {
            contextRef = rootRef();
        }
        TreeReference r = anchor(contextRef);
        if (r == null) {
            return null;
        }
        for (int i = 0; i < contextRef.size() && i < r.size(); i++) {
            // A wildcard step takes the context's name here, before the names are compared, so "*"
            // matches any name at this depth.
            if (NAME_WILDCARD.equals(r.getName(i))) {
                r.names.setElementAt(contextRef.getName(i), i);
            }
            // Copying stops at the first step whose name differs. Steps after it keep their own
            // multiplicities.
            if (!contextRef.getName(i).equals(r.getName(i))) {
                break;
            }
            // Only unbound steps take the context's position. Bound and template steps are kept.
            if (r.getMultiplicity(i) == INDEX_UNBOUND) {
                r.setMultiplicity(i, contextRef.getMultiplicity(i));
            }
        }
        return r;
    }

    /** The same path with every multiplicity unbound. */
    public TreeReference genericize() {
        TreeReference r = clone();
        for (int i = 0; i < r.size(); i++) {
            r.setMultiplicity(i, INDEX_UNBOUND);
        }
        return r;
    }

    /**
     * True when this reference leads to child (or to child itself unless properParent): the same
     * leading names, with equal multiplicities where this one is bound.
     */
    public boolean isParentOf(TreeReference child, boolean properParent) {
        // Both references must have the same refLevel. With properParent, the child needs at least
        // one more step.
        if (refLevel != child.refLevel || child.size() < size() + (properParent ? 1 : 0)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getName(i).equals(child.getName(i))) {
                return false;
            }
            int m = getMultiplicity(i);
            int c = child.getMultiplicity(i);
            // An unbound step here matches anything. At the top step only, a 0 here also accepts
            // an unbound step in the child.
            if (m != INDEX_UNBOUND && m != c && !(i == 0 && m == 0 && c == INDEX_UNBOUND)) {
                return false;
            }
        }
        return true;
    }

    /** True when a step below the top one has an unbound multiplicity, so it may match many nodes. */
    public boolean isAmbiguous() {
        // Starts at 1, so the top step's multiplicity never makes a reference ambiguous.
        for (int i = 1; i < size(); i++) {
            if (getMultiplicity(i) == INDEX_UNBOUND) {
                return true;
            }
        }
        return false;
    }

    public TreeReference clone() {
        TreeReference r = new TreeReference();
        r.refLevel = refLevel;
        // New vectors are made for the copy, so changing its steps leaves this reference
        // unchanged.
        r.names.addAll(names);
        r.multiplicities.addAll(multiplicities);
        r.funcName = funcName;
        return r;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TreeReference)) {
            return false;
        }
        TreeReference r = (TreeReference) o;
        // funcName is not part of equality, and it is left out of hashCode to match.
        return refLevel == r.refLevel && names.equals(r.names) && multiplicities.equals(r.multiplicities);
    }

    public int hashCode() {
        return (refLevel * 31 + names.hashCode()) * 31 + multiplicities.hashCode();
    }

    /** XPath form, e.g. /data/rep[2]/q or ../q; a template step shows as [@template]. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (isAbsolute()) {
            sb.append('/');
        } else {
            for (int i = 0; i < refLevel; i++) {
                sb.append("../");
            }
            // refLevel 0 with no steps prints ".". An absolute reference with no steps prints "/".
            if (refLevel == 0) {
                sb.append(size() == 0 ? "." : "");
            }
        }
        for (int i = 0; i < size(); i++) {
            sb.append(getName(i));
            int m = getMultiplicity(i);
            if (m == INDEX_TEMPLATE) {
                sb.append("[@template]");
            } else if (m > 0) {
                // Positions are 0-based but XPath is 1-based, so multiplicity 1 prints [2]. A step
                // at 0 or unbound prints no predicate.
                sb.append('[').append(m + 1).append(']');
            }
            if (i < size() - 1) {
                sb.append('/');
            }
        }
        String s = sb.toString();
        // Drops the slash left by "../" when there are no steps, e.g. refLevel 1 gives "..". The
        // root's lone "/" is kept.
        return s.endsWith("/") && s.length() > 1 ? s.substring(0, s.length() - 1) : s;
    }

    /** The XPath form, without the [n] steps when includePredicates is false. */
    public String toString(boolean includePredicates) {
        // Removes every bracketed part, [@template] included.
        return includePredicates ? toString() : toString().replaceAll("\\[[^\\]]*\\]", "");
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Must read in the order writeExternal writes: refLevel, step count, then a name and a
        // multiplicity per step.
        refLevel = ExtUtil.readInt(in);
        int n = ExtUtil.readInt(in);
        // Fresh vectors, so steps already held are replaced rather than appended to.
        names = new Vector<String>();
        multiplicities = new Vector<Integer>();
        for (int i = 0; i < n; i++) {
            add(ExtUtil.readString(in), ExtUtil.readInt(in));
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeNumeric(out, refLevel);
        ExtUtil.writeNumeric(out, size());
        for (int i = 0; i < size(); i++) {
            ExtUtil.writeString(out, getName(i));
            ExtUtil.writeNumeric(out, getMultiplicity(i));
        }
    }
}
