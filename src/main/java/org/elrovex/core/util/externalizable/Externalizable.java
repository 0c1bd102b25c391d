package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes its own state to a stream and reads it back into a fresh instance made by
 * its no-argument constructor.
 */
public interface Externalizable {
    /**
     * Must read the fields in exactly the order writeExternal wrote them.
     */
    void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException;

    void writeExternal(DataOutputStream out) throws IOException;
}
