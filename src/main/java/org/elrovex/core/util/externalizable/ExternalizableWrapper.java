package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps a value (or, for reading, the description of one) so that values which are not
 * Externalizable themselves, or whose class is only known at run time, can be written and read.
 */
public abstract class ExternalizableWrapper {
    /** The wrapped value: set by the constructor for writing, by readExternal for reading. */
    public Object val;

    /**
     * Sets val from the stream; ExtUtil.read returns val afterwards.
     */
    public abstract void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException;

    /**
     * Writes val in the form readExternal expects.
     */
    public abstract void writeExternal(DataOutputStream out) throws IOException;
}
