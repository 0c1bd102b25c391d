/*
 * Models one node of a form's instance data tree: a name, a multiplicity among same-named
 * siblings, a parent link and ordered children, an answer, XML attributes, and bind properties
 * kept as text in a table, some of which setBindAttribute also mirrors into public fields.
 * Relevance and editability are combined with the ancestors' at read time. populate and
 * populateRemember copy a saved tree into this one, rebuild repeat instances from templates and
 * re-type leaf values through RestoreUtils.xfFact. setAnswer marks a change and notifies
 * registered FormEntryPrompt observers. readExternal reads fields in the same order that
 * writeExternal writes them, recursing into children.
 */
package org.elrovex.core.model.instance;

import com.google.zxing.BarcodeFormat;
import com.renvorio.doforms.android.views.FixedTableQuesionView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.util.restorable.RestoreUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A node of the instance data tree: a name and multiplicity, children or a value, XML attributes,
 * its state (relevant, enabled, required, visible, changed) and the properties its bind gives it.
 * Bind properties are kept by name (setBindAttribute) and read by the accessors below; the ones
 * the code reads as fields are copied into those fields.
 */
public class TreeElement implements Externalizable {
    /**
     * Read by getShadeKind from the "shadedKind" bind property, matched against the upper-cased
     * text; an absent or unmatched name yields NONE.
     */
    public enum ShadedType { NONE, TOP_ROW, FIRST_COL, EVR_OTHER_ROW, EVR_OTHER_COL }
    /**
     * getKeyboardOptions tests each constant either by its name or by the bit at its ordinal, so
     * reordering these constants changes how stored numeric masks are read.
     */
    public enum KeyBoardOptions { KB_ICON_PORTR, KB_ICON_LAND, KB_ONCLICK_PORTR, KB_ONCLICK_LAND }
    /**
     * Parsed from "actionJump" by getActionJump; the result is null when the property is absent or
     * names no constant.
     */
    public enum ACTION_JUMP { RIGHT, DOWN }
    /**
     * Parsed from "autoNumType" by getAutoNumType, with the same null result for absent or unknown
     * text.
     */
    public enum AUTO_NUM_TYPE { FORM_OPEN, QUESTION_ANSWERED, PAGE_DISPLAYED, FORM_SAVE_AS_COMPLETE }

    /** The "openFileRequire" bind setting of an open-file question. */
    public static class OpenFileRequire {
        /**
         * The property text exactly as stored, neither trimmed nor checked.
         */
        public final String value;

        /**
         * Package-private; getOpenFileRequire builds a new instance on each call, so two calls
         * give distinct objects with equal text.
         */
        OpenFileRequire(String value) {
            this.value = value;
        }
    }

    /** The "openFileSource" bind setting of an open-file question. */
    public static class OpenFileSource {
        public final String value;

        OpenFileSource(String value) {
            this.value = value;
        }
    }

    /** Named options of a bind (e.g. numberOfCopy), each an expression or a plain value. */
    public static class Options {
        /**
         * A Hashtable refuses null keys and values, which is why setValue removes an entry instead
         * of storing null; writeExternal reads this table directly to serialize it.
         */
        private final Hashtable<String, String> values = new Hashtable<String, String>();

        public String getValue(String name) {
            return values.get(name);
        }

        /**
         * A null value deletes the name, so getValue then returns null just as it does for a name
         * never set.
         */
        public void setValue(String name, String value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
        }
    }

    /** State bit: the value was changed and dependants have not yet been handled. */
    public static final int STATE_CHANGED = 1;
    /** Change flag sent to state observers when the answer changes. */
    public static final int CHANGE_DATA = 1;

    private String name;
    /**
     * Position among same-named siblings; TreeReference.INDEX_TEMPLATE marks a repeat template,
     * which addChild places first and which getChildrenWithName and deepCopy(false) leave out.
     */
    private int multiplicity;
    /**
     * Set by addChild and cleared by removeChild; deepCopy returns a top copy with no parent.
     */
    private TreeElement parent;
    /**
     * Kept ordered by addChild: same-named siblings stay together, the template first, then
     * instances by rising multiplicity. Whether this is empty decides isLeaf.
     */
    private Vector<TreeElement> children = new Vector<TreeElement>();
    /**
     * setValue stores into this only on a node without children; shallowCopy and readExternal
     * assign it directly.
     */
    private IAnswerData value;
    /** XML attributes: {namespace, name, value}. */
    private Vector<String[]> attributes = new Vector<String[]>();
    /**
     * Holds every bind property as given text; str, text, num, flag and enumValue all read from
     * it, and it is serialized whole, so the mirrored fields are rebuilt from it on load.
     */
    private Hashtable<String, String> bindAttributes = new Hashtable<String, String>();
    /**
     * Created on the first registerStateObserver call and null until then, which setAnswer and
     * unregisterStateObserver both check for.
     */
    private Vector<FormEntryPrompt> observers;

    /**
     * The node's own condition only; isRelevant combines it with the ancestors' flags, so clearing
     * a parent's flag hides the subtree without touching the children's flags.
     */
    private boolean relevant = true;
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * Set by setEnabled when the value actually flips and held until setEnableChanged(false), so
     * several flips before that read as one change.
     */
    private boolean enableChanged;
    private boolean acceptedVarRepeatCount;
    private Constraint constraint;
    private Lookup lookup;

    /**
     * Compared with Constants.DATATYPE_TEXT in typedValue to decide whether a loaded value is
     * parsed again.
     */
    public int dataType;
    public boolean repeatable;
    public boolean required;
    /**
     * A bit field; setAnswer ORs in STATE_CHANGED, which stays set until setState replaces the
     * whole word.
     */
    public int state;
    /**
     * Neither copied by shallowCopy nor serialized; getModel looks for the nearest node up the
     * tree where this is set.
     */
    public FormEntryModel model;
    public Triggerable triggerable;
    public IAnswerData oldValue;
    /**
     * shallowCopy hands the same Options object to the copy, so an option set through a copy, such
     * as numberOfCopy from setBindAttribute, is also seen by the node it was copied from.
     */
    public Options mOptions = getOptionsInstance();

    /**
     * Serialized on its own by writeExternal; the flags mirrored by setBindAttribute are instead
     * rebuilt from bindAttributes on load.
     */
    public boolean bCalculate;
    public boolean autoStamp;
    public boolean hideInMobile;
    /**
     * Starts true, as bEquallySpaceColumns does, until a bind property sets it; setBindAttribute
     * then sets it false for any text that isTrue does not accept.
     */
    public boolean dispMobile = true;
    public boolean bIsSearchUndValue;
    public boolean bNoFillDestination;
    public boolean bShowAsHM;
    public boolean bEquallySpaceColumns = true;
    public boolean bUseCurrentcySymbol;
    public boolean bUseCheckList;
    public int decPlace;
    public int gpsMinError;
    public String inputType;
    public String category;
    public String currentcySymbol;
    public String hintLink;

    public TreeElement() {
    }

    /**
     * Leaves the node with no parent, children or value; addChild gives it a parent.
     */
    public TreeElement(String name, int multiplicity) {
        this.name = name;
        this.multiplicity = multiplicity;
    }

    public static Options getOptionsInstance() {
        return new Options();
    }

    // ---- structure

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMult() {
        return multiplicity;
    }

