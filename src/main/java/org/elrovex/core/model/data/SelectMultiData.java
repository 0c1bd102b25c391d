/*
 * Holds the chosen items of a multiple-choice answer as a list of Selection objects. setValue and
 * getValue copy the list itself but share the Selection objects, while clone also copies each
 * Selection. The display text joins the items' values with single spaces, and serialization writes
 * the list through ExtWrapList.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/** The answer of a select-multiple question: the chosen items, stored space-separated. */
public class SelectMultiData implements IAnswerData {
    private Vector<Selection> vs;

    public SelectMultiData() {
    }

    public SelectMultiData(Vector<Selection> vs) {
        setValue(vs);
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("null value for an answer");
        }
        // The new Vector copies the list, so later additions or removals in the caller's list do
        // not change this answer. A value that is not a Vector throws ClassCastException.
        vs = new Vector<Selection>((Vector<Selection>) o);
    }

    public Object getValue() {
        return new Vector<Selection>(vs);
    }

    public String getDisplayText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vs.size(); i++) {
            // No leading space is added: values a, b and c give "a b c", and an empty list gives
            // empty text.
            sb.append(i == 0 ? "" : " ").append(vs.elementAt(i).getValue());
        }
        return sb.toString();
    }

    public SelectMultiData clone() {
        Vector<Selection> v = new Vector<Selection>();
        // Each Selection is cloned, so changing an index on the copy leaves this answer unchanged.
        for (Selection s : vs) {
            v.addElement(s.clone());
        }
        return new SelectMultiData(v);
    }

    public String toString() {
        return getDisplayText();
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The list is read back as Selection items, matching the class given to ExtWrapList.
        vs = (Vector<Selection>) ExtUtil.read(in, new ExtWrapList(Selection.class), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapList(vs));
    }
}
