package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.util.externalizable.Externalizable;

/**
 * An element of the form's body: a question or a group/repeat.
 */
public interface IFormElement extends Externalizable {
    IDataReference getBind();

    /**
     * A question returns null here, not an empty vector, so callers must check.
     */
    Vector<IFormElement> getChildren();

    IFormElement getChild(int i);

    void addChild(IFormElement child);

    /** itext id of the label, or null */
    String getTextID();

    /** label text written in the body itself, or null */
    String getLabelInnerText();
}
