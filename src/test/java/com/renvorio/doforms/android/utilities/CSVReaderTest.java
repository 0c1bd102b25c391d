/*
 * Tests that CSVReader.readNext returns one row of fields per call and null once the input is used
 * up. The cases cover quoted fields holding commas, doubled quotes and line breaks.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.StringReader;

public class CSVReaderTest {

    @Test
    public void readsTheHeaderAndQuotedRowOfABackupFile() throws Exception {
        // The comma inside "/f/a, b.xml" must not split the quoted field, and the quoted text
        // "null" stays the string "null".
        CSVReader r = new CSVReader(new StringReader("_id,path,status\n\"7\",\"/f/a, b.xml\",\"null\""));
        assertArrayEquals(new String[] { "_id", "path", "status" }, r.readNext());
        assertArrayEquals(new String[] { "7", "/f/a, b.xml", "null" }, r.readNext());
        assertNull(r.readNext());
    }

    @Test
    public void quotedFieldsKeepQuotesAndLineBreaks() throws Exception {
        // Inside quotes a doubled quote becomes one quote and CRLF stays in the field. Outside
        // quotes CRLF ends the row, and ",," yields an empty field.
        CSVReader r = new CSVReader(new StringReader("\"say \"\"hi\"\"\",\"two\r\nlines\"\r\nx,,y\r\n"));
        assertArrayEquals(new String[] { "say \"hi\"", "two\r\nlines" }, r.readNext());
        assertArrayEquals(new String[] { "x", "", "y" }, r.readNext());
        // A line break after the last row gives null, not an extra empty row.
        assertNull(r.readNext());
    }
}
