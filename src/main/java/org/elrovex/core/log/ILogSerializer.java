package org.elrovex.core.log;

/**
 * This interface represents something that takes a set of log
 * entries and returns some sort of transport object that is (hopefully)
 * more usable. 
 * 
 * The general goal of these serialization hooks is to enable
 * log transport mechanisms.
 *
 */
public interface ILogSerializer<T> {
	/**
	 * Take an array of LogEntry objects and get them ready for Transport
	 * 
	 * @return A transport object as returned by the serializer.
	 */
	public T serializeLogs(LogEntry[] entry);
}
