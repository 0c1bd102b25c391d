package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The value's class name followed by the value, so that an interface-typed field (an expression,
 * a data reference) comes back as the class that was written.
 */
public class ExtWrapTagged extends ExternalizableWrapper {
    /** For reading. */
    public ExtWrapTagged() {
    }

    /** For writing. */
    public ExtWrapTagged(Object val) {
        if (val == null) {
            // Null is refused because the tag is taken from the value's class.
            throw new NullPointerException("a tagged value cannot be null");
        }
        this.val = val;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        String tag = ExtUtil.readString(in);
        // Without a factory the shared registry resolves the tag; the factory given, even null, is
        // still passed on to the read.
        val = ExtUtil.read(in, (pf == null ? ExtUtil.defaultPrototypes() : pf).getClass(tag), pf);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // Fully qualified name, e.g. "java.lang.String" followed by the string itself.
        ExtUtil.writeString(out, val.getClass().getName());
        ExtUtil.write(out, val);
    }
}
