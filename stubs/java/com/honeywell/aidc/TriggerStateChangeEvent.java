// Stand-in for the Honeywell scanner SDK's TriggerStateChangeEvent: the trigger was pressed or let go.
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {
    private final boolean mState;

    public TriggerStateChangeEvent(Object source, boolean state) {
        super(source);
        mState = state;
    }

    @Override
    public String toString() {
        return "TriggerStateChangeEvent[" + mState + "]";
    }
}
