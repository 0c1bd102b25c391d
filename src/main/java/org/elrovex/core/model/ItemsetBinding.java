package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The choices of a select built from instance nodes (an &lt;itemset&gt;): the nodeset, and the label
 * and value (or copy) expressions relative to each item.
 */
public class ItemsetBinding implements Externalizable {
    /** a path (with predicates) selecting the item nodes */
    public IConditionExpr nodesetExpr;
    /** the question's ref; relative nodesets are read against it */
    public TreeReference contextRef;
    public IConditionExpr labelExpr;
    /** copy mode: the answer is a copy of the chosen item nodes under destRef */
    public boolean copyMode;
    public TreeReference copyRef;
    public IConditionExpr valueExpr;
    public TreeReference valueRef;
    public TreeReference destRef;

    /**
     * Not serialized: null until set, and again after clearChoices.
     */
    private Vector<SelectChoice> choices;

    public Vector<SelectChoice> getChoices() {
        return choices;
    }

    public void setChoices(Vector<SelectChoice> choices) {
        this.choices = choices;
    }

    public void clearChoices() {
        choices = null;
    }

    public TreeReference getDestRef() {
        return destRef;
    }

    /** the value expression, relative to an item (or to a copied node in copy mode) */
    public IConditionExpr getRelativeValue() {
        return valueExpr;
    }

    /**
     * Order must match writeExternal. nodesetExpr and labelExpr carry no presence flag, unlike
     * valueExpr and the references.
     */
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        nodesetExpr = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
        contextRef = readRef(in, pf);
        labelExpr = (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf);
        copyMode = ExtUtil.readBool(in);
        copyRef = readRef(in, pf);
        valueExpr = ExtUtil.readBool(in) ? (IConditionExpr) ExtUtil.read(in, new ExtWrapTagged(), pf) : null;
        valueRef = readRef(in, pf);
        destRef = readRef(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapTagged(nodesetExpr));
        writeRef(out, contextRef);
        ExtUtil.write(out, new ExtWrapTagged(labelExpr));
        ExtUtil.writeBool(out, copyMode);
        writeRef(out, copyRef);
        ExtUtil.writeBool(out, valueExpr != null);
        if (valueExpr != null) ExtUtil.write(out, new ExtWrapTagged(valueExpr));
        writeRef(out, valueRef);
        writeRef(out, destRef);
    }

    /**
     * A false flag means null; no reference bytes follow it.
     */
    static TreeReference readRef(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        return ExtUtil.readBool(in) ? (TreeReference) ExtUtil.read(in, TreeReference.class, pf) : null;
    }

    static void writeRef(DataOutputStream out, TreeReference ref) throws IOException {
        ExtUtil.writeBool(out, ref != null);
        if (ref != null) ExtUtil.write(out, ref);
    }
}
