// Stand-in for the Zebra SDK's ZebraPrinter: prints an image as a monochrome graphic in the printer's language
// (ZPL ^GFA or CPCL EG).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.StandardCharsets;

/**
 * A class here, which only ZebraPrinterFactory can build; in the Zebra SDK, ZebraPrinter is an
 * interface.
 */
public class ZebraPrinter {
    private final Connection mConnection;
    private final boolean mZpl;

    ZebraPrinter(Connection connection, boolean zpl) {
        mConnection = connection;
        mZpl = zpl;
    }

    /** Width or height 0 or less keeps the image's own size; insideFormat leaves out the label start and end. */
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException {
        int sw = image.getWidth(), sh = image.getHeight();
        int w = width > 0 ? width : sw, h = height > 0 ? height : sh;
        int[] pixels = image.getPixels();
        int bytesPerRow = (w + 7) / 8;
        StringBuilder hex = new StringBuilder(bytesPerRow * h * 2);
        for (int row = 0; row < h; row++) {
            int srcRow = row * sh / h;
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int col = b * 8 + bit;
                    if (col < w && isDark(pixels[srcRow * sw + col * sw / w])) bits |= 0x80 >> bit;
                }
                hex.append(Character.forDigit(bits >> 4, 16)).append(Character.forDigit(bits & 15, 16));
            }
        }
        int total = bytesPerRow * h;
        String cmd;
        if (mZpl) {
            cmd = "^FO" + x + "," + y + "^GFA," + total + "," + total + "," + bytesPerRow + "," + hex.toString().toUpperCase() + "^FS";
            if (!insideFormat) cmd = "^XA" + cmd + "^XZ";
        } else {
            cmd = "EG " + bytesPerRow + " " + h + " " + x + " " + y + " " + hex.toString().toUpperCase() + "\r\n";
            if (!insideFormat) cmd = "! 0 200 200 " + (y + h) + " 1\r\n" + cmd + "FORM\r\nPRINT\r\n";
        }
        mConnection.write(cmd.getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean isDark(int argb) {
        int a = argb >>> 24, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
        return a > 127 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }
}
