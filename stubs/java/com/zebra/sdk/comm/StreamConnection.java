// Part of the Zebra SDK stand-in: the stream work shared by the TCP and Bluetooth connections.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class StreamConnection implements Connection {
    protected InputStream in;
    protected OutputStream out;

    /** Opens the link and sets in and out. */
    abstract void connect() throws IOException;

    abstract void disconnect() throws IOException;

    @Override
    public void open() throws ConnectionException {
        try {
            connect();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Could not connect to device: " + e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (out != null) disconnect();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            in = null;
            out = null;
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (out == null) throw new ConnectionException("The connection is not open");
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public byte[] sendAndWaitForResponse(byte[] data, int initialResponseTimeout, int responseCompletionTimeout) throws ConnectionException {
        write(data);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + initialResponseTimeout;
        try {
            while (System.currentTimeMillis() < deadline) {
                int n = in.available();
                if (n > 0) {
                    byte[] buf = new byte[n];
                    int read = in.read(buf);
                    if (read < 0) break;
                    reply.write(buf, 0, read);
                    deadline = System.currentTimeMillis() + responseCompletionTimeout;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply.toByteArray();
    }
}
