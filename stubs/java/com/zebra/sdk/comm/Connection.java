// Stand-in for the Zebra SDK's Connection: a byte link to a printer.
package com.zebra.sdk.comm;

/**
 * Unlike the Zebra SDK's Connection, this stub has no isConnected() or read().
 */
public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    /** Writes data, then collects the reply until no more bytes come within responseCompletionTimeout ms. */
    byte[] sendAndWaitForResponse(byte[] data, int initialResponseTimeout, int responseCompletionTimeout) throws ConnectionException;
}
