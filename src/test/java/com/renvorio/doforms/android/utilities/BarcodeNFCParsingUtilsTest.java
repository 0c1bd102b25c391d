/*
 * Tests how BarcodeNFCParsingUtils.parsingValues cuts and splits a scanned string. The start, end
 * and separator delimiters are read from bind attributes on a form node. The helper scanned builds
 * that node, and each assertion compares the array returned for one raw scan.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.elrovex.core.model.instance.TreeElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeNFCParsingUtilsTest {

    /**
     * Passing null for a delimiter is how the second test exercises scans without that delimiter.
     */
    private static TreeElement scanned(String start, String end, String separator) {
        TreeElement node = new TreeElement("scan", 0);
        node.setBindAttribute("parsingStartDelimeter", start);
        node.setBindAttribute("parsingEndDelimeter", end);
        node.setBindAttribute("parsingSeperationDelimeter", separator);
        return node;
    }

    @Test
    public void aScanIsCutBetweenItsDelimitersAndSplitIntoValues() {
        TreeElement node = scanned("*", "#", "|");
        // Example: "ID*PN-1|4|Pump#END" keeps only "PN-1|4|Pump" between "*" and "#", then splits
        // it on "|" into three values.
        assertArrayEquals(new String[] { "PN-1", "4", "Pump" }, BarcodeNFCParsingUtils.parsingValues("ID*PN-1|4|Pump#END", node));
        // With neither the start nor the end delimiter present, the whole text is split, and the
        // leading "|" gives an empty first value.
        assertArrayEquals(new String[] { "", "7" }, BarcodeNFCParsingUtils.parsingValues("|7", node));
        // An end delimiter placed before the start one does not cut anything, so "#A*B" yields
        // only the text after "*".
        assertArrayEquals(new String[] { "B" }, BarcodeNFCParsingUtils.parsingValues("#A*B", node));
        // An empty scan gives null rather than an empty array.
        assertNull(BarcodeNFCParsingUtils.parsingValues("", node));
    }

    @Test
    public void withoutDelimitersTheWholeScanIsOneValue() {
        // With no separator the scan stays one value even though it contains "." and "|"; with "."
        // as separator it becomes "A" and "B|C".
        assertArrayEquals(new String[] { "A.B|C" }, BarcodeNFCParsingUtils.parsingValues("A.B|C", scanned(null, null, null)));
        assertArrayEquals(new String[] { "A", "B|C" }, BarcodeNFCParsingUtils.parsingValues("A.B|C", scanned(null, null, ".")));
    }
}
