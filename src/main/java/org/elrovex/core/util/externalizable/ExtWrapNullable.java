package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A presence flag followed, when present, by the value in its type's own form. */
public class ExtWrapNullable extends ExternalizableWrapper {
    /**
     * Only set for reading; writing uses val.
     */
    private Class type;

    /** For reading a value of the given class. */
    public ExtWrapNullable(Class type) {
        this.type = type;
    }

    /** For writing a value that may be null. */
    public ExtWrapNullable(Object val) {
        this.val = val;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // The flag is one byte; the value follows only when it is true.
        val = ExtUtil.readBool(in) ? ExtUtil.read(in, type, pf) : null;
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeBool(out, val != null);
        if (val != null) {
            // The reader must be given the class whose read form matches, e.g. String.class for a
            // String.
            ExtUtil.write(out, val);
        }
    }
}
