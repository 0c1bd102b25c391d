package org.elrovex.core.util;

/**
 * No text is registered for an itext id in the current or the default language.
 */
public class NoLocalizedTextException extends RuntimeException {
    /**
     * Unchecked, so callers of getLocalizedText need not declare it.
     */
    public NoLocalizedTextException(String message) {
        super(message);
    }
}
