package org.elrovex.core.util;

/**
 * Text was asked for before a language was chosen, or for a language the form does not have.
 */
public class UnregisteredLocaleException extends RuntimeException {
    /**
     * Unchecked; thrown by the Localizer setters and getLocalizedText.
     */
    public UnregisteredLocaleException(String message) {
        super(message);
    }
}
