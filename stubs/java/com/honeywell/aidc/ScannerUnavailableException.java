// Stand-in for the Honeywell scanner SDK's ScannerUnavailableException.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
