package org.elrovex.core.log;

/**
 * An ILogSerializer implementation that will return log entry bits
 * in the following format:
 * 
 * {@code
 * [LOG_TYPE] TIMESTAMP: MESSAGE
 * [LOG_TYPE] TIMESTAMP: MESSAGE
 * ...
 * 
 * }
 *
 */
public class FlatLogSerializer implements ILogSerializer<String> {

    private String serializeLog(LogEntry le) {
        return "[" + le.getType() + "] " + le.getTime().toString() + ": " + le.message + "\n";
    }
    
    /**
     * An empty array yields an empty string. Otherwise there is one newline-terminated line per
     * entry, in array order.
     */
    public String serializeLogs(LogEntry[] entrys) {
        String s = "";
        for(int i = 0 ; i < entrys.length ; ++i) {
            s += serializeLog(entrys[i]);
        }
        return s;
    }

}
