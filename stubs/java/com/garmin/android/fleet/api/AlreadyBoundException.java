// Stand-in for the Garmin fleet SDK's AlreadyBoundException.
package com.garmin.android.fleet.api;

public class AlreadyBoundException extends Exception {
    public AlreadyBoundException(String message) {
        super(message);
    }
}
