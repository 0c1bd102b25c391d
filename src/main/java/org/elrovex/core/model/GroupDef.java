/*
 * Holds one group or repeat of the form body as a mutable definition that the setters and addChild
 * fill in, and that readExternal/writeExternal carry through a stream in one fixed field order.
 * Child elements sit in an ordered vector, so a child's position there is the position getChild(i)
 * looks up. The instance binding and the repeat count reference are both optional, and each is
 * written as a presence flag followed by a tagged reference.
 */
package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A group or, when repeat is set, a repeat of the form body. A repeat may name a count node
 * (its variable number of rows) and a maximum number of rows.
 */
public class GroupDef implements IFormElement {
    private Vector<IFormElement> children = new Vector<IFormElement>();
    private IDataReference binding;
    private boolean repeat;
    private String textID;
    private String labelInnerText;
    private String manifestID;
    private IDataReference countRef;
    /**
     * Integer.MAX_VALUE by default, so a repeat with no maximum set is bounded only by the int
     * range.
     */
    private int maxRepeat = Integer.MAX_VALUE;

    public GroupDef() { }

    public GroupDef(boolean repeat) {
        this.repeat = repeat;
    }

    public IDataReference getBind() { return binding; }

    public void setBind(IDataReference binding) { this.binding = binding; }

    public boolean getRepeat() { return repeat; }

    public void setRepeat(boolean repeat) { this.repeat = repeat; }

    /**
     * Returns the live vector, not a copy, so a caller that changes it changes this group.
     */
    public Vector<IFormElement> getChildren() { return children; }

    public IFormElement getChild(int i) {
        // Out-of-range positions, negative or at or after size, give null instead of an exception;
        // with 3 children, getChild(3) is null.
        return i >= 0 && i < children.size() ? children.elementAt(i) : null;
    }

    public void addChild(IFormElement child) { children.addElement(child); }

    public String getTextID() { return textID; }

    public void setTextID(String textID) { this.textID = textID; }

    public String getLabelInnerText() { return labelInnerText; }

    public void setLabelInnerText(String labelInnerText) { this.labelInnerText = labelInnerText; }

    /** itext id of the POD manifest template ("mobileId|date|suffix") */
    public String getManifestID() { return manifestID; }

    public void setManifestID(String manifestID) { this.manifestID = manifestID; }

    public IDataReference getCountReference() { return countRef; }

    public void setCountReference(IDataReference countRef) { this.countRef = countRef; }

    public int getMaxRepeat() { return maxRepeat; }

    public void setMaxRepeat(int maxRepeat) { this.maxRepeat = maxRepeat; }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Fields must be read in exactly the order writeExternal writes them. A presence flag
        // comes before each optional tagged reference, so a null binding or count reference
        // survives the round trip.
        binding = ExtUtil.readBool(in) ? (IDataReference) ExtUtil.read(in, new ExtWrapTagged(), pf) : null;
        repeat = ExtUtil.readBool(in);
        textID = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        labelInnerText = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        manifestID = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        countRef = ExtUtil.readBool(in) ? (IDataReference) ExtUtil.read(in, new ExtWrapTagged(), pf) : null;
        maxRepeat = ExtUtil.readInt(in);
        // Replaces the children vector as a whole, so any children added before reading are
        // dropped.
        children = FormDef.readChildren(in, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeBool(out, binding != null);
        if (binding != null) ExtUtil.write(out, new ExtWrapTagged(binding));
        ExtUtil.writeBool(out, repeat);
        ExtUtil.write(out, new ExtWrapNullable(textID));
        ExtUtil.write(out, new ExtWrapNullable(labelInnerText));
        ExtUtil.write(out, new ExtWrapNullable(manifestID));
        ExtUtil.writeBool(out, countRef != null);
        if (countRef != null) ExtUtil.write(out, new ExtWrapTagged(countRef));
        // Written even when unset, so the default Integer.MAX_VALUE is stored explicitly.
        ExtUtil.writeNumeric(out, maxRepeat);
        FormDef.writeChildren(out, children);
    }
}
