package org.elrovex.core.log;

import java.util.Date;

/** One log line: its type, the time it was made and the message. */
public class LogEntry {
    private final String type;
    private final Date time;
    /**
     * This is the only mutable field; type and time are fixed at creation.
     */
    public String message;

    public LogEntry(String type, String message, Date time) {
        this.type = type;
        this.message = message;
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }
}
