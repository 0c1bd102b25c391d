package org.elrovex.core.api;

import java.util.Date;

import org.elrovex.core.log.ILogSerializer;

/**
 * Sink for categorized log messages. Callers must not assume a message can be read back right
 * after log(). panic() is the point where queued entries should be flushed. serializeLogs passes
 * all persisted entries to the given serializer, so the caller's ILogSerializer picks the result
 * type T.
 */
public interface ILogger {
    
    /**
     * Log a message that will be associated with a categorizing type.
     * 
     * The logger implementation may not decide to persist this to
     * storage immediately, so there's no guarantee your log messages are
     * actually going to be available if a log is retrieved immediately
     * after this call.
     * 
     * @param type Name for the category that this message falls into.
     * @param message The contents of the message.
     */
    public void log(String type, String message, Date d);
    
    /**
     * Log a panic message. A panic message is used when the current state
     * of the program is a result of a bug in the software. Under normal circumstances 
     * these should be error messages that are notified to the end user. 
     * However, this message type is reserved for internal messages to be 
     * self-registered in an attempt to prevent or eliminate this panic state 
     * in the future.
     * 
     * An end user will never see this message, so it can be
     * as detailed as possible.
     * 
     * When a PANIC message is logged, the system should attempt to
     * immediately persist any logs in queue.
     */
    public void panic();
    
    /**
     * Empties all log messages from storage, if applicable for the
     * implementing logger.
     */
    public void clearLogs(); 
    
    /** 
     * Gets a serialized version of all logs that have been persisted
     * to the device.
     * 
     * @param ls - the ILogSerializer that will be used to assemble this log
     *             
     * @return A transport object, as returned by the serializer.
     */ 
    public <T> T serializeLogs(ILogSerializer<T> ls);
    
}
