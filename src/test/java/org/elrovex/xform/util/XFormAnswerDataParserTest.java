/*
 * Checks how XFormAnswerDataParser.getAnswerData turns answer text into typed answer data for a
 * numeric code, giving null when the text does not fit that code.
 */
package org.elrovex.xform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.junit.Test;

public class XFormAnswerDataParserTest {

    @Test
    public void selectValuesAreSplitOnWhiteSpace() {
        // With code 8, leading and trailing blanks are dropped and the text is split on any run of
        // spaces or tabs, so " a  b\tc " yields three selections: a, b and c.
        Vector<Selection> many = (Vector<Selection>) XFormAnswerDataParser.getAnswerData(" a  b\tc ", 8).getValue();
        assertEquals(3, many.size());
        assertEquals("c", many.get(2).getValue());
        // With code 7, the trimmed text stays one selection, and its inner space is kept.
        assertEquals("a b", ((Selection) XFormAnswerDataParser.getAnswerData(" a b ", 7).getValue()).getValue());
        assertEquals(SelectOneData.class, XFormAnswerDataParser.getAnswerData("x", 7).getClass());
    }

    @Test
    public void textThatDoesNotFitTheTypeGivesNoAnswer() {
        assertNull(XFormAnswerDataParser.getAnswerData("  ", 1));
        assertNull(XFormAnswerDataParser.getAnswerData("12x", 2));
        assertNull(XFormAnswerDataParser.getAnswerData("1.5", 10));
        assertNull(XFormAnswerDataParser.getAnswerData("2024-02-30", 4));
        // With code 2, text is cut at the point rather than rejected, so 12.9 gives 12, while 12x
        // gives null.
        assertEquals(12L, XFormAnswerDataParser.getAnswerData("12.9", 2).getValue());
        assertEquals(DateTimeData.class, XFormAnswerDataParser.getAnswerData("2024-03-15T10:00:00", 6).getClass());
    }
}
