// Stand-in for the Garmin fleet SDK's APICallException.
package com.garmin.android.fleet.api;

public class APICallException extends Exception {
    public APICallException(String message) {
        super(message);
    }
}
