// Stand-in for the Garmin fleet SDK's ServiceNotAvailableException.
package com.garmin.android.fleet.api;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
