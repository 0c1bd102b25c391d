// Stand-in for the Zebra SDK's SGD: reads and writes printer settings with the "! U1 getvar/setvar" commands.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class SGD {

    public static String GET(String setting, Connection connection) throws ConnectionException {
        byte[] reply = connection.sendAndWaitForResponse(
                ("! U1 getvar \"" + setting + "\"\r\n").getBytes(StandardCharsets.UTF_8), 5000, 200);
        String value = new String(reply, StandardCharsets.UTF_8).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        return value;
    }

    public static void SET(String setting, String value, Connection connection) throws ConnectionException {
        connection.write(("! U1 setvar \"" + setting + "\" \"" + value + "\"\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public static void SET(String setting, int value, Connection connection) throws ConnectionException {
        SET(setting, String.valueOf(value), connection);
    }
}
