// Stand-in for the Honeywell scanner SDK's UnsupportedPropertyException.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
