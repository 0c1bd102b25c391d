package org.elrovex.core.model;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A position in the form: one level per group/repeat on the way down to an element. Each level
 * has the element's position among its siblings (localIndex), the repeat instance (instanceIndex,
 * -1 when the element is not a repeat) and the instance reference of that level. Indexes are
 * immutable and ordered as the form is read.
 */
public class FormIndex implements Comparable<FormIndex> {
    private boolean beginningOfForm;
    private boolean endOfForm;
    private int localIndex;
    private int instanceIndex = -1;
    private FormIndex nextLevel;
    private TreeReference reference;

    public static FormIndex createBeginningOfFormIndex() {
        // Beginning and end carry localIndex -1 and no reference; compareTo checks their flags
        // before any level, so these values never decide an order.
        FormIndex begin = new FormIndex(-1, null);
        begin.beginningOfForm = true;
        return begin;
    }

    public static FormIndex createEndOfFormIndex() {
        FormIndex end = new FormIndex(-1, null);
        end.endOfForm = true;
        return end;
    }

    public FormIndex(int localIndex, TreeReference reference) {
        this.localIndex = localIndex;
        this.reference = reference;
    }

    public FormIndex(FormIndex nextLevel, int localIndex, int instanceIndex, TreeReference reference) {
        this(localIndex, reference);
        this.nextLevel = nextLevel;
        this.instanceIndex = instanceIndex;
    }

    /** The level of current, continued by nextLevel. */
    public FormIndex(FormIndex nextLevel, FormIndex current) {
        this(nextLevel, current.localIndex, current.instanceIndex, current.reference);
    }

    public boolean isInForm() {
        return !beginningOfForm && !endOfForm;
    }

    public boolean isBeginningOfFormIndex() {
        return beginningOfForm;
    }

    public boolean isEndOfFormIndex() {
        return endOfForm;
    }

    public int getLocalIndex() {
        return localIndex;
    }

    public int getInstanceIndex() {
        return instanceIndex;
    }

    /** the repeat instance of the last level, -1 when that element is not a repeat */
    public int getElementMultiplicity() {
        return getTerminal().instanceIndex;
    }

    public FormIndex getNextLevel() {
        return nextLevel;
    }

    public boolean isTerminal() {
        return nextLevel == null;
    }

    public FormIndex getTerminal() {
        // Follows nextLevel down to the deepest level, which is the element this index points at.
        FormIndex walker = this;
        while (walker.nextLevel != null) walker = walker.nextLevel;
        return walker;
    }

    /** the instance reference of the element this index points at */
    public TreeReference getReference() {
        return getTerminal().reference;
    }

    /** the instance reference of this level only */
    public TreeReference getLocalReference() {
        return reference;
    }

    /** the number of levels */
    public int getDepth() {
        int depth = 0;
        for (FormIndex walker = this; walker != null; walker = walker.nextLevel) depth++;
        return depth;
    }

    public int compareTo(FormIndex b) {
        FormIndex a = this;
        // Beginning sorts before every index and end after every index; two beginnings or two ends
        // compare equal.
        if (a.beginningOfForm || b.beginningOfForm) {
            return a.beginningOfForm == b.beginningOfForm ? 0 : (a.beginningOfForm ? -1 : 1);
        }
        if (a.endOfForm || b.endOfForm) {
            return a.endOfForm == b.endOfForm ? 0 : (a.endOfForm ? 1 : -1);
        }
        // There is no exit test: the loop always returns, at the first differing level or when
        // either side has no deeper level.
        for (; ; a = a.nextLevel, b = b.nextLevel) {
            if (a.localIndex != b.localIndex) return a.localIndex < b.localIndex ? -1 : 1;
            // Within one level, -1 (not a repeat) sorts before repeat instance 0.
            if (a.instanceIndex != b.instanceIndex) return a.instanceIndex < b.instanceIndex ? -1 : 1;
            if (a.nextLevel == null || b.nextLevel == null) {
                // a group comes before the elements inside it
                return a.nextLevel == b.nextLevel ? 0 : (a.nextLevel == null ? -1 : 1);
            }
        }
    }

    /**
     * Equality follows compareTo, so references are ignored: indexes with the same positions but
     * different references are equal.
     */
    public boolean equals(Object o) {
        return o instanceof FormIndex && compareTo((FormIndex) o) == 0;
    }

    public int hashCode() {
        int hash = beginningOfForm ? 1 : (endOfForm ? 2 : 0);
        for (FormIndex walker = this; walker != null; walker = walker.nextLevel) {
            // Mixes only the fields compareTo uses, so equal indexes hash alike. Example: one
            // level, localIndex 2, instance 1 gives 0*31 + 34 + 1 = 35.
            hash = hash * 31 + walker.localIndex * 17 + walker.instanceIndex;
        }
        return hash;
    }

    public String toString() {
        if (beginningOfForm) return "BEGINNING";
        if (endOfForm) return "END";
        StringBuilder sb = new StringBuilder();
        for (FormIndex walker = this; walker != null; walker = walker.nextLevel) {
            sb.append(walker.localIndex);
            // Example: level 2 in repeat instance 1, then level 0, prints as "2_1, 0".
            if (walker.instanceIndex != -1) sb.append('_').append(walker.instanceIndex);
            if (walker.nextLevel != null) sb.append(", ");
        }
        return sb.toString();
    }
}
