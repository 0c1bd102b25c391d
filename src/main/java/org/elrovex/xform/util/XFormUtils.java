package org.elrovex.xform.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.elrovex.core.model.FormDef;
import org.elrovex.xform.parse.XFormParser;

/**
 * Entry point for reading a form definition.
 */
public class XFormUtils {

    /** Reads an XForm; null when it cannot be read. The stream is closed. */
    public static FormDef getFormFromInputStream(InputStream is) {
        try {
            // The stream is read as UTF-8 whatever the XML declares. Any failure is logged and
            // gives null.
            return new XFormParser(new InputStreamReader(is, "UTF-8")).parse();
        } catch (Exception e) {
            System.err.println("XFormUtils: form not readable: " + e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closed in finally, on success and failure alike.
                is.close();
            } catch (IOException e) {
                // already unreadable
            }
        }
    }
}
