/*
 * Holds a single chosen item as one Selection. The display text is the item's stored value. clone
 * copies the Selection, so the clone's index can change on its own, whereas getValue returns the
 * held Selection itself.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** The answer of a select-one question. */
public class SelectOneData implements IAnswerData {
    private Selection s;

    public SelectOneData() {
    }

    public SelectOneData(Selection s) {
        setValue(s);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // A value that is not a Selection throws ClassCastException.
        s = (Selection) o;
    }

    public Object getValue() {
        return s;
    }

    public String getDisplayText() {
        // A Selection that was never set, as after the no-argument constructor, displays as null.
        return s == null ? null : s.getValue();
    }

    public SelectOneData clone() {
        SelectOneData d = new SelectOneData();
        if (s != null) {
            // Cloning the Selection keeps changes to the copy's item from reaching this answer.
            d.s = s.clone();
        }
        return d;
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads a plain Selection with no tag or null wrapper, matching writeExternal.
        s = (Selection) ExtUtil.read(in, Selection.class, pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, s);
    }
}
