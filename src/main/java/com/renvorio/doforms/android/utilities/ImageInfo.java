/*
 * Identifies an image format from up to 12 header bytes. setInput gives the stream and clears the
 * last result, check reads and matches the magic bytes, and getFormat and getFormatName then
 * report what check found.
 */
package com.renvorio.doforms.android.utilities;

import java.io.IOException;
import java.io.InputStream;

/** Tells an image's format from the first bytes of its stream. */
public class ImageInfo {

    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_GIF = 1;
    public static final int FORMAT_PNG = 2;
    public static final int FORMAT_BMP = 3;
    public static final int FORMAT_WEBP = 4;
    /**
     * Indexed by the FORMAT_ constants, so their order must match.
     */
    private static final String[] FORMAT_NAMES = { "JPEG", "GIF", "PNG", "BMP", "WEBP" };

    private InputStream in;
    private int format = -1;

    public void setInput(InputStream in) {
        this.in = in;
        this.format = -1;
    }

    /** Reads the header; true when the format is one of the known ones. */
    public boolean check() throws IOException {
        byte[] h = new byte[12];
        int n = 0;
        int r;
        // A single read may return fewer bytes than asked, so this loops until 12 bytes are read
        // or the stream ends.
        while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) {
            n += r;
        }
        // Cleared first so a failed match leaves -1.
        format = -1;
        // The n checks stop a short stream from matching against unread zero bytes, e.g. a 2-byte
        // "BM" stream still reads as BMP.
        if (n >= 3 && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF) {
            format = FORMAT_JPEG;
        } else if (n >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') {
            format = FORMAT_GIF;
        } else if (n >= 8 && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            format = FORMAT_PNG;
        } else if (n >= 2 && h[0] == 'B' && h[1] == 'M') {
            format = FORMAT_BMP;
        } else if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
            format = FORMAT_WEBP;
        }
        return format >= 0;
    }

    /** The format found by check, or -1 when unknown. */
    public int getFormat() {
        return format;
    }

    public String getFormatName() {
        // Guards the array index when format is -1.
        return format >= 0 ? FORMAT_NAMES[format] : "unknown";
    }
}
