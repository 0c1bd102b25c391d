// Stand-in for the Honeywell scanner SDK's ScannerNotClaimedException.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
