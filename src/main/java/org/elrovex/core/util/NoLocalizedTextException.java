package org.elrovex.core.util;

/** No text exists for a text id in the current or default locale. */
public class NoLocalizedTextException extends RuntimeException {
    public NoLocalizedTextException(String message) {
        super(message);
    }
}
