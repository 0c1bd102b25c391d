package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** A count followed by each element, all of one class. */
public class ExtWrapList extends ExternalizableWrapper {
    /**
     * Only set for reading; writing uses val.
     */
    private Class type;

    /** For reading a list of the given element class. */
    public ExtWrapList(Class type) {
        this.type = type;
    }

    /** For writing. */
    public ExtWrapList(Vector val) {
        this.val = val;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The count is an 8-byte number, matching writeExternal.
        int n = ExtUtil.readInt(in);
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++) {
            // Every element is read as the same class, so a list mixing classes cannot be read
            // back this way.
            v.addElement(ExtUtil.read(in, type, pf));
        }
        val = v;
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        Vector v = (Vector) val;
        ExtUtil.writeNumeric(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            // Each element must be a type ExtUtil.write accepts; a null element throws
            // IOException.
            ExtUtil.write(out, v.elementAt(i));
        }
    }
}
