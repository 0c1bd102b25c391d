// Stand-in for the Zebra SDK's ZebraPrinterFactory: asks the printer which command language it speaks.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        String languages = SGD.GET("device.languages", connection).toLowerCase();
        if (languages.contains("zpl")) return new ZebraPrinter(connection, true);
        if (languages.contains("line_print") || languages.contains("cpcl")) return new ZebraPrinter(connection, false);
        throw new ZebraPrinterLanguageUnknownException("Unknown printer language: " + languages);
    }
}
