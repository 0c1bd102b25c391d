/*
 * Holds serialized bytes in memory and gives them out as an input stream together with their
 * length.
 */
package org.elrovex.core.services.transport.payload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A serialized document held in memory. */
public class ByteArrayPayload {
    private final byte[] payload;

    public ByteArrayPayload(byte[] payload) {
        this.payload = payload;
    }

    public InputStream getPayloadStream() {
        // Each call returns a new stream that starts at the first byte.
        return new ByteArrayInputStream(payload);
    }

    public long getLength() {
        return payload.length;
    }
}
