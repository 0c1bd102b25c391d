// Stand-in for the Zebra SDK's TcpConnection: a socket to the printer's address and port.
package com.zebra.sdk.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends StreamConnection {
    private final String mAddress;
    private final int mPort;
    private Socket mSocket;

    public TcpConnection(String address, int port) {
        mAddress = address;
        mPort = port;
    }

    @Override
    void connect() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(mAddress, mPort), 10000);
        mSocket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    @Override
    void disconnect() throws IOException {
        mSocket.close();
    }

    @Override
    public String toString() {
        return "TCP:" + mAddress + ":" + mPort;
    }
}
