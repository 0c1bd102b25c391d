// Stand-in for the Honeywell scanner SDK's BarcodeFailureEvent: a read that failed.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {
    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
