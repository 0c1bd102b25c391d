// Stand-in for the Zebra SDK's BluetoothConnection: a serial-port (RFCOMM) socket to the printer's MAC address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection extends StreamConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String mMacAddress;
    private BluetoothSocket mSocket;

    public BluetoothConnection(String macAddress) {
        mMacAddress = macAddress;
    }

    @Override
    void connect() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException("Bluetooth is not available");
        // This opens an insecure RFCOMM socket; in the Zebra SDK, BluetoothConnection is the
        // secure link and BluetoothConnectionInsecure is the insecure one.
        BluetoothSocket socket = adapter.getRemoteDevice(mMacAddress).createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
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
        return "Bluetooth:" + mMacAddress;
    }
}