    public void setMult(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    public TreeElement getParent() {
        return parent;
    }

    /**
     * Decided by children alone, so a group whose children have all been removed is treated as a
     * leaf by setValue and populate.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isChildable() {
        return !children.isEmpty();
    }

    public int getNumChildren() {
        return children.size();
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
     * getNumChildren()-1.
     */
    public TreeElement getChildAt(int i) {
        return children.elementAt(i);
    }

    /** The child with that name and multiplicity (INDEX_TEMPLATE for the repeat template), or null. */
    public TreeElement getChild(String name, int multiplicity) {
        // The wanted name must not be null, because equals is called on it; a child with a null
        // name never matches.
        for (TreeElement c : children) {
            if (name.equals(c.name) && c.multiplicity == multiplicity) {
                return c;
            }
        }
        return null;
    }

    /** The children with that name, templates left out. */
    public Vector<TreeElement> getChildrenWithName(String name) {
        Vector<TreeElement> v = new Vector<TreeElement>();
        for (TreeElement c : children) {
            // Children come back in their stored order, so repeat instances are listed by rising
            // multiplicity; the wildcard name matches every child.
            if ((name.equals(c.name) || TreeReference.NAME_WILDCARD.equals(name)) && c.multiplicity != TreeReference.INDEX_TEMPLATE) {
                v.addElement(c);
            }
        }
        return v;
    }

    /**
     * Adds a child after its same-named siblings of lower multiplicity (a template comes first),
     * or at the end when it has none.
     */
    public void addChild(TreeElement child) {
        // at stays -1 until a same-named sibling decides a slot; -1 at the end means append.
        int at = -1;
        for (int i = 0; i < children.size(); i++) {
            TreeElement c = children.elementAt(i);
            if (c.name != null && c.name.equals(child.name)) {
                if (c.multiplicity == child.multiplicity) {
                    // A second node with the same name and multiplicity is refused before anything
                    // is inserted, so the list is unchanged when this throws.
                    throw new IllegalStateException("child " + child.name + "[" + child.multiplicity + "] exists");
                }
                // Moves the slot past each sibling that must come before the new child: a
                // template, or, for a non-template child, a sibling of lower multiplicity.
                // Example: with x[template], x[0] and x[2] present, adding x[1] sets at to 1 after
                // the template and then to 2 after x[0]; x[2] leaves it at 2, so x[1] lands
                // between x[0] and x[2].
                if (c.multiplicity == TreeReference.INDEX_TEMPLATE || (child.multiplicity != TreeReference.INDEX_TEMPLATE && c.multiplicity < child.multiplicity)) {
                    at = i + 1;
                } else if (at < 0) {
                    at = i;
                }
            }
        }
        children.insertElementAt(child, at < 0 ? children.size() : at);
        // The parent link is set only after insertion, so it stays unset when the duplicate check
        // throws.
        child.parent = this;
    }

    public void removeChild(TreeElement child) {
        // removeElement compares with equals, which this class does not override, so only that
        // exact node is removed, and its parent link is cleared only when it was one of the
        // children.
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    /** The absolute reference of this node. */
    public TreeReference getRef() {
        Vector<TreeElement> path = new Vector<TreeElement>();
        // Climbs until there is no parent or the node has no name, so an unnamed root is left out;
        // inserting at the front puts the path in root-first order.
        for (TreeElement e = this; e != null && e.name != null; e = e.parent) {
            path.insertElementAt(e, 0);
        }
        TreeReference ref = TreeReference.rootRef();
        for (TreeElement e : path) {
            // Example: for an unnamed root holding data, which holds item[2], this adds data with
            // 0 and then item with 2 to TreeReference.rootRef().
            ref.add(e.name, e.multiplicity);
        }
        return ref;
    }

    /** The form entry model held by the nearest ancestor (or the node itself) that has one. */
    public FormEntryModel getModel(TreeElement e) {
        // Starts at the given node rather than at this one (getSelectChoices passes this) and
        // returns null when no node on the way up has a model.
        for (; e != null; e = e.parent) {
            if (e.model != null) {
                return e.model;
            }
        }
        return null;
    }

    /** A copy of this subtree, without repeat templates unless includeTemplates; no parent. */
    public TreeElement deepCopy(boolean includeTemplates) {
        // Children are attached through addChild, which sets their parent to the copy and keeps
        // the sibling order.
        TreeElement c = shallowCopy();
        for (TreeElement child : children) {
            // With includeTemplates false, a template is skipped together with its whole subtree.
            if (includeTemplates || child.multiplicity != TreeReference.INDEX_TEMPLATE) {
                c.addChild(child.deepCopy(includeTemplates));
            }
        }
        return c;
    }

    /**
     * Copies structure, value, attributes and bind settings; state, observers, model, triggerable,
     * oldValue and the enableChanged and acceptedVarRepeatCount flags stay at their defaults in
     * the copy.
     */
    private TreeElement shallowCopy() {
        TreeElement c = new TreeElement(name, multiplicity);
        c.value = value == null ? null : value.clone();
        for (String[] a : attributes) {
            // Each attribute triple is cloned because setAttribute changes a triple's value slot
            // in place, and a shared array would carry that change to the other node.
            c.attributes.addElement(a.clone());
        }
        c.bindAttributes.putAll(bindAttributes);
        c.relevant = relevant;
        c.enabled = enabled;
        c.visible = visible;
        // Constraint, lookup and mOptions are shared by reference with the copy.
        c.constraint = constraint;
        c.lookup = lookup;
        c.dataType = dataType;
        c.repeatable = repeatable;
        c.required = required;
        c.mOptions = mOptions;
        c.bCalculate = bCalculate;
        c.autoStamp = autoStamp;
        c.hideInMobile = hideInMobile;
        c.dispMobile = dispMobile;
        c.bIsSearchUndValue = bIsSearchUndValue;
        c.bNoFillDestination = bNoFillDestination;
        c.bShowAsHM = bShowAsHM;
        c.bEquallySpaceColumns = bEquallySpaceColumns;
        c.bUseCurrentcySymbol = bUseCurrentcySymbol;
        c.bUseCheckList = bUseCheckList;
        c.decPlace = decPlace;
        c.gpsMinError = gpsMinError;
        c.inputType = inputType;
        c.category = category;
        c.currentcySymbol = currentcySymbol;
        c.hintLink = hintLink;
        return c;
    }

    // ---- value and state

    public IAnswerData getValue() {
        return value;
    }

    /** Sets the value of a leaf; a group keeps no value. */
    public void setValue(IAnswerData value) {
        // A call on a node that has children is ignored without an error.
        if (isLeaf()) {
            this.value = value;
        }
    }

    /**
     * Sets the answer; when it differs from the old one the node is marked changed and its state
     * observers (the prompts showing it) are told.
     */
    public void setAnswer(IAnswerData answer) {
        // The old value is read before setValue replaces it, so the two can be compared.
        IAnswerData old = value;
        setValue(answer);
        // Answers count as equal when both are null or their display texts match, so a change of
        // type that renders the same text is not reported. Example: old "5" and new "5" are the
        // same; old "5" and new "5.0" differ and set STATE_CHANGED.
        boolean same = old == null ? answer == null
                : answer != null && String.valueOf(old.getDisplayText()).equals(answer.getDisplayText());
        if (!same) {
            state |= STATE_CHANGED;
            if (observers != null) {
                // Iterates over a copy so that an observer may register or unregister during its
                // callback without disturbing the loop.
                for (FormEntryPrompt p : new Vector<FormEntryPrompt>(observers)) {
                    p.formElementStateChanged(this, CHANGE_DATA);
                }
            }
        }
    }

    public void setState(int state) {
        // Replaces all bits at once; setState(0) clears STATE_CHANGED, so isDataChanged reports
        // false again.
        this.state = state;
    }

    public boolean isDataChanged() {
        return (state & STATE_CHANGED) != 0;
    }

    public void registerStateObserver(FormEntryPrompt p) {
        // Duplicates are ignored, so each prompt hears once per change.
        if (observers == null) {
            observers = new Vector<FormEntryPrompt>();
        }
        if (!observers.contains(p)) {
            observers.addElement(p);
        }
    }

    public void unregisterStateObserver(FormEntryPrompt p) {
        if (observers != null) {
            observers.removeElement(p);
        }
    }

    /** Relevant when its own condition holds and every ancestor is relevant. */
    public boolean isRelevant() {
        // Example: under a non-relevant parent this returns false even when the node's own flag is
        // true, and it returns true again once the parent's flag is restored.
        return relevant && (parent == null || parent.isRelevant());
    }

    public void setRelevant(boolean relevant) {
        this.relevant = relevant;
    }

    /** Enabled (editable) when not read-only and every ancestor is enabled. */
    public boolean isEnabled() {
        // Recurses up to the root on each call, as isRelevant does, so the cost grows with the
        // node's depth.
        return enabled && (parent == null || parent.isEnabled());
    }

    /** Sets the read-only state; a change is remembered until setEnableChanged(false). */
    public void setEnabled(boolean enabled) {
        // Compares before storing, so setting the same value again does not raise the flag.
        if (this.enabled != enabled) {
            enableChanged = true;
        }
        this.enabled = enabled;
    }

    public boolean isEnableChanged() {
        return enableChanged;
    }

    public void setEnableChanged(boolean changed) {
        enableChanged = changed;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Shows or hides this node, and with recursive all nodes below it. */
    public void setVisibility(boolean visible, boolean recursive) {
        // Visibility is not combined with ancestors when read, so a whole subtree is hidden only
        // when recursive is true.
        this.visible = visible;
        if (recursive) {
            for (TreeElement c : children) {
                c.setVisibility(visible, true);
            }
        }
    }

    public boolean isAcceptedVarRepeatCount() {
        return acceptedVarRepeatCount;
    }

    public void setAcceptedVarRepeatCount(boolean accepted) {
        acceptedVarRepeatCount = accepted;
    }

    public Constraint getConstraint() {
        return constraint;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public void setLookup(Lookup lookup) {
        this.lookup = lookup;
    }

    /** The choices of the select question bound to this node, or null. */
    public Vector<SelectChoice> getSelectChoices() {
        // Needs a model on this node or an ancestor; with no model, or no question bound to this
        // node's reference, the result is null.
        FormEntryModel m = getModel(this);
        QuestionDef q = m == null ? null : FormDef.findQuestionByRef(getRef(), m.getForm());
        return q == null ? null : q.getChoices();
    }

    // ---- XML attributes

    public int getAttributeCount() {
        return attributes.size();
    }

    public String getAttributeNamespace(int i) {
        // Index i follows insertion order; setAttribute updates keep an attribute at its index,
        // while removals shift the later ones down.
        return attributes.elementAt(i)[0];
    }

    public String getAttributeName(int i) {
        return attributes.elementAt(i)[1];
    }

    public String getAttributeValue(int i) {
        return attributes.elementAt(i)[2];
    }

    /** The value of the attribute with that name (any namespace when namespace is null), or null. */
    public String getAttributeValue(String namespace, String name) {
        // When namespace is null and several namespaces hold the same name, the first one added
        // wins.
        String[] a = findAttribute(namespace, name);
        return a == null ? null : a[2];
    }

    /** Sets an attribute; a null value removes it. */
    public void setAttribute(String namespace, String name, String value) {
        // Looks up first, so setting a name that exists replaces its value instead of adding a
        // second entry.
        String[] a = findAttribute(namespace, name);
        if (value == null) {
            // When no attribute matched, a is null and removeElement finds nothing, so removing an
            // absent attribute does nothing.
            attributes.removeElement(a);
        } else if (a != null) {
            a[2] = value;
        } else {
            attributes.addElement(new String[] {namespace, name, value});
        }
    }

    private String[] findAttribute(String namespace, String name) {
        for (String[] a : attributes) {
            // A null namespace matches any, an empty one matches only a null or empty stored
            // namespace, and any other must be equal. Example: (null, "id") matches {"x", "id",
            // v}, while ("", "id") does not.
            boolean ns = namespace == null || (namespace.length() == 0 ? a[0] == null || a[0].length() == 0 : namespace.equals(a[0]));
            if (ns && name.equals(a[1])) {
                return a;
            }
        }
        return null;
    }

    public boolean hasRememberValue() {
        // populateRemember sets this attribute to "true" on each leaf it fills.
        return "true".equals(getAttributeValue(null, "hasRememberValue"));
    }

    // ---- loading saved data

    public void populate(TreeElement incoming, FormDef f) {
        // With keepTyped false, every leaf value is parsed again for its node's data type, even
        // one that is already typed.
        populate(incoming, f, false);
    }

    /**
     * Fills this template tree with the data of a saved tree of the same shape: leaf values are
     * re-read for this node's data type (kept as they are with keepTyped when already typed),
     * repeats are rebuilt from this tree's templates, and nodes absent from the saved data become
     * non-relevant.
     */
    public void populate(TreeElement incoming, FormDef f, boolean keepTyped) {
        // A leaf takes the saved node's value, converted for its own dataType, and the walk stops
        // there.
        if (isLeaf()) {
            setValue(typedValue(incoming.getValue(), f, keepTyped));
            return;
        }
        // Existing repeat instances are removed first, so among repeatable children only templates
        // remain; the loop runs backward so each removal shifts only elements already visited.
        for (int i = children.size() - 1; i >= 0; i--) {
            TreeElement c = children.elementAt(i);
            if (c.repeatable && c.multiplicity != TreeReference.INDEX_TEMPLATE) {
                removeChild(c);
            }
        }
        // Loops over a snapshot because addChild inserts new instances into children while the
        // loop runs.
        for (TreeElement c : new Vector<TreeElement>(children)) {
            // Saved templates are not returned, so only saved instances are counted; saved
            // children whose names this tree lacks are never looked at.
            Vector saved = incoming.getChildrenWithName(c.name);
            if (c.repeatable) {
                for (int k = 0; k < saved.size(); k++) {
                    // Each instance is copied from the template together with its nested templates
                    // and renumbered before addChild, so ordering and the duplicate check use k.
                    // Example: three saved item nodes give item[0], item[1] and item[2] after the
                    // template.
                    TreeElement copy = c.deepCopy(true);
                    copy.multiplicity = k;
                    addChild(copy);
                    copy.populate((TreeElement) saved.elementAt(k), f, keepTyped);
                }
            } else if (saved.isEmpty()) {
                // A non-repeat node with no saved counterpart keeps its current value but is no
                // longer relevant, and through isRelevant neither is anything below it.
                c.setRelevant(false);
            } else {
                // Only the first saved node of that name is used; any further same-named ones are
                // ignored.
                c.populate((TreeElement) saved.elementAt(0), f, keepTyped);
            }
        }
    }

    /**
     * Takes the remembered answers of a saved tree into the non-repeat questions of this one, on a
     * new form or where no answer exists yet, and marks them with hasRememberValue.
     */
    public void populateRemember(TreeElement incoming, FormDef f, boolean bNew) {
        // Walks only the non-repeat part of the tree; templates and repeatable nodes are skipped
        // along with everything below them.
        for (TreeElement c : children) {
            if (c.multiplicity == TreeReference.INDEX_TEMPLATE || c.repeatable) {
                continue;
            }
            // The saved child is matched by name at multiplicity 0.
            TreeElement saved = incoming.getChild(c.name, 0);
            if (saved == null) {
                continue;
            }
            if (!c.isLeaf()) {
                c.populateRemember(saved, f, bNew);
            } else if (saved.getValue() != null && (bNew || c.getValue() == null)) {
                c.setValue(c.typedValue(saved.getValue(), f, false));
                c.setAttribute(null, "hasRememberValue", "true");
            }
        }
    }

    private IAnswerData typedValue(IAnswerData v, FormDef f, boolean keepTyped) {
        // The value comes back unchanged when it is null, when the type code is not above
        // Constants.DATATYPE_TEXT, when keepTyped is set and the value is already something other
        // than StringData, or when no parse factory is installed.
        if (v == null || dataType <= Constants.DATATYPE_TEXT || (keepTyped && !(v instanceof StringData)) || RestoreUtils.xfFact == null) {
            return v;
        }
        // Otherwise the display text is parsed again for this node's dataType, with its reference
        // and the form passed along.
        return RestoreUtils.xfFact.parseData(v.getDisplayText(), dataType, getRef(), f);
    }

    // ---- bind properties

    /** Records a bind property; the ones read as fields (and the option numberOfCopy) are copied into them. */
    public void setBindAttribute(String name, String value) {
        // Removal affects only the table; a mirrored field keeps the value it last received.
        if (value == null) {
            bindAttributes.remove(name);
            return;
        }
        bindAttributes.put(name, value);
        // Booleans go through isTrue, so "Yes" turns a flag on and "false", "0" or "no" turn it
        // off.
        boolean on = isTrue(value);
        // decPlace and gpsMinError are read back from the table through num and truncated, so
        // "2.7" gives 2 and non-numeric text gives 0; numberOfCopy goes into mOptions, and names
        // not listed here stay only in the table.
        if (name.equals("hideInMobile")) hideInMobile = on;
        else if (name.equals("dispMobile")) dispMobile = on;
        else if (name.equals("autoStamp")) autoStamp = on;
        else if (name.equals("isSearchUndValue")) bIsSearchUndValue = on;
        else if (name.equals("noFillDestination")) bNoFillDestination = on;
        else if (name.equals("showAsHM")) bShowAsHM = on;
        else if (name.equals("equallySpaceColumns")) bEquallySpaceColumns = on;
        else if (name.equals("useCurrentcySymbol")) bUseCurrentcySymbol = on;
        else if (name.equals("useCheckList")) bUseCheckList = on;
        else if (name.equals("decPlace")) decPlace = (int) num(name, 0);
        else if (name.equals("gpsMinError")) gpsMinError = (int) num(name, 0);
        else if (name.equals("inputType")) inputType = value;
        else if (name.equals("scoreCategory")) category = value;
        else if (name.equals("currentcySymbol")) currentcySymbol = value;
        else if (name.equals("hintLink")) hintLink = value;
        else if (name.equals("numberOfCopy")) mOptions.setValue(name, value);
    }

    /** A bind property as it was given, or null. */
    public String getBindAttribute(String name) {
        // Returns the stored text untouched, or null for an absent property.
        return bindAttributes.get(name);
    }

    private static boolean isTrue(String v) {
        // Accepts "true", "yes" and "true()" in any case, and "1"; surrounding spaces are not
        // trimmed, so " true" counts as false.
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true()"));
    }

    private boolean flag(String key) {
        return isTrue(bindAttributes.get(key));
    }

    private String str(String key) {
        return bindAttributes.get(key);
    }

    /** An attribute's text; "" when the form gives none. */
    private String text(String key) {
        // Serves getters whose callers expect text, so an absent property reads as an empty string
        // instead of null.
        String v = str(key);
        return v == null ? "" : v;
    }

    /**
     * Trims before parsing, so " 12 " gives 12.0, while a missing, blank or unparsable value gives
     * dflt.
     */
    private double num(String key, double dflt) {
        String v = bindAttributes.get(key);
        try {
            return v == null || v.trim().length() == 0 ? dflt : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Matches the trimmed, upper-cased text against constant names, so "top_row" gives TOP_ROW; a
     * missing value or an unknown name gives null instead of an exception.
     */
    private <E extends Enum<E>> E enumValue(Class<E> c, String key) {
        String v = str(key);
        try {
            return v == null ? null : Enum.valueOf(c, v.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isShowAsHM() { return bShowAsHM; }
    /**
     * Tells an absent or blank decPlace apart from an explicit "0"; the decPlace field cannot,
     * since both leave it at 0.
     */
    public boolean isDecPlaceNull() { return str("decPlace") == null || str("decPlace").trim().length() == 0; }
    public boolean hasJustification() { return str("justification") != null; }
    public boolean hasIconColor() { return str("iconColor") != null; }
    /**
     * Parsed as a double and cast to int, so a fractional value is truncated.
     */
    public int getIconColor() { return (int) num("iconColor", 0); }
    public boolean hasAdjustWidth() { return str("adjustWidth") != null; }
    public float getAdjustWidth() { return (float) num("adjustWidth", 0); }
    /**
     * Falls back to adjustWidth, and from there to 0, when adjustWidthNormal is absent or not a
     * number.
     */
    public float getAdjustWidthNormal() { return (float) num("adjustWidthNormal", getAdjustWidth()); }
    public boolean hasRetrieveDS() { return str("retrieveDS") != null; }
    public int getCalcType() { return (int) num("calcType", 0); }
    /** The action code of an action question; -1 when it has none. */
    public int getAction() { return (int) num("action", -1); }
    /**
     * Clamped to at least 1: "0" or "-5" gives 1, "15" gives 15, and an absent or unparsable value
     * gives 1.
     */
    public int getMinuteInterval() { return Math.max(1, (int) num("minuteInterval", 1)); }
    public String getTextSize() { return text("textSize"); }
    /**
     * True only for non-blank text, so a condition made of spaces counts as none.
     */
    public boolean isRelevantCondition() { return getRelevantCondition() != null && getRelevantCondition().trim().length() > 0; }
    public boolean isHideRow() { return str("hideRows") != null && str("hideRows").length() > 0; }
    public Object getHideRowValue() { return str("hideRows"); }
    public String getAutoNumQuestion() { return str("autoNumQuestion"); }
    public String getAutoNumPage() { return str("autoNumPage"); }
    /**
     * Present but unparsable text yields zero, not null; the number passes through a double, so
     * "1.1" becomes 1.1 by way of BigDecimal.valueOf.
     */
    public BigDecimal getMaxNum() { return str("maxNum") == null ? null : BigDecimal.valueOf(num("maxNum", 0)); }
    public BigDecimal getMinNum() { return str("minNum") == null ? null : BigDecimal.valueOf(num("minNum", 0)); }
    /**
     * Absent or unmatched text gives NONE, so callers need no null check.
     */
    public ShadedType getShadeKind() { ShadedType t = enumValue(ShadedType.class, "shadedKind"); return t == null ? ShadedType.NONE : t; }
    public ACTION_JUMP getActionJump() { return enumValue(ACTION_JUMP.class, "actionJump"); }
    public AUTO_NUM_TYPE getAutoNumType() { return enumValue(AUTO_NUM_TYPE.class, "autoNumType"); }
    /**
     * The text must name a zxing BarcodeFormat constant, such as "qr_code" for QR_CODE; otherwise
     * the result is null.
     */
    public BarcodeFormat getImageBarcodeType() { return enumValue(BarcodeFormat.class, "imageBarcodeType"); }
    /**
     * Builds a new wrapper from the stored text on each call.
     */
    public OpenFileRequire getOpenFileRequire() { return str("openFileRequire") == null ? null : new OpenFileRequire(str("openFileRequire")); }
    public OpenFileSource getOpenFileSource() { return str("openFileSource") == null ? null : new OpenFileSource(str("openFileSource")); }

    public FixedTableQuesionView.CaptionBasedGridType getGridType() {
        // Absent or unmatched text gives NONE, as in getShadeKind.
        FixedTableQuesionView.CaptionBasedGridType t = enumValue(FixedTableQuesionView.CaptionBasedGridType.class, "gridType");
        return t == null ? FixedTableQuesionView.CaptionBasedGridType.NONE : t;
    }

    /** The route points, a '|'-separated list of paths. */
    public String[] getRoutePoints() {
        // The pipe is escaped because split takes a regular expression; "a|b|c" gives three paths,
        // and String.split drops trailing empty entries.
        return str("routePoints") == null ? null : str("routePoints").split("\\|");
    }

    /** The column weights of a table, a comma-separated list; null when not set. */
    public float[] getColumnWeight() {
        String v = str("columnWeight");
        if (v == null || v.trim().length() == 0) {
            return null;
        }
        // Example: "1, 2,x" gives {1.0, 2.0, 0.0}, because pieces are trimmed and an unreadable
        // one becomes 0.
        String[] parts = v.split(",");
        float[] w = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                w[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                w[i] = 0f;
            }
        }
        return w;
    }

    /** The keyboard option set: names of KeyBoardOptions separated by commas or spaces, or a bit mask by ordinal. */
    public boolean getKeyboardOptions(KeyBoardOptions option) {
        String v = str("keyboardOption");
        if (v == null) {
            return false;
        }
        try {
            // A numeric value is a bit mask by ordinal: "5" sets bits 0 and 2, so KB_ICON_PORTR
            // and KB_ONCLICK_PORTR are on.
            return (Integer.parseInt(v.trim()) & (1 << option.ordinal())) != 0;
        } catch (NumberFormatException e) {
            // Otherwise commas become spaces and the text is padded, so only the exact,
            // case-sensitive name as a whole word matches: "KB_ICON_LAND,KB_ONCLICK_LAND" turns on
            // those two and not KB_ICON_PORTR.
            return (" " + v.replace(',', ' ') + " ").contains(" " + option.name() + " ");
        }
    }

    public float getPrintImageScale() {
        return getPrintImageScale(str("printImageScale"));
    }

    /** A scale given as a percentage ("50%") or a factor ("0.5"); 1 when absent or unreadable. */
    public static float getPrintImageScale(String s) {
        if (s == null) {
            return 1f;
        }
        s = s.trim();
        try {
            int p = s.indexOf('%');
            if (p >= 0) {
                // Takes the digits between the last space before the percent sign and the sign
                // itself: "50%" gives 0.5 and "12 75%" gives 0.75, while "%" alone leaves nothing
                // to parse and gives 1.
                return Float.parseFloat(s.substring(s.lastIndexOf(' ', p) + 1, p).replaceAll("[^0-9.]", "")) / 100f;
            }
            // Without a percent sign, only a number with a decimal point is read: "0.5" and ".5"
            // give 0.5, while "2" gives 1.
            return s.matches("[0-9]*\\.[0-9]+") ? Float.parseFloat(s) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** The font size at the start of a print format token (e.g. "12" or "12 50%"); the print font size otherwise. */
    public int getPrintFontSizeInPixel(String token) {
        int i = 0;
        String t = token == null ? "" : token.trim();
        // Counts the leading digits of the trimmed token.
        while (i < t.length() && Character.isDigit(t.charAt(i))) {
            i++;
        }
        // The digits count as a size only when they end the token or are followed by something
        // other than a point or a percent sign: "12" and "12 50%" give 12, while "50%", "1.5" and
        // "" fall back to getPrintFontSize, which defaults to 10.
        return i > 0 && (i == t.length() || t.charAt(i) != '.' && t.charAt(i) != '%') ? Integer.parseInt(t.substring(0, i)) : getPrintFontSize();
    }


    // ---- serialization

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Fields are read in the same order that writeExternal writes them, so a change on either
        // side must be made on both.
        name = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        multiplicity = ExtUtil.readInt(in);
        dataType = ExtUtil.readInt(in);
        repeatable = ExtUtil.readBool(in);
        required = ExtUtil.readBool(in);
        relevant = ExtUtil.readBool(in);
        enabled = ExtUtil.readBool(in);
        visible = ExtUtil.readBool(in);
        bCalculate = ExtUtil.readBool(in);
        boolean hasValue = ExtUtil.readBool(in);
        // A value follows only when the flag just read is true, matching the flag that
        // writeExternal writes first.
        value = hasValue ? (IAnswerData) ExtUtil.read(in, new ExtWrapTagged(), pf) : null;
        int n = ExtUtil.readInt(in);
        for (int i = 0; i < n; i++) {
            // Java evaluates the initializer left to right, so the strings are read as namespace,
            // name and value; a namespace written as empty text comes back as null.
            attributes.addElement(new String[] {ExtUtil.nullIfEmpty(ExtUtil.readString(in)), ExtUtil.readString(in), ExtUtil.readString(in)});
        }
        n = ExtUtil.readInt(in);
        for (int i = 0; i < n; i++) {
            String key = ExtUtil.readString(in);
            // Going through setBindAttribute rebuilds the mirrored fields such as dispMobile,
            // which are not serialized on their own.
            setBindAttribute(key, ExtUtil.readString(in));
        }
        n = ExtUtil.readInt(in);
        for (int i = 0; i < n; i++) {
            String key = ExtUtil.readString(in);
            // Options are read after the bind properties, so a stored numberOfCopy option replaces
            // the one setBindAttribute just copied in.
            mOptions.setValue(key, ExtUtil.readString(in));
        }
        constraint = (Constraint) ExtUtil.read(in, new ExtWrapNullable(Constraint.class), pf);
        lookup = (Lookup) ExtUtil.read(in, new ExtWrapNullable(Lookup.class), pf);
        n = ExtUtil.readInt(in);
        // Children are rebuilt recursively and attached with addChild, which sets their parent and
        // throws IllegalStateException on a repeated name and multiplicity; state, model and
        // observers are not stored and start at their defaults.
        for (int i = 0; i < n; i++) {
            TreeElement c = new TreeElement();
            c.readExternal(in, pf);
            addChild(c);
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapNullable(name));
        ExtUtil.writeNumeric(out, multiplicity);
        ExtUtil.writeNumeric(out, dataType);
        ExtUtil.writeBool(out, repeatable);
        ExtUtil.writeBool(out, required);
        ExtUtil.writeBool(out, relevant);
        ExtUtil.writeBool(out, enabled);
        ExtUtil.writeBool(out, visible);
        ExtUtil.writeBool(out, bCalculate);
        // The presence flag tells readExternal whether a tagged value follows.
        ExtUtil.writeBool(out, value != null);
        if (value != null) {
            ExtUtil.write(out, new ExtWrapTagged(value));
        }
        ExtUtil.writeNumeric(out, attributes.size());
        for (String[] a : attributes) {
            // A null namespace is written as empty text, which readExternal turns back into null.
            ExtUtil.writeString(out, ExtUtil.emptyIfNull(a[0]));
            ExtUtil.writeString(out, a[1]);
            ExtUtil.writeString(out, a[2]);
        }
        // Each table is preceded by its size so the reader knows how many pairs follow; pairs come
        // out in Hashtable enumeration order, not insertion order.
        ExtUtil.writeNumeric(out, bindAttributes.size());
        for (Enumeration<String> e = bindAttributes.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            ExtUtil.writeString(out, key);
            ExtUtil.writeString(out, bindAttributes.get(key));
        }
        ExtUtil.writeNumeric(out, mOptions.values.size());
        for (Enumeration<String> e = mOptions.values.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            ExtUtil.writeString(out, key);
            ExtUtil.writeString(out, mOptions.values.get(key));
        }
        ExtUtil.write(out, new ExtWrapNullable(constraint));
        ExtUtil.write(out, new ExtWrapNullable(lookup));
        // Children are written in their stored order, which the addChild calls in readExternal
        // keep.
        ExtUtil.writeNumeric(out, children.size());
        for (TreeElement c : children) {
            c.writeExternal(out);
        }
    }

    public String toString() {
        // Example: "item[2]=abc"; multiplicity 0 is left out, and a node with no value shows no
        // "=".
        return name + (multiplicity == 0 ? "" : "[" + multiplicity + "]") + (value == null ? "" : "=" + value.getDisplayText());
    }

    // ---- bind properties read by name

    public String getActionDestinations() { return str("actionDestinations"); }
    /**
     * The getters from here on read bindAttributes on each call; those using str return null for
     * an absent property, and those using text return "".
     */
    public String getAllowAutoStampDescriptionPath() { return str("allowAutoStampDescriptionPath"); }
    public String getAnswerBGColor() { return str("answerBGColor"); }
    public String getAnswerTextColor() { return str("answerTextColor"); }
    public String getApplyButtonSizeIfScreenSmaller() { return str("applyButtonSizeIfScreenSmaller"); }
    public String getApplyForScreenButtonSize() { return str("applyForScreenButtonSize"); }
    /**
     * Uses text, so an absent trigger path reads as "" rather than null, as it does for the other
     * text-based getters below.
     */
    public String getAutoStampTriggerPath() { return text("autoStampTriggerPath"); }
    public String getBluetoothInf() { return str("bluetoothInf"); }
    public String getButtonSize() { return str("buttonSize"); }
    public String getCalculatePath() { return str("calculatePath"); }
    public String getChecklistCond() { return str("checklistCond"); }
    public String getChooseOneType() { return str("chooseOneType"); }
    public String getCounterType() { return str("counterType"); }
    public String getCustomButtonShading() { return str("customButtonShading"); }
    public String getCustomFormat() { return str("customFormat"); }
    public String getCustomFormatNumChar() { return str("customFormatNumChar"); }
    public String getCustomFormatTextChar() { return str("customFormatTextChar"); }
    public String getCustomShading() { return str("customShading"); }
    public String getDefaultImage() { return text("defaultImage"); }
    public String getGpsSetting() { return str("gpsSetting"); }
    public String getIconAction() { return str("iconAction"); }
    public String getImageJustification() { return text("imageJustification"); }
    public String getItemPerRow() { return text("itemPerRow"); }
    public String getKeyFieldFilter() { return str("keyFieldFilter"); }
    public String getKind() { return text("kind"); }
    public String getLabelShading() { return str("labelShading"); }
    public String getLookupKey() { return str("lookupKey"); }
    public String getLookupValue() { return str("lookupValue"); }
    public String getMaxRows() { return str("maxRows"); }
    public String getMethod() { return text("method"); }
    public String getMiPosAmountPath() { return str("miPosAmountPath"); }
    public String getMiPosAuthorizationCodePath() { return str("miPosAuthorizationCodePath"); }
    public String getMiPosCardHolderNamePath() { return str("miPosCardHolderNamePath"); }
    public String getMiPosCardHolderNumberPath() { return str("miPosCardHolderNumberPath"); }
    public String getMiPosPayMethodPath() { return str("miPosPayMethodPath"); }
    public String getMiPosRefPath() { return str("miPosRefPath"); }
    public String getMobileTextAlign() { return text("mobileTextAlign"); }
    public String getModifyFieldList() { return str("modifyFieldList"); }
    public String getOSDReportShowType() { return text("oSDReportShowType"); }
    public String getPODDataSource() { return text("pODDataSource"); }
    public String getPaperLength() { return text("paperLength"); }
    public String getParsing() { return str("parsing"); }
    public String getParsingDestinations() { return str("parsingDestinations"); }
    public String getParsingEndDelimeter() { return str("parsingEndDelimeter"); }
    public String getParsingSeperationDelimeter() { return str("parsingSeperationDelimeter"); }
    public String getParsingStartDelimeter() { return str("parsingStartDelimeter"); }
    public String getPrintMediaType() { return str("printMediaType"); }
    public String getPrintPaperStyle() { return str("printPaperStyle"); }
    public String getPrintType() { return str("printType"); }
    /**
     * Read by isRelevantCondition, which treats blank text as no condition.
     */
    public String getRelevantCondition() { return str("relevantCondition"); }
    public String getReplaceRepeatHeader() { return str("replaceRepeatHeader"); }
    public String getRetrieveDateQuestion() { return str("retrieveDateQuestion"); }
    public String getRetrieveInfo() { return str("retrieveInfo"); }
    public String getRetrieveRecordKind() { return str("retrieveRecordKind"); }
    public String getRounding() { return str("rounding"); }
    public String getRoute() { return str("route"); }
    public String getRouteDistancePath() { return str("routeDistancePath"); }
    public String getRouteDistanceUnit() { return str("routeDistanceUnit"); }
    public String getRouteMapPath() { return str("routeMapPath"); }
    public String getRouteTravelTimePath() { return str("routeTravelTimePath"); }
    public String getRouteTravelTimeUnit() { return str("routeTravelTimeUnit"); }
    public String getRouteType() { return str("routeType"); }
    public String getRowShading() { return str("rowShading"); }
    public String getShowDeviceListType() { return str("showDeviceListType"); }
    public String getSkipCond() { return str("skipCond"); }
    public String getSortColumn() { return str("sortColumn"); }
    public String getSortType() { return str("sortType"); }
    public String getStopFilterColumn() { return text("stopFilterColumn"); }
    public String getStopType() { return text("stopType"); }
    public String getTrendingDate() { return str("trendingDate"); }
    /**
     * The flag getters apply isTrue to the stored text, so an absent property and any text other
     * than the accepted true words both give false.
     */
    public boolean cannotExceedMaximum() { return flag("cannotExceedMaximum"); }
    public boolean isActionParamAutostamp() { return flag("actionParamAutostamp"); }
    public boolean isAllowAutoStampAltitude() { return flag("allowAutoStampAltitude"); }
    public boolean isAllowAutoStampDateTime() { return flag("allowAutoStampDateTime"); }
    public boolean isAllowAutoStampDirection() { return flag("allowAutoStampDirection"); }
    public boolean isAllowAutoStampImage() { return flag("allowAutoStampImage"); }
    public boolean isAllowAutoStampLocation() { return flag("allowAutoStampLocation"); }
    public boolean isAllowClear() { return flag("allowClear"); }
    public boolean isAllowDelivery() { return flag("allowDelivery"); }
    public boolean isAllowEdit() { return flag("allowEdit"); }
    public boolean isAllowEditDeliveredTable() { return flag("allowEditDeliveredTable"); }
    public boolean isAllowEditOption() { return flag("allowEditOption"); }
    public boolean isAllowImgSel() { return flag("allowImgSel"); }
    public boolean isAllowManualEntry() { return flag("allowManualEntry"); }
    public boolean isAllowParsing() { return flag("allowParsing"); }
    public boolean isAllowPickup() { return flag("allowPickup"); }
    public boolean isAllowReplace() { return flag("allowReplace"); }
    public boolean isAllowSketch() { return flag("allowSketch"); }
    public boolean isAllowUncheck() { return flag("allowUncheck"); }
    public boolean isApplyForScreen() { return flag("applyForScreen"); }
    public boolean isAutoAddNewRow() { return flag("autoAddNewRow"); }
    public boolean isAutoCollapseRepeat() { return flag("autoCollapseRepeat"); }
    public boolean isAutoReturnToFormView() { return flag("autoReturnToFormView"); }
    public boolean isAutoRunModify() { return flag("autoRunModify"); }
    public boolean isAutoStartSketch() { return flag("autoStartSketch"); }
    public boolean isBulkSignature() { return flag("bulkSignature"); }
    public boolean isButtonGrid() { return flag("buttonGrid"); }
    public boolean isCaptionOnTop() { return flag("captionOnTop"); }
    public boolean isCarrierSign() { return flag("carrierSign"); }
    public boolean isCaseSensitiveCmp() { return flag("caseSensitiveCmp"); }
    public boolean isCheckForUpdates() { return flag("checkForUpdates"); }
    public boolean isChooseOneField() { return flag("chooseOneField"); }
    public boolean isClearOnRetrieve() { return flag("clearOnRetrieve"); }
    public boolean isCounterFitImageToScreen() { return flag("counterFitImageToScreen"); }
    /**
     * Reads the same key as getCustomFormat: with "true" stored this is true and getCustomFormat
     * returns "true", while a stored format string makes this false.
     */
    public boolean isCustomFormat() { return flag("customFormat"); }
    public boolean isCustomerSign() { return flag("customerSign"); }
    public boolean isDeleteFormJobList() { return flag("deleteFormJobList"); }
    public boolean isDispChkLstCol() { return flag("dispChkLstCol"); }
    public boolean isDispClearBtn() { return flag("dispClearBtn"); }
    public boolean isDispKBLandscape() { return flag("dispKBLandscape"); }
    public boolean isDispKBPortrait() { return flag("dispKBPortrait"); }
    public boolean isDispMapInMobile() { return flag("dispMapInMobile"); }
    public boolean isDispNFCBtn() { return flag("dispNFCBtn"); }
    public boolean isDisplayCCIcon() { return flag("displayCCIcon"); }
    public boolean isDisplayFirtMatch() { return flag("displayFirtMatch"); }
    public boolean isDisplayFirtMatchBC() { return flag("displayFirtMatchBC"); }
    public boolean isDisplayImageBarcode() { return flag("displayImageBarcode"); }
    public boolean isDisplayTrendButtons() { return flag("displayTrendButtons"); }
    public boolean isDuplicateCheck() { return flag("duplicateCheck"); }
    public boolean isEnableAsCollect() { return flag("enableAsCollect"); }
    public boolean isEncrypt() { return flag("encrypt"); }
    public boolean isFaxWidget() { return flag("faxWidget"); }
    public boolean isFitToContainer() { return flag("fitToContainer"); }
    public boolean isGeoAdvanced() { return flag("geoAdvanced"); }
    public boolean isGrayCaption() { return flag("grayCaption"); }
    public boolean isHideAfterParse() { return flag("hideAfterParse"); }
    public boolean isHideAnswer() { return flag("hideAnswer"); }
    public boolean isHideButtonAfterClick() { return flag("hideButtonAfterClick"); }
    public boolean isHideCompanyLogo() { return flag("hideCompanyLogo"); }
    public boolean isHideForwarded() { return flag("hideForwarded"); }
    public boolean isHideInPrinting() { return flag("hideInPrinting"); }
    public boolean isHideKeyboard() { return flag("hideKeyboard"); }
    public boolean isHideOnRetrieve() { return flag("hideOnRetrieve"); }
    public boolean isHideScanValue() { return flag("hideScanValue"); }
    public boolean isHoldingUntilDepart() { return flag("holdingUntilDepart"); }
    public boolean isHorizontalPrint() { return flag("horizontalPrint"); }
    public boolean isIgnoreAcross() { return flag("ignoreAcross"); }
    public boolean isIgnoreGrid() { return flag("ignoreGrid"); }
    public boolean isIgnoreRequiredForward() { return flag("ignoreRequiredForward"); }
    public boolean isIgnoreScanIf() { return flag("ignoreScanIf"); }
    public boolean isImgFitToScreen() { return flag("imgFitToScreen"); }
    public boolean isInvertedPrint() { return flag("invertedPrint"); }
    public boolean isIsTriggerActionLogic() { return flag("isTriggerActionLogic"); }
    public boolean isJLLGridTable() { return flag("jLLGridTable"); }
    public boolean isJumpOverChkLst() { return flag("jumpOverChkLst"); }
    public boolean isKeyBoardFirst() { return flag("keyBoardFirst"); }
    public boolean isLEBluetooth() { return flag("lEBluetooth"); }
    public boolean isLargeSize() { return flag("largeSize"); }
    public boolean isLockScreen() { return flag("lockScreen"); }
    public boolean isLimitToList() { return flag("limitToList"); }
    public boolean isLimitUserToIntervalValue() { return flag("limitUserToIntervalValue"); }
    public boolean isLockNumericKeyboard() { return flag("lockNumericKeyboard"); }
    public boolean isMilitaryTime() { return flag("militaryTime"); }
    public boolean isModifyOnly() { return flag("modifyOnly"); }
    public boolean isNotDisplayRecNotFound() { return flag("notDisplayRecNotFound"); }
    public boolean isOnClear() { return flag("onClear"); }
    public boolean isPOD() { return flag("pOD"); }
    public boolean isPercent() { return flag("percent"); }
    /**
     * Shares its key with getPhoneFormat: "1" makes this true and getPhoneFormat 1, while "2"
     * makes this false and getPhoneFormat 2.
     */
    public boolean isPhoneFormat() { return flag("phoneFormat"); }
    public boolean isPrintOnOnePage() { return flag("printOnOnePage"); }
    public boolean isPrintShowColon() { return flag("printShowColon"); }
    public boolean isReadOnlyOnRetrieve() { return flag("readOnlyOnRetrieve"); }
    public boolean isReadonlyAddNew() { return flag("readonlyAddNew"); }
    public boolean isReadonlyForwarded() { return flag("readonlyForwarded"); }
    public boolean isReceivedTypePrefix() { return flag("receivedTypePrefix"); }
    public boolean isRefreshOnRetrieve() { return flag("refreshOnRetrieve"); }
    public boolean isRemoveBorderAnswer() { return flag("removeBorderAnswer"); }
    public boolean isRemoveFromReview() { return flag("removeFromReview"); }
    public boolean isRemovingSpaveAbove() { return flag("removingSpaveAbove"); }
    public boolean isRemovingSpaveBelow() { return flag("removingSpaveBelow"); }
    public boolean isReplyToSender() { return flag("replyToSender"); }
    public boolean isRequiredForwarded() { return flag("requiredForwarded"); }
    public boolean isRequiredOnRetrieve() { return flag("requiredOnRetrieve"); }
    public boolean isResetExisted() { return flag("resetExisted"); }
    public boolean isRestrictByMobile() { return flag("restrictByMobile"); }
    public boolean isRetrieve() { return flag("retrieve"); }
    /**
     * Shares its key with hasRetrieveDS, so a stored "false" makes hasRetrieveDS true but this
     * false.
     */
    public boolean isRetrieveDS() { return flag("retrieveDS"); }
    public boolean isRoundDown() { return flag("roundDown"); }
    public boolean isRowCountDisplay() { return flag("rowCountDisplay"); }
    public boolean isSaveAsIncomplete() { return flag("saveAsIncomplete"); }
    public boolean isScoreSummaryControl() { return flag("scoreSummaryControl"); }
    public boolean isScoreTable() { return flag("scoreTable"); }
    public boolean isSearchWildCard() { return flag("searchWildCard"); }
    public boolean isSecure() { return flag("secure"); }
    public boolean isShowAdvancedToolbar() { return flag("showAdvancedToolbar"); }
    public boolean isShowAllWhenQuesBlank() { return flag("showAllWhenQuesBlank"); }
    public boolean isShowAsDropdown() { return flag("showAsDropdown"); }
    public boolean isShowAsHMS() { return flag("showAsHMS"); }
    public boolean isShowAsSwitch() { return flag("showAsSwitch"); }
    public boolean isShowAsTextMobile() { return flag("showAsTextMobile"); }
    public boolean isShowCaption() { return flag("showCaption"); }
    public boolean isShowComma() { return flag("showComma"); }
    public boolean isShowCompletedAwaitingApprovalForms() { return flag("showCompletedAwaitingApprovalForms"); }
    public boolean isShowCompletedNeedsPartsForms() { return flag("showCompletedNeedsPartsForms"); }
    public boolean isShowCompletedNeedsSignatureForms() { return flag("showCompletedNeedsSignatureForms"); }
    public boolean isShowCompletedNeedsQuoteApprovalForms() { return flag("showCompletedNeedsQuoteApprovalForms"); }
    public boolean isShowCompletedNoneReviewStatusForms() { return flag("showCompletedNoneReviewStatusForms"); }
    public boolean isShowCoordinatesAsDecimal() { return flag("showCoordinatesAsDecimal"); }
    public boolean isShowDateOnly() { return flag("showDateOnly"); }
    public boolean isShowDecimalValue() { return flag("showDecimalValue"); }
    public boolean isShowDeliveredPickupTable() { return flag("showDeliveredPickupTable"); }
    public boolean isShowDuplicateValue() { return flag("showDuplicateValue"); }
    public boolean isShowFormatString() { return flag("showFormatString"); }
    public boolean isShowGPSInfo() { return flag("showGPSInfo"); }
    public boolean isShowIncompletedAwaitingApprovalForms() { return flag("showIncompletedAwaitingApprovalForms"); }
    public boolean isShowIncompletedNeedsPartsForms() { return flag("showIncompletedNeedsPartsForms"); }
    public boolean isShowIncompletedNeedsQuoteApprovalForms() { return flag("showIncompletedNeedsQuoteApprovalForms"); }
    public boolean isShowIncompletedNeedsSignatureForms() { return flag("showIncompletedNeedsSignatureForms"); }
    public boolean isShowIncompletedNoneReviewStatusForms() { return flag("showIncompletedNoneReviewStatusForms"); }
    public boolean isShowListMatching() { return flag("showListMatching"); }
    public boolean isShowNowBtn() { return flag("showNowBtn"); }
    public boolean isShowOSDReport() { return flag("showOSDReport"); }
    public boolean isShowSeconds() { return flag("showSeconds"); }
    public boolean isShowSentForms() { return flag("showSentForms"); }
    public boolean isShowSymbols() { return flag("showSymbols"); }
    public boolean isShowViewImageButton() { return flag("showViewImageButton"); }
    public boolean isSingleAllowDamaged() { return flag("singleAllowDamaged"); }
    public boolean isSingleAllowDeliverDamaged() { return flag("singleAllowDeliverDamaged"); }
    public boolean isSingleAllowRejected() { return flag("singleAllowRejected"); }
    public boolean isSocialFormat() { return flag("socialFormat"); }
    public boolean isSortLookupList() { return flag("sortLookupList"); }
    public boolean isStartAutoScan() { return flag("startAutoScan"); }
    public boolean isTrendsControl() { return flag("trendsControl"); }
    public boolean isTurnOffOutline() { return flag("turnOffOutline"); }
    public boolean isUpperCaseLock() { return flag("upperCaseLock"); }
    public boolean isUseActionButton() { return flag("useActionButton"); }
    public boolean isUseDispOnly() { return flag("useDispOnly"); }
    public boolean isUseImage() { return flag("useImage"); }
    public boolean isUseVerticalCaption() { return flag("useVerticalCaption"); }
    public boolean isUtilizingFullScrWidth() { return flag("utilizingFullScrWidth"); }
    public boolean isWrapText() { return flag("wrapText"); }
    public boolean isZebraPrinterPNG() { return flag("zebraPrinterPNG"); }
    /**
     * The double getters return 0 for an absent or unparsable value.
     */
    public double getAcrossScreenSize() { return num("acrossScreenSize", 0); }
    public double getApplyForScreenScreenSize() { return num("applyForScreenScreenSize", 0); }
    public double getKeyBoardFirstScreenSize() { return num("keyBoardFirstScreenSize", 0); }
    public double getScreenSize() { return num("screenSize", 0); }
    /**
     * The int getters cast the parsed double and so truncate fractions ("3.9" gives 3); each falls
     * back to its own default, 0 unless another number is given.
     */
    public int getAddressType() { return (int) num("addressType", 0); }
    public int getAnswerJustification() { return (int) num("answerJustification", 0); }
    public int getAutoStampTrigger() { return (int) num("autoStampTrigger", 0); }
    public int getCaptionHeight() { return (int) num("captionHeight", 0); }
    public int getCaptionJustification() { return (int) num("captionJustification", 0); }
    /**
     * Defaults to 5 stars when the property is absent or unreadable.
     */
    public int getCounterStars() { return (int) num("counterStars", 5); }
    public int getGpsMaxError() { return (int) num("gpsMaxError", 0); }
    public int getHintJustification() { return (int) num("hintJustification", 0); }
    public int getImageCaptionJustification() { return (int) num("imageCaptionJustification", 0); }
    public int getJLLGridTableColumns() { return (int) num("jLLGridTableColumns", 0); }
    public int getMapAction() { return (int) num("mapAction", 0); }
    public int getMaxLen() { return (int) num("maxLen", 0); }
    public int getMaxRowNumber() { return (int) num("maxRowNumber", 0); }
    public int getNegativeNumberFormat() { return (int) num("negativeNumberFormat", 0); }
    /**
     * Defaults to 1, as printColumns does below.
     */
    public int getNumberOfLines() { return (int) num("numberOfLines", 1); }
    public int getNumberOfPrior() { return (int) num("numberOfPrior", 0); }
    public int getPhoneFormat() { return (int) num("phoneFormat", 0); }
    public int getPrintColumns() { return (int) num("printColumns", 1); }
    /**
     * Defaults to 10; getPrintFontSizeInPixel falls back to this value.
     */
    public int getPrintFontSize() { return (int) num("printFontSize", 10); }
    public int getSliderActiveColor() { return (int) num("sliderActiveColor", 0); }
    /**
     * With neither property set, the slider runs from 0 to 100.
     */
    public int getSliderEnd() { return (int) num("sliderEnd", 100); }
    public int getSliderStart() { return (int) num("sliderStart", 0); }
    public int getTablePaddingLeft() { return (int) num("tablePaddingLeft", 0); }
    public int getTablePaddingRight() { return (int) num("tablePaddingRight", 0); }
    public int getZoomLevel() { return (int) num("zoomLevel", 0); }
    public int sendDispatchAfter() { return (int) num("sendDispatchAfter", 0); }
    /**
     * The long getters also parse through a double and truncate, so very large values lose their
     * low digits to double precision.
     */
    public long getCounterStep() { return (long) num("counterStep", 0); }
    public long getIgnoreScanTimeout() { return (long) num("ignoreScanTimeout", 0); }
}
