package org.elrovex.core.util.externalizable;

/** Thrown when a stream cannot be turned back into objects (unknown class, bad data). */
public class DeserializationException extends Exception {
    /**
     * Checked, so every readExternal must declare or handle it.
     */
    public DeserializationException(String message) {
        super(message);
    }
}
