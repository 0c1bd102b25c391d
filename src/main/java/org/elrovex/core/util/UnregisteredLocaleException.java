package org.elrovex.core.util;

/** A locale was asked for that the form does not define. */
public class UnregisteredLocaleException extends RuntimeException {
    public UnregisteredLocaleException(String message) {
        super(message);
    }
}
