/*
 * Holds a whole form and does two jobs for form entry: walking the body and keeping computed
 * values current. collapseIndex unpacks a FormIndex into three parallel vectors (local indexes,
 * repeat multiplicities, body elements); incrementHelper or decrementHelper edits them by one
 * step, and buildIndex rebuilds a FormIndex, asking getChildInstanceRef for each level's instance
 * ref. orderTriggerables keeps the triggerables in dependency order; triggerTriggerables looks a
 * changed ref up in triggerIndex, gathers the cascade and evaluates it in that order against
 * mainInstance. Creating or deleting a repeat edits the instance tree and then re-runs the
 * affected triggerables. readExternal must read fields in the order writeExternal writes them.
 */
package org.elrovex.core.model;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.RecalculateLU;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/**
 * A form: the body (groups, repeats and questions), the main instance, the translations and the
 * triggerables (conditions and calculates) with the index of which instance nodes trigger them.
 * Positions in the body are FormIndexes; stepping through them is done here.
 */
public class FormDef implements IFormElement {

    /** Walks of incrementIndexByCondition stop where this holds; the vectors describe the path. */
    public interface IncrementCondition {
        /**
         * The candidate position arrives as the same three vectors that collapseIndex builds,
         * before any FormIndex is made from them.
         */
        boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef formDef);
    }

    /** version of the cached (.formdef) format; a cache in another format is refused */
    private static final int FORMAT_VERSION = 1;
    /**
     * While true, readExternal accepts a cache of any format version instead of throwing.
     */
    public static boolean bNotCheckVerion = false;

    /**
     * The top-level body elements. A first-level FormIndex local index points into this vector,
     * through getChild(int).
     */
    private Vector<IFormElement> children = new Vector<IFormElement>();
    private FormInstance mainInstance;
    private String title;
    private String name;
    private Localizer localizer = new Localizer();
    private String formKey;
    private String instancePath;
    private String mobileID;
    private String mobileNickname;
    private String deviceID;

    /** all triggerables in evaluation order (a triggerable comes after those it depends on) */
    public Vector<Triggerable> triggerables = new Vector<Triggerable>();
    /** generic trigger ref -> triggerables it fires; lookup checks (RecalculateLU) are kept apart */
    public Hashtable<TreeReference, Vector<Triggerable>> triggerIndex = new Hashtable<TreeReference, Vector<Triggerable>>();
    /**
     * Keyed like triggerIndex, but only triggerTriggerablesLU reads it; evaluateTriggerables never
     * follows a cascade through it.
     */
    public Hashtable<TreeReference, Vector<Triggerable>> triggerIndexLU = new Hashtable<TreeReference, Vector<Triggerable>>();
    /**
     * Refs in first-seen order from addTriggerableSort; setTriggerableSorts turns their positions
     * into the priority keys of orderTriggerables.
     */
    private Vector<TreeReference> triggerableSorts = new Vector<TreeReference>();
    /** lookup fills already run for destinations that became relevant; cleared after each fill */
    public Vector mLUDestinationRelevantList = new Vector();

    /**
     * The base context. Each evaluation wraps it in a new EvaluationContext bound to the node
     * being evaluated.
     */
    public EvaluationContext exprEvalContext = new EvaluationContext();
    public FormElementStateListener formElmStateListener;
    public Context appContext;
    public JSONObject autoNumOnDeviceJson;
    /** while false, calculates of "repeat_count" nodes are not written */
    public boolean bTriggerRepeatCount = true;
    public boolean bResetTrg;

    public FormDef() { }

    // ---------------------------------------------------------------- structure

    public FormInstance getInstance() { return mainInstance; }

    public void setInstance(FormInstance instance) { mainInstance = instance; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * The form ID is the name field; there is no separate ID.
     */
    public String getFormID() { return name; }

    public String getFormKey() { return formKey; }

    public void setFormKey(String formKey) { this.formKey = formKey; }

    public String getInstancePath() { return instancePath; }

    public void setInstancePath(String instancePath) { this.instancePath = instancePath; }

    public void setMobileID(String mobileID) { this.mobileID = mobileID; }

    public void setMobileNickname(String mobileNickname) { this.mobileNickname = mobileNickname; }

    public void setDeviceID(String deviceID) { this.deviceID = deviceID; }

    public Localizer getLocalizer() { return localizer; }

    public void setLocalizer(Localizer localizer) { this.localizer = localizer; }

    public void setEvaluationContext(EvaluationContext ec) { exprEvalContext = ec; }

    /**
     * The form itself has no bind, so findByRef never matches it and getChildInstanceRef never
     * gets a ref from it.
     */
    public IDataReference getBind() { return null; }

    public Vector<IFormElement> getChildren() { return children; }

    /**
     * An index out of range gives null instead of throwing; getChild(FormIndex) relies on this to
     * end its walk.
     */
    public IFormElement getChild(int i) {
        return i >= 0 && i < children.size() ? children.elementAt(i) : null;
    }

    public void addChild(IFormElement child) { children.addElement(child); }

    public String getTextID() { return null; }

    public String getLabelInnerText() { return title; }

    /** the body element an index points at */
    public IFormElement getChild(FormIndex index) {
        // Goes down one level per link of the FormIndex chain. A null index returns this form, and
        // a bad local index ends the walk with null.
        IFormElement element = this;
        for (FormIndex walker = index; walker != null && element != null; walker = walker.getNextLevel()) {
            element = element.getChild(walker.getLocalIndex());
        }
        return element;
    }

    public static QuestionDef findQuestionByRef(TreeReference ref, FormDef f) {
        // The ref is genericized, so the ref of any repeat instance finds the one body question
        // shared by all instances. The cast holds because findByRef only returns elements of the
        // class it is asked for.
        IFormElement e = findByRef(ref.genericize(), f, QuestionDef.class);
        return (QuestionDef) e;
    }

    public static GroupDef findGroupDefByRef(TreeReference ref, FormDef f) {
        return (GroupDef) findByRef(ref.genericize(), f, GroupDef.class);
    }

    /**
     * Depth-first search in body order: the first element of the given kind whose genericized bind
     * ref equals ref is returned. Elements without a bind are searched through but never matched.
     */
    private static IFormElement findByRef(TreeReference ref, IFormElement fe, Class<?> kind) {
        if (kind.isInstance(fe) && fe.getBind() != null && ref.equals(((TreeReference) fe.getBind().getReference()).genericize())) {
            return fe;
        }
        for (int i = 0; fe.getChildren() != null && i < fe.getChildren().size(); i++) {
            IFormElement found = findByRef(ref, fe.getChild(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    public TreeElement getTreeElementByName(TreeElement node, String name) {
        // Depth-first by name, and node itself counts. The first match in document order wins; a
        // null node gives null.
        if (node == null || name.equals(node.getName())) return node;
        for (int i = 0; i < node.getNumChildren(); i++) {
            TreeElement found = getTreeElementByName(node.getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    // ---------------------------------------------------------------- indexes

    public TreeReference getChildInstanceRef(FormIndex index) {
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        return getChildInstanceRef(elements, multiplicities);
    }

    /**
     * The instance ref of the last element of a path, with the repeat instances of the path
     * filled in; null when the body and the instance do not fit together.
     */
    public TreeReference getChildInstanceRef(Vector elements, Vector multiplicities) {
        // An empty path (beginning or end of form) and a last element without a bind both give
        // null.
        if (elements.size() == 0) return null;
        IFormElement last = (IFormElement) elements.lastElement();
        if (last.getBind() == null) return null;
        // The bind ref is cloned so the body's own ref is not changed. All multiplicities are
        // reset so that only the repeats on the path decide instance positions; e.g. a question
        // bound to /data/item/qty under the repeat item at multiplicity 2 gives /data/item[2]/qty.
        TreeReference ref = ((TreeReference) last.getBind().getReference()).clone();
        for (int i = 0; i < ref.size(); i++) ref.setMultiplicity(i, TreeReference.DEFAULT_MUTLIPLICITY);
        for (int i = 0; i < elements.size(); i++) {
            IFormElement e = (IFormElement) elements.elementAt(i);
            if (e instanceof GroupDef && ((GroupDef) e).getRepeat()) {
                TreeReference repRef = (TreeReference) e.getBind().getReference();
                // A repeat whose ref is not an ancestor of the last element's ref means the body
                // and the instance do not fit; null tells the caller there is no ref.
                if (!repRef.isParentOf(ref, false)) return null;
                // Because repRef is an ancestor, the repeat's own step sits at depth
                // repRef.size()-1 of ref.
                ref.setMultiplicity(repRef.size() - 1, ((Integer) multiplicities.elementAt(i)).intValue());
            }
        }
        return ref;
    }

    public FormIndex buildIndex(Vector indexes, Vector multiplicities, Vector elements) {
        // Builds the chain from the deepest level upward, so each new FormIndex links to the one
        // built just before it.
        FormIndex cur = null;
        Vector curMults = new Vector(multiplicities), curElements = new Vector(elements);
        for (int i = indexes.size() - 1; i >= 0; i--) {
            int mult = ((Integer) multiplicities.elementAt(i)).intValue();
            IFormElement e = (IFormElement) elements.elementAt(i);
            // A level that is not a repeat stores -1 as its instance index; collapseIndex turns -1
            // back into 0.
            if (!(e instanceof GroupDef && ((GroupDef) e).getRepeat())) mult = -1;
            // The instance ref for level i uses only the first i+1 elements and multiplicities;
            // trimming the copies after each level keeps this true.
            cur = new FormIndex(cur, ((Integer) indexes.elementAt(i)).intValue(), mult, getChildInstanceRef(curElements, curMults));
            curMults.removeElementAt(i);
            curElements.removeElementAt(i);
        }
        return cur;
    }

    /**
     * The reverse of buildIndex: each level adds its local index, its multiplicity (0 for a
     * non-repeat's -1) and its body element. Beginning and end indexes are not in the form and
     * leave the vectors empty.
     */
    private void collapseIndex(FormIndex index, Vector indexes, Vector multiplicities, Vector elements) {
        if (!index.isInForm()) return;
        IFormElement element = this;
        for (FormIndex walker = index; walker != null; walker = walker.getNextLevel()) {
            element = element.getChild(walker.getLocalIndex());
            indexes.addElement(Integer.valueOf(walker.getLocalIndex()));
            multiplicities.addElement(Integer.valueOf(walker.getInstanceIndex() == -1 ? 0 : walker.getInstanceIndex()));
            elements.addElement(element);
        }
    }

    public FormIndex incrementIndex(FormIndex index) {
        return incrementIndex(index, true);
    }

    /** The next position; with descend false a group is stepped over instead of entered. */
    public FormIndex incrementIndex(FormIndex index, boolean descend) {
        // The end of the form cannot go further and is returned unchanged.
        if (index.isEndOfFormIndex()) return index;
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        incrementHelper(indexes, multiplicities, elements, descend);
        // A path that is empty after the step means the walk climbed out of the last top-level
        // element.
        return indexes.size() == 0 ? FormIndex.createEndOfFormIndex() : buildIndex(indexes, multiplicities, elements);
    }

    public FormIndex incrementIndexByCondition(FormIndex index, IncrementCondition condition) {
        if (index.isEndOfFormIndex()) return index;
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        // Steps until the condition accepts a position; only the accepted position becomes a
        // FormIndex, and running out of form gives the end index.
        do {
            incrementHelper(indexes, multiplicities, elements, true);
            if (indexes.size() == 0) return FormIndex.createEndOfFormIndex();
        } while (!condition.passed(indexes, multiplicities, elements, this));
        return buildIndex(indexes, multiplicities, elements);
    }

    public FormIndex decrementIndex(FormIndex index) {
        // The beginning of the form cannot go back and is returned unchanged.
        if (index.isBeginningOfFormIndex()) return index;
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        decrementHelper(indexes, multiplicities, elements);
        // The path becomes empty only when stepping back from the first top-level element at
        // multiplicity 0.
        return indexes.size() == 0 ? FormIndex.createBeginningOfFormIndex() : buildIndex(indexes, multiplicities, elements);
    }

    public FormIndex decrementIndexByCondition(FormIndex index, IncrementCondition condition) {
        if (index.isBeginningOfFormIndex()) return index;
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        // The same loop as incrementIndexByCondition, but going backward; running out of form
        // gives the beginning index.
        do {
            decrementHelper(indexes, multiplicities, elements);
            if (indexes.size() == 0) return FormIndex.createBeginningOfFormIndex();
        } while (!condition.passed(indexes, multiplicities, elements, this));
        return buildIndex(indexes, multiplicities, elements);
    }

    /**
     * One step forward: into a group (or an existing repeat instance), else to the next sibling,
     * else out to the parent. From a repeat instance the step goes to the next instance, which
     * may not exist yet (the place to ask for a new one).
     */
    private void incrementHelper(Vector indexes, Vector multiplicities, Vector elements, boolean descend) {
        // i is the deepest level. At -1 (the beginning of the form) the form itself is the current
        // element.
        int i = indexes.size() - 1;
        boolean exitRepeat = false;
        IFormElement current = i == -1 ? this : (IFormElement) elements.elementAt(i);
        if (i == -1 || current instanceof GroupDef) {
            // A repeat instance that does not exist in the instance is the "add another" position
            // and cannot be entered. exitRepeat then makes the loop below move on to the repeat's
            // next sibling instead of a still higher multiplicity.
            if (i >= 0 && ((GroupDef) current).getRepeat()
                    && mainInstance.resolveReference(getChildInstanceRef(elements, multiplicities)) == null) {
                descend = false;
                exitRepeat = true;
            }
            // Descending enters the first child at multiplicity 0. For a repeat this is inside the
            // instance already chosen by the multiplicity of the repeat level.
            if (descend && current.getChildren() != null && current.getChildren().size() > 0) {
                indexes.addElement(Integer.valueOf(0));
                multiplicities.addElement(Integer.valueOf(0));
                elements.addElement(current.getChild(0));
                return;
            }
        }
        // Climbs outward until some level can advance, dropping each level that is finished.
        while (i >= 0) {
            IFormElement e = (IFormElement) elements.elementAt(i);
            // On a repeat level the next step is the next instance: after the last question of
            // item[1] the walk climbs to the repeat and gives item[2], even if item[2] does not
            // exist. The next call then finds it unresolvable and leaves the repeat.
            if (!exitRepeat && e instanceof GroupDef && ((GroupDef) e).getRepeat()) {
                multiplicities.setElementAt(Integer.valueOf(((Integer) multiplicities.elementAt(i)).intValue() + 1), i);
                return;
            }
            IFormElement parent = i == 0 ? this : (IFormElement) elements.elementAt(i - 1);
            int next = ((Integer) indexes.elementAt(i)).intValue() + 1;
            if (next < parent.getChildren().size()) {
                indexes.setElementAt(Integer.valueOf(next), i);
                multiplicities.setElementAt(Integer.valueOf(0), i);
                elements.setElementAt(parent.getChild(next), i);
                return;
            }
            // The last child of its parent: drop this level and try again one level up. exitRepeat
            // applies only to the first level checked, so it is reset.
            indexes.removeElementAt(i);
            multiplicities.removeElementAt(i);
            elements.removeElementAt(i);
            i--;
            exitRepeat = false;
        }
    }

    /** One step back: the mirror of incrementHelper, ending on the last element of a group. */
    private void decrementHelper(Vector indexes, Vector multiplicities, Vector elements) {
        // i is the deepest level; at -1 (from the end of the form) only the descent below runs.
        int i = indexes.size() - 1;
        if (i != -1) {
            int curIndex = ((Integer) indexes.elementAt(i)).intValue();
            int curMult = ((Integer) multiplicities.elementAt(i)).intValue();
            // Going back from repeat instance n goes to instance n-1 and then down into its last
            // question, e.g. from the item[2] position to the last question of item[1].
            if (curMult > 0) {
                multiplicities.setElementAt(Integer.valueOf(curMult - 1), i);
            } else if (curIndex > 0) {
                IFormElement parent = i == 0 ? this : (IFormElement) elements.elementAt(i - 1);
                indexes.setElementAt(Integer.valueOf(curIndex - 1), i);
                multiplicities.setElementAt(Integer.valueOf(0), i);
                elements.setElementAt(parent.getChild(curIndex - 1), i);
                if (setRepeatNextMultiplicity(elements, multiplicities)) return;
            } else {
                indexes.removeElementAt(i);
                multiplicities.removeElementAt(i);
                elements.removeElementAt(i);
                return;
            }
        }
        // Descends to the deepest last element, so stepping back from past a group lands on its
        // last question. From the end of the form it starts with the form's last top-level
        // element.
        IFormElement element = i < 0 ? this : (IFormElement) elements.lastElement();
        while (!(element instanceof QuestionDef)) {
            // A group with no children is itself where the step stops.
            if (element.getChildren() == null || element.getChildren().size() == 0) return;
            int sub = element.getChildren().size() - 1;
            element = element.getChild(sub);
            indexes.addElement(Integer.valueOf(sub));
            multiplicities.addElement(Integer.valueOf(0));
            elements.addElement(element);
            // A repeat met on the way down stops the descent at its new-instance position.
            if (setRepeatNextMultiplicity(elements, multiplicities)) return;
        }
    }

    /** Puts a repeat at its "new instance" position (after the last one); false if not a repeat. */
    private boolean setRepeatNextMultiplicity(Vector elements, Vector multiplicities) {
        // Counts the instances that exist under the resolved parent; with instances 0..2 present
        // the repeat gets multiplicity 3. A ref or parent that cannot be resolved gives 0.
        IFormElement e = (IFormElement) elements.lastElement();
        if (!(e instanceof GroupDef && ((GroupDef) e).getRepeat())) return false;
        TreeReference ref = getChildInstanceRef(elements, multiplicities);
        TreeElement parent = ref == null ? null : mainInstance.resolveReference(ref.getParentRef());
        multiplicities.setElementAt(Integer.valueOf(parent == null ? 0 : countInstances(parent, ref.getNameLast())), multiplicities.size() - 1);
        return true;
    }

    private static int countInstances(TreeElement parent, String name) {
        int n = 0;
        for (int i = 0; i < parent.getNumChildren(); i++) {
            TreeElement c = parent.getChildAt(i);
            // The template shares the name but has INDEX_TEMPLATE as its mult, so it is not
            // counted as an instance.
            if (c.getName().equals(name) && c.getMult() != TreeReference.INDEX_TEMPLATE) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- triggerables

    /**
     * Registers a triggerable. If an equal one (same kind, expression and triggers) is already
     * there, that one is returned instead and the new one is dropped.
     */
    public Triggerable addTriggerable(Triggerable t) {
        // Callers must keep the returned triggerable, since the one they passed may have been
        // dropped as a duplicate.
        int existing = triggerables.indexOf(t);
        if (existing >= 0) return triggerables.elementAt(existing);
        triggerables.addElement(t);
        if (t.isEnabled()) t.setEnabled(true, this);
        return t;
    }

    /** Orders the triggerables so each comes after the ones whose targets it reads. */
    public void finalizeTriggerables() {
        orderTriggerables(null);
    }

    public void clearTriggerableSorts() {
        triggerableSorts.clear();
    }

    /** Notes a node's ref in the order the form is walked; see setTriggerableSorts. */
    public void addTriggerableSort(TreeReference ref) {
        // Duplicates are ignored, so a ref keeps the position where it was first seen.
        if (!triggerableSorts.contains(ref)) triggerableSorts.addElement(ref);
    }

    /** Re-orders the triggerables by where their targets come in the form, dependencies first. */
    public void setTriggerableSorts() {
        orderTriggerables(triggerableSorts);
    }

    /**
     * Dependency order (a triggerable after those writing what it reads); among the ready ones the
     * lowest key goes first: the position of its first target in sorts, else its current position.
     */
    private void orderTriggerables(Vector<TreeReference> sorts) {
        // A topological sort. The first pass maps every genericized target to the indexes of the
        // triggerables writing it. It also sets each key: without sorts the current index,
        // otherwise the lowest position of any target in sorts, or Integer.MAX_VALUE when no
        // target is listed.
        final int n = triggerables.size();
        Hashtable<TreeReference, Vector<Integer>> writers = new Hashtable<TreeReference, Vector<Integer>>();
        final int[] key = new int[n];
        for (int i = 0; i < n; i++) {
            Vector targets = triggerables.elementAt(i).getTargets();
            key[i] = sorts == null ? i : Integer.MAX_VALUE;
            for (int j = 0; j < targets.size(); j++) {
                TreeReference target = ((TreeReference) targets.elementAt(j)).genericize();
                if (!writers.containsKey(target)) writers.put(target, new Vector<Integer>());
                writers.get(target).addElement(Integer.valueOf(i));
                int at = sorts == null ? -1 : sorts.indexOf(target);
                // E.g. targets at positions 7 and 3 in sorts give key 3.
                if (at >= 0 && at < key[i]) key[i] = at;
            }
        }
        int[] waiting = new int[n];
        Vector<Vector<Integer>> dependents = new Vector<Vector<Integer>>();
        for (int i = 0; i < n; i++) dependents.addElement(new Vector<Integer>());
        for (int i = 0; i < n; i++) {
            Vector<Integer> deps = new Vector<Integer>();
            Vector triggers = triggerables.elementAt(i).getTriggers();
            for (int k = 0; k < triggers.size(); k++) {
                // A triggerable depends on every writer of any of its triggers. Itself and
                // repeated writers are skipped, so reading its own target is no dependency and
                // waiting counts distinct writers.
                Vector<Integer> w = writers.get(((TreeReference) triggers.elementAt(k)).genericize());
                for (int m = 0; w != null && m < w.size(); m++) {
                    if (w.elementAt(m).intValue() != i && !deps.contains(w.elementAt(m))) deps.addElement(w.elementAt(m));
                }
            }
            waiting[i] = deps.size();
            for (Integer d : deps) dependents.elementAt(d.intValue()).addElement(Integer.valueOf(i));
        }
        // The lowest key comes first and ties go by original index, so the order is deterministic.
        // Math.max keeps the capacity at least 1, since PriorityQueue rejects 0.
        PriorityQueue<Integer> ready = new PriorityQueue<Integer>(Math.max(1, n), new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return key[a] != key[b] ? (key[a] < key[b] ? -1 : 1) : a.compareTo(b);
            }
        });
        for (int i = 0; i < n; i++) if (waiting[i] == 0) ready.add(Integer.valueOf(i));
        Vector<Triggerable> ordered = new Vector<Triggerable>();
        boolean[] done = new boolean[n];
        // Each poll releases the dependents whose last pending writer just ran. E.g. A writes x, B
        // reads x and writes y, C reads y: waiting is 0,1,1 and the order is A, B, C.
        while (!ready.isEmpty()) {
            int i = ready.poll().intValue();
            done[i] = true;
            ordered.addElement(triggerables.elementAt(i));
            for (Integer d : dependents.elementAt(i)) if (--waiting[d.intValue()] == 0) ready.add(d);
        }
        // Members of a dependency cycle never reach waiting 0. They are appended after the rest in
        // their old order, so none is lost.
        for (int i = 0; i < n; i++) {
            if (!done[i]) {
                System.out.println("FormDef: triggerable in a dependency cycle: " + triggerables.elementAt(i).expr);
                ordered.addElement(triggerables.elementAt(i));
            }
        }
        // The vector is replaced rather than reordered in place; a loop over a copy of the old
        // vector keeps the old order.
        triggerables = ordered;
    }

    /**
     * Null functions matches nothing, and only XPathConditional expressions can match.
     */
    private static boolean usesFunction(Triggerable t, String[] functions) {
        return functions != null && t.expr instanceof XPathConditional
                && XPathExpression.findFunction(((XPathConditional) t.expr).getExpr(), functions);
    }

    /** the triggerables fired by a change of ref, or null */
    public Vector getTriggerTriggerables(TreeReference ref) {
        return triggerIndex.get(ref.genericize());
    }

    /** Re-evaluates everything that depends on the value at ref, cascading. */
    public void triggerTriggerables(TreeReference ref) {
        triggerTriggerables(ref, null);
    }

    /** As triggerTriggerables(ref), but only starting from triggerables using one of functions. */
    public void triggerTriggerables(TreeReference ref, String[] functions) {
        // The lookup uses the genericized ref, so a change in any repeat instance finds the same
        // list; the concrete ref is still the anchor for evaluation.
        Vector triggered = triggerIndex.get(ref.genericize());
        if (triggered == null) return;
        Vector<Triggerable> tv = new Vector<Triggerable>();
        for (int i = 0; i < triggered.size(); i++) {
            Triggerable t = (Triggerable) triggered.elementAt(i);
            // functions filters only the starting set; the cascade adds triggerables regardless of
            // it.
            if (functions == null || usesFunction(t, functions)) tv.addElement(t);
        }
        evaluateTriggerables(tv, ref, null);
    }

    /** Runs the lookup checks depending on ref; false when there are none. */
    public boolean triggerTriggerablesLU(TreeReference ref) {
        Vector triggered = triggerIndexLU.get(ref.genericize());
        if (triggered == null || triggered.size() == 0) return false;
        // A copy is iterated, so changes to the indexed list during evaluation do not affect this
        // loop.
        Vector copy = new Vector(triggered);
        for (int i = 0; i < copy.size(); i++) evaluateTriggerable((Triggerable) copy.elementAt(i), ref);
        return true;
    }

    /** Adds the cascade (triggerables reading what tv writes) and evaluates all in form order. */
    private void evaluateTriggerables(Vector<Triggerable> tv, TreeReference anchorRef, String[] excluded) {
        // An identity set keeps two distinct triggerables even when they are equal by content.
        // chosen.add is also the duplicate check for the cascade.
        Set<Triggerable> chosen = Collections.newSetFromMap(new IdentityHashMap<Triggerable, Boolean>());
        chosen.addAll(tv);
        // tv grows while it is iterated, which gives a breadth-first closure: the targets of each
        // added triggerable are followed in turn. A triggerable whose canCascade is false is
        // evaluated but not followed.
        for (int i = 0; i < tv.size(); i++) {
            Triggerable t = tv.elementAt(i);
            if (!t.canCascade()) continue;
            for (int j = 0; j < t.getTargets().size(); j++) {
                Vector next = triggerIndex.get(((TreeReference) t.getTargets().elementAt(j)).genericize());
                for (int k = 0; next != null && k < next.size(); k++) {
                    if (chosen.add((Triggerable) next.elementAt(k))) tv.addElement((Triggerable) next.elementAt(k));
                }
            }
        }
        // Evaluation follows the global dependency order, not tv's discovery order, so writers run
        // before readers. Iterating a copy leaves the loop unaffected if the field changes
        // meanwhile.
        for (Triggerable t : new Vector<Triggerable>(triggerables)) {
            // excluded is applied only at evaluation, so the dependants of an excluded triggerable
            // can still run.
            if (chosen.contains(t) && !usesFunction(t, excluded)) evaluateTriggerable(t, anchorRef);
        }
    }

    /** Evaluates t for every instance node its context matches under anchorRef. */
    public void evaluateTriggerable(Triggerable t, TreeReference anchorRef) {
        // contextualize fills the triggerable's generic context with anchorRef's instance
        // positions, e.g. context /data/item with anchor /data/item[1]/qty gives /data/item[1].
        // expandReference then gives every node that matches.
        TreeReference contextRef = t.contextRef.contextualize(anchorRef);
        Vector v = mainInstance.expandReference(contextRef);
        for (int i = 0; v != null && i < v.size(); i++) {
            // Each matching node gets its own context, so the triggerable is applied once per
            // node.
            t.apply(mainInstance, new EvaluationContext(exprEvalContext, (TreeReference) v.elementAt(i)), this);
        }
    }

    /** Re-runs the triggerables that write the node at ref. */
    public void evaluateTriggerableByTarget(TreeReference ref) {
        // Only enabled triggerables that list the generic path as a target run, each anchored at
        // the concrete ref.
        TreeReference generic = ref.genericize();
        for (Triggerable t : new Vector<Triggerable>(triggerables)) {
            if (t.isEnabled() && t.getTargets().contains(generic)) evaluateTriggerable(t, ref);
        }
    }

    /**
     * Starts at the root but leaves the lookup checks out.
     */
    public void initializeTriggerables(boolean triggerRepeatCount) {
        initializeTriggerables(TreeReference.rootRef(), triggerRepeatCount, false, null);
    }

    public void initializeTriggerables(TreeReference rootRef) {
        // Lookup checks are included, and the current bTriggerRepeatCount is used.
        initializeTriggerables(rootRef, bTriggerRepeatCount, true, null);
    }

    public void initializeTriggerables(TreeReference rootRef, boolean triggerRepeatCount, boolean includeLookups) {
        initializeTriggerables(rootRef, triggerRepeatCount, includeLookups, null);
    }

    /**
     * Evaluates every enabled triggerable writing under rootRef (and what they cascade into),
     * except those using one of the excluded functions. triggerRepeatCount decides, for this run,
     * whether "repeat_count" nodes are written; includeLookups whether lookup checks run too.
     */
    public void initializeTriggerables(TreeReference rootRef, boolean triggerRepeatCount, boolean includeLookups, String[] excluded) {
        // The flag is swapped for this run and restored in finally, so an exception during
        // evaluation does not leave it changed.
        boolean saved = bTriggerRepeatCount;
        bTriggerRepeatCount = triggerRepeatCount;
        try {
            Vector<Triggerable> applicable = new Vector<Triggerable>();
            for (Triggerable t : triggerables) {
                // A lookup check is any RecalculateLU instance.
                if (t.isEnabled() && (includeLookups || !(t instanceof RecalculateLU)) && writesUnder(t, rootRef)) {
                    applicable.addElement(t);
                }
            }
            evaluateTriggerables(applicable, rootRef, excluded);
        } finally {
            bTriggerRepeatCount = saved;
        }
    }

    /** Evaluates, under rootRef, only the triggerables using one of functions. */
    public void initializeTriggerables(TreeReference rootRef, String[] functions) {
        // No cascade here: only the matching triggerables run, each anchored at rootRef.
        for (Triggerable t : new Vector<Triggerable>(triggerables)) {
            if (t.isEnabled() && usesFunction(t, functions) && writesUnder(t, rootRef)) evaluateTriggerable(t, rootRef);
        }
    }

    private static boolean writesUnder(Triggerable t, TreeReference rootRef) {
        // Targets are compared with the genericized root, so a root inside one repeat instance
        // selects triggerables writing in any instance; the anchor later limits evaluation to that
        // instance.
        TreeReference genericRoot = rootRef.genericize();
        for (int j = 0; j < t.getTargets().size(); j++) {
            if (genericRoot.isParentOf((TreeReference) t.getTargets().elementAt(j), false)) return true;
        }
        return false;
    }

    /** Prepares the form for entry: preloads (for a new instance), language, all triggerables. */
    public void initialize(boolean newInstance) {
        // Preloads run before the triggerables, so calculations already see the start time, date,
        // device ID and uid.
        if (newInstance) preloadInstance(mainInstance.getRoot());
        // Only a localizer without a locale is set to its default; a language already chosen
        // stays.
        if (localizer != null && localizer.getLocale() == null) {
            localizer.setToDefault();
            localeChanged(localizer.getLocale(), localizer);
        }
        initializeTriggerables(TreeReference.rootRef());
    }

    /** Enables again and re-evaluates the triggerables using one of functions. */
    public void resetNeededFuntions(String[] functions) {
        // The triggerables are evaluated from the root together with their cascade, e.g. to bring
        // back the lookup fills that removeConditionLookup switched off.
        Vector<Triggerable> tv = new Vector<Triggerable>();
        for (Triggerable t : triggerables) {
            if (usesFunction(t, functions)) {
                if (!t.isEnabled()) t.setEnabled(true, this);
                tv.addElement(t);
            }
        }
        evaluateTriggerables(tv, TreeReference.rootRef(), null);
    }

    /** Switches off the lookup fills (fillLUDestination) until resetNeededFuntions enables them. */
    public void removeConditionLookup() {
        for (Triggerable t : triggerables) {
            // Only enabled triggerables whose expression calls fillLUDestination are switched off.
            if (t.isEnabled() && usesFunction(t, new String[] { "fillLUDestination" })) t.setEnabled(false, this);
        }
    }

    /**
     * Switches off the conditions performing one of the given actions (Condition.ACTION_*) and
     * puts their target nodes back in the state the action had changed.
     */
    public void resetConditions(int[] actions) {
        for (Triggerable t : triggerables) {
            // Only enabled Conditions are considered; calculates and disabled conditions are left
            // as they are.
            if (!(t instanceof Condition) || !t.isEnabled()) continue;
            Condition c = (Condition) t;
            for (int action : actions) {
                if (c.trueAction != action && c.falseAction != action) continue;
                c.setEnabled(false, this);
                // The reset is chosen by the range the action falls in, so it depends on the order
                // of the Condition.ACTION_* values: up to ACTION_HIDE resets to show, up to
                // ACTION_DISABLE to enable, ACTION_REQUIRE and above to not required, and anything
                // else to ACTION_NULL.
                int reset = action <= Condition.ACTION_HIDE ? Condition.ACTION_SHOW
                        : action <= Condition.ACTION_DISABLE ? Condition.ACTION_ENABLE
                        : action >= Condition.ACTION_REQUIRE ? Condition.ACTION_DONT_REQUIRE : Condition.ACTION_NULL;
                for (int j = 0; j < c.getTargets().size(); j++) {
                    Vector nodes = mainInstance.expandReference((TreeReference) c.getTargets().elementAt(j));
                    for (int k = 0; nodes != null && k < nodes.size(); k++) {
                        Condition.performAction(mainInstance.resolveReference((TreeReference) nodes.elementAt(k)), reset);
                    }
                }
                // A condition is reset once even if both its actions are listed; the first listed
                // action that matches decides the reset.
                break;
            }
        }
    }

    /** Initializes the triggerables of a new repeat instance and fires those reading its nodes. */
    public void triggerAllChildInNew(TreeElement element) {
        // The new instance's own triggerables run first, then those reading the instance ref
        // itself.
        if (element == null) return;
        initializeTriggerables(element.getRef());
        triggerTriggerables(element.getRef());
        for (int i = 0; i < element.getNumChildren(); i++) {
            TreeElement child = element.getChildAt(i);
            // Leaves fire their own dependants, and inner groups recurse, so each nested group is
            // also initialized and triggered.
            if (child.isLeaf()) triggerTriggerables(child.getRef());
            else triggerAllChildInNew(child);
        }
    }

    /**
     * Collects the changed nodes under node into changes (once each), counts them and clears their
     * changed mark.
     */
    public int countElementChanged(TreeElement node, Vector changes) {
        int count = 0;
        if (node.isDataChanged()) {
            count++;
            // A node already in changes is counted again but not added twice.
            if (!changes.contains(node)) changes.addElement(node);
            // The mark is cleared while counting, so a second call right after finds nothing.
            node.state &= ~TreeElement.STATE_CHANGED;
        }
        for (int i = 0; i < node.getNumChildren(); i++) count += countElementChanged(node.getChildAt(i), changes);
        return count;
    }

    /** Collects the changed nodes under node into changes, keeping their changed mark. */
    public void traceElementChanged(TreeElement node, Vector changes) {
        if (node.isDataChanged() && !changes.contains(node)) changes.addElement(node);
        for (int i = 0; i < node.getNumChildren(); i++) traceElementChanged(node.getChildAt(i), changes);
    }

    /** Clears the changed mark of every node under node. */
    public void clearTriggger(TreeElement node) {
        node.state &= ~TreeElement.STATE_CHANGED;
        for (int i = 0; i < node.getNumChildren(); i++) clearTriggger(node.getChildAt(i));
    }

    // ---------------------------------------------------------------- values

    /** Sets a node's value; dependants are not re-evaluated (see triggerTriggerables). */
    public void setValue(IAnswerData data, TreeReference ref) {
        // A ref that resolves to no node throws IllegalArgumentException.
        TreeElement node = mainInstance.resolveReference(ref);
        if (node == null) throw new IllegalArgumentException("no node at " + ref);
        node.setAnswer(data);
    }

    /** True when data satisfies the constraint of the node at ref (or there is none). */
    public boolean evaluateConstraint(TreeReference ref, IAnswerData data) {
        TreeElement node = mainInstance.resolveReference(ref);
        // No data, no node or no constraint counts as passing, so an empty answer never fails a
        // constraint here.
        if (data == null || node == null || node.getConstraint() == null || node.getConstraint().constraint == null) {
            return true;
        }
        EvaluationContext ec = new EvaluationContext(exprEvalContext, ref);
        // The proposed value is evaluated as ".", not the node's stored value.
        ec.isConstraint = true;
        ec.candidateValue = data;
        Boolean ok = XPathFuncExpr.toBoolean(node.getConstraint().constraint.evalRaw(mainInstance, ec));
        // A result that toBoolean cannot convert (null) counts as failing.
        return ok != null && ok.booleanValue();
    }

    /**
     * Evaluates the lookup condition of the node at ref with candidate as "."; the result is
     * what the condition gives (a table of query parts for lookup conditions), null without one.
     */
    public Object evaluateLookupCond(TreeReference ref, StringData candidate) {
        TreeElement node = mainInstance.resolveReference(ref);
        Lookup lookup = node == null ? null : node.getLookup();
        // A missing node, lookup or condition gives null.
        if (lookup == null || lookup.lookupCond == null || lookup.lookupCond.constraint == null) return null;
        EvaluationContext ec = new EvaluationContext(exprEvalContext, ref);
        ec.isConstraint = true;
        ec.candidateValue = candidate;
        return lookup.lookupCond.constraint.evalRaw(mainInstance, ec);
    }

    /**
     * When the node at ref is relevant, runs (once per fill) the lookup fills writing it, so a
     * destination skipped while hidden gets its value.
     */
    public void fillLUDestinationByRelevant(TreeReference ref, FormInstance model, EvaluationContext ec) {
        TreeElement node = model.resolveReference(ref);
        // A node that is missing or not relevant is skipped; the fill runs once it becomes
        // relevant.
        if (node == null || !node.isRelevant()) return;
        TreeReference generic = ref.genericize();
        for (Triggerable t : new Vector<Triggerable>(triggerables)) {
            // A fill already in mLUDestinationRelevantList is not run again for this node until
            // that list is cleared.
            if (t.isEnabled() && t.getTargets().contains(generic) && !mLUDestinationRelevantList.contains(t)
                    && usesFunction(t, new String[] { "fillLUDestination" })) {
                mLUDestinationRelevantList.addElement(t);
                evaluateTriggerable(t, ref);
            }
        }
    }

    /** Replaces each {xpath} in template by its value, read in the context of contextRef. */
    public String fillTemplateString(String template, TreeReference contextRef) {
        if (template == null) return null;
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        // E.g. "City: {/data/city}" with city "Oslo" gives "City: Oslo".
        for (int open = template.indexOf('{'); open >= 0; open = template.indexOf('{', pos)) {
            int close = template.indexOf('}', open);
            // An unmatched { ends substitution, and the rest is appended unchanged.
            if (close < 0) break;
            sb.append(template, pos, open);
            String expr = template.substring(open + 1, close);
            try {
                Object value = new XPathConditional(expr).evalRaw(mainInstance, new EvaluationContext(exprEvalContext, contextRef));
                sb.append(XPathFuncExpr.toString(value));
            } catch (XPathSyntaxException e) {
                sb.append('{').append(expr).append('}');
            }
            pos = close + 1;
        }
        return sb.append(template.substring(pos)).toString();
    }

    /** Builds the choices of a dynamic select from the current instance. */
    public void populateDynamicChoices(ItemsetBinding itemset, TreeReference curQRef) {
        Vector<SelectChoice> choices = new Vector<SelectChoice>();
        TreeReference context = itemset.contextRef.contextualize(curQRef);
        XPathExpression nodeset = ((XPathConditional) itemset.nodesetExpr).getExpr();
        // The nodeset must be a path expression; the cast fails for any other kind.
        Vector<TreeReference> matches = ((XPathPathExpr) nodeset).evalNodeset(mainInstance, new EvaluationContext(exprEvalContext, context));
        for (int i = 0; matches != null && i < matches.size(); i++) {
            EvaluationContext ec = new EvaluationContext(exprEvalContext, matches.elementAt(i));
            String label = itemset.labelExpr.evalReadable(mainInstance, ec);
            String value = itemset.valueExpr == null ? null : itemset.valueExpr.evalReadable(mainInstance, ec);
            SelectChoice choice = new SelectChoice(null, label, value);
            // Choices are numbered from 0 in nodeset order.
            choice.setIndex(i);
            choices.addElement(choice);
        }
        // Each call replaces the itemset's choices.
        itemset.setChoices(choices);
    }

    /**
     * Fills preloaded nodes: jr:preload "timestamp" with params "start" (now), "date" with
     * "today", "property" with "deviceid", and "uid".
     */
    public void preloadInstance(TreeElement node) {
        String handler = node.getBindAttribute("preload");
        if (handler != null) {
            String params = node.getBindAttribute("preloadParams");
            IAnswerData value = null;
            if ("timestamp".equals(handler) && "start".equals(params)) value = new DateTimeData(new Date());
            else if ("date".equals(handler) && "today".equals(params)) value = new DateData(new Date());
            else if ("property".equals(handler) && "deviceid".equals(params) && deviceID != null) value = new StringData(deviceID);
            else if ("uid".equals(handler)) value = new StringData(UUID.randomUUID().toString());
            // A node whose handler and params match none of the cases keeps its value.
            if (value != null) node.setValue(value);
        }
        for (int i = 0; i < node.getNumChildren(); i++) preloadInstance(node.getChildAt(i));
    }

    /** Switches the language and refreshes the choice captions. */
    public void localeChanged(String locale, Localizer localizer) {
        // The localizer is stored even when null; nothing else changes in that case.
        this.localizer = localizer;
        if (localizer == null) return;
        if (locale != null) localizer.setLocale(locale);
        localeChanged(this, localizer);
    }

    private void localeChanged(IFormElement e, Localizer localizer) {
        if (e instanceof QuestionDef) {
            // Only select choices are re-localized here; the recursion below covers the whole
            // body.
            for (SelectChoice c : ((QuestionDef) e).getChoices()) c.localeChanged(localizer.getLocale(), localizer);
        }
        for (int i = 0; e.getChildren() != null && i < e.getChildren().size(); i++) localeChanged(e.getChild(i), localizer);
    }

    // ---------------------------------------------------------------- repeats

    /** Adds the repeat instance an index points at and evaluates what depends on it. */
    public TreeElement createNewRepeat(FormIndex index) {
        TreeElement node = createNewRepeatN(index);
        // Triggerables reading the new instance run first, then those writing inside it.
        triggerTriggerables(node.getRef());
        initializeTriggerables(node.getRef());
        return node;
    }

    /** Adds the repeat instance an index points at, without evaluating anything. */
    public TreeElement createNewRepeatN(FormIndex index) {
        return createNewRepeatN(getChildInstanceRef(index));
    }

    /** Adds a repeat instance at ref (a copy of the template), without evaluating anything. */
    public TreeElement createNewRepeatN(TreeReference ref) {
        TreeElement template = mainInstance.getTemplate(ref);
        // A ref without a repeat template throws IllegalArgumentException.
        if (template == null) throw new IllegalArgumentException("no repeat template for " + ref);
        try {
            TreeElement node = mainInstance.copyNode(template, ref);
            // Each new instance gets its own preloads, e.g. a fresh uid per row.
            preloadInstance(node);
            return node;
        } catch (InvalidReferenceException e) {
            throw new IllegalArgumentException("cannot add repeat at " + ref, e);
        }
    }

    /**
     * Removes the repeat instance containing index, renumbers the following instances and
     * re-evaluates what read any node of it. Returns the index of the removed instance.
     */
    public FormIndex deleteRepeat(FormIndex index) {
        Vector indexes = new Vector(), multiplicities = new Vector(), elements = new Vector();
        collapseIndex(index, indexes, multiplicities, elements);
        // Trims the path back to its deepest repeat level, so an index on a question inside
        // item[2] deletes item[2] itself.
        for (int i = elements.size() - 1; i >= 0; i--) {
            IFormElement e = (IFormElement) elements.elementAt(i);
            if (e instanceof GroupDef && ((GroupDef) e).getRepeat()) break;
            indexes.removeElementAt(i);
            multiplicities.removeElementAt(i);
            elements.removeElementAt(i);
        }
        // An index with no repeat on its path throws IllegalArgumentException.
        if (indexes.size() == 0) throw new IllegalArgumentException("not in a repeat: " + index);
        FormIndex newIndex = buildIndex(indexes, multiplicities, elements);
        TreeReference deleteRef = getChildInstanceRef(newIndex);
        TreeElement deleted = mainInstance.resolveReference(deleteRef);
        TreeElement parent = deleted.getParent();
        int mult = deleted.getMult();
        parent.removeChild(deleted);
        // Later siblings with the same name move down: deleting item[1] of item[0..3] turns 2 and
        // 3 into 1 and 2.
        for (int i = 0; i < parent.getNumChildren(); i++) {
            TreeElement sibling = parent.getChildAt(i);
            if (sibling.getName().equals(deleted.getName()) && sibling.getMult() > mult) sibling.setMult(sibling.getMult() - 1);
        }
        Vector<Triggerable> tv = new Vector<Triggerable>();
        TreeReference generic = deleteRef.genericize();
        // Everything triggered by any node under the deleted instance's generic ref is evaluated
        // again, anchored at deleteRef, which after renumbering names the following instance if
        // there is one.
        for (TreeReference trigger : triggerIndex.keySet()) {
            if (!generic.isParentOf(trigger, false)) continue;
            for (Triggerable t : triggerIndex.get(trigger)) if (!tv.contains(t)) tv.addElement(t);
        }
        evaluateTriggerables(tv, deleteRef, null);
        return newIndex;
    }

    /** False when the repeat at repeatIndex has reached its count (a table: its rows) or its maximum. */
    public boolean canCreateRepeat(TreeReference repeatRef, FormIndex repeatIndex) {
        IFormElement e = getChild(repeatIndex);
        if (!(e instanceof GroupDef) || !((GroupDef) e).getRepeat()) return false;
        int mult = repeatIndex.getElementMultiplicity();
        int count = getRepeatCount((GroupDef) e, repeatRef);
        // Without a count node, a table's row count limits it; if both give -1, only the maximum
        // does.
        if (count < 0) count = getTableRowCount(repeatRef, mult);
        // E.g. with maximum 10 and count 3, multiplicities 0, 1 and 2 may be created but 3 may
        // not.
        return mult < ((GroupDef) e).getMaxRepeat() && (count < 0 || mult < count);
    }

    /**
     * The rows a table (data type 18) has: the value of its repeat_count, read in the row before
     * mult (the template for the first row), one row without a value; -1 for other repeats.
     */
    private int getTableRowCount(TreeReference repeatRef, int mult) {
        TreeElement template = mainInstance.getTemplate(repeatRef);
        if (template == null || template.dataType != Constants.DATATYPE_TABLE) return -1;
        TreeElement row = null;
        if (mult > 0) {
            TreeReference previous = repeatRef.clone();
            previous.setMultiplicity(previous.size() - 1, mult - 1);
            row = mainInstance.resolveReference(previous);
        }
        Vector<TreeElement> counts = (row != null ? row : template).getChildrenWithName("repeat_count");
        // A missing or empty repeat_count gives 1 row.
        if (counts.isEmpty() || counts.get(0).getValue() == null) return 1;
        Double d = XPathFuncExpr.toNumeric(counts.get(0).getValue().getValue());
        // A non-numeric value gives 1; 2.7 truncates to 2.
        return d == null || d.isNaN() ? 1 : d.intValue();
    }

    /** The value of a repeat's count node, -1 when the repeat has none. */
    public int getRepeatCount(GroupDef repeat, TreeReference repeatRef) {
        if (repeat.getCountReference() == null) return -1;
        // The count ref is contextualized, so a count inside a repeat instance is read from that
        // instance.
        TreeReference countRef = ((TreeReference) repeat.getCountReference().getReference()).contextualize(repeatRef);
        TreeElement countNode = mainInstance.resolveReference(countRef);
        // A count node that is missing or empty gives 0, which blocks new instances in
        // canCreateRepeat.
        if (countNode == null || countNode.getValue() == null) return 0;
        Double d = XPathFuncExpr.toNumeric(countNode.getValue().getValue());
        return d == null || d.isNaN() ? 0 : d.intValue();
    }

    /** Whether a not yet existing repeat instance would be relevant. */
    public boolean isRepeatRelevant(TreeReference repeatRef) {
        TreeReference generic = repeatRef.genericize();
        for (Triggerable t : triggerables) {
            if (t instanceof Condition && t.isEnabled() && t.getTargets().contains(generic)) {
                Condition c = (Condition) t;
                // Only show and hide conditions matter, and they are evaluated now in the repeat's
                // context.
                if (c.trueAction != Condition.ACTION_SHOW && c.trueAction != Condition.ACTION_HIDE) continue;
                boolean holds = c.evalBool(mainInstance, new EvaluationContext(exprEvalContext, c.contextRef.contextualize(repeatRef)));
                // E.g. a show condition evaluating false, or a hide condition evaluating true,
                // means the instance would be hidden.
                if (holds != (c.trueAction == Condition.ACTION_SHOW)) return false;
            }
        }
        TreeElement parent = mainInstance.resolveReference(repeatRef.getParentRef());
        // The parent must also be relevant; a parent that cannot be resolved counts as relevant.
        return parent == null || parent.isRelevant();
    }

    // ---------------------------------------------------------------- cache format

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The order must mirror writeExternal exactly: version, title, name, formKey, children,
        // instance, triggerables, localizer.
        int version = ExtUtil.readInt(in);
        if (version != FORMAT_VERSION && !bNotCheckVerion) {
            throw new DeserializationException("cached form definition has format " + version + ", expected " + FORMAT_VERSION);
        }
        title = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        name = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        formKey = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        children = readChildren(in, pf);
        mainInstance = new FormInstance();
        mainInstance.readExternal(in, pf);
        // New empty tables replace any earlier state before the triggerables are read back.
        triggerables = new Vector<Triggerable>();
        triggerIndex = new Hashtable<TreeReference, Vector<Triggerable>>();
        triggerIndexLU = new Hashtable<TreeReference, Vector<Triggerable>>();
        for (int n = ExtUtil.readInt(in); n > 0; n--) {
            Triggerable t = (Triggerable) ExtUtil.read(in, new ExtWrapTagged(), pf);
            triggerables.addElement(t);
            // Each enabled triggerable read back is passed to setEnabled with this form, the same
            // call addTriggerable makes.
            if (t.isEnabled()) t.setEnabled(true, this);
        }
        localizer = new Localizer();
        localizer.readExternal(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // readExternal refuses a cache whose version is not FORMAT_VERSION, so the constant must
        // change whenever this layout changes.
        ExtUtil.writeNumeric(out, FORMAT_VERSION);
        ExtUtil.write(out, new ExtWrapNullable(title));
        ExtUtil.write(out, new ExtWrapNullable(name));
        ExtUtil.write(out, new ExtWrapNullable(formKey));
        writeChildren(out, children);
        mainInstance.writeExternal(out);
        ExtUtil.writeNumeric(out, triggerables.size());
        // Written count first, then each triggerable tagged; readExternal reads them back the same
        // way.
        for (Triggerable t : triggerables) ExtUtil.write(out, new ExtWrapTagged(t));
        localizer.writeExternal(out);
    }

    static Vector<IFormElement> readChildren(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        Vector<IFormElement> list = new Vector<IFormElement>();
        // Count, then that many tagged elements, as writeChildren writes them.
        for (int n = ExtUtil.readInt(in); n > 0; n--) list.addElement((IFormElement) ExtUtil.read(in, new ExtWrapTagged(), pf));
        return list;
    }

    static void writeChildren(DataOutputStream out, Vector<IFormElement> list) throws IOException {
        ExtUtil.writeNumeric(out, list.size());
        for (IFormElement e : list) ExtUtil.write(out, new ExtWrapTagged(e));
    }
}
