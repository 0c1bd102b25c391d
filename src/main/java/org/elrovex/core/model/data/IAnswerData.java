package org.elrovex.core.model.data;

import org.elrovex.core.util.externalizable.Externalizable;

/** A typed answer held by an instance node. */
public interface IAnswerData extends Externalizable {
    /** Sets the value; the object must be of the type getValue returns. */
    void setValue(Object o);

    Object getValue();

    /** The value as text, in the form the instance XML stores it. */
    String getDisplayText();

    /**
     * Returns a new answer of the same class holding an equal value.
     */
    IAnswerData clone();
}
