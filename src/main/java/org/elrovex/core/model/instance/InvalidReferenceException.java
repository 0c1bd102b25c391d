package org.elrovex.core.model.instance;

/** A reference that does not lead where an operation needs it to. */
public class InvalidReferenceException extends Exception {
    private final TreeReference badRef;

    public InvalidReferenceException(String message, TreeReference badRef) {
        // The reference is appended to the message in parentheses.
        super(message + " (" + badRef + ")");
        this.badRef = badRef;
    }

    public TreeReference getBadRef() {
        return badRef;
    }
}
