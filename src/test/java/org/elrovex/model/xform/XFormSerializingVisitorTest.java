/*
 * Fills every typed node of a form instance, serializes it to XML, checks the text, and checks
 * that reading it back into a fresh copy of the form gives the same XML. The load helper parses
 * the form and initializes it with a FormEntryModel, and text reads a payload stream whole as
 * UTF-8. Repeat rows are made through FormEntryController.newRepeat, and relevance is recomputed
 * before writing, so non-relevant nodes come out empty.
 */
package org.elrovex.model.xform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Test;

public class XFormSerializingVisitorTest {
    /**
     * hidden is relevant only when i exceeds 100, and row is the repeat template with one int
     * child.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\""
            + " xmlns:jr=\"http://openrosa.org/javarosa\"><h:head><h:title>All</h:title><model>"
            + "<instance><data id=\"all\" version=\"7\"><s/><i/><d/><day/><t/><dt/><one/><many/><geo/><hidden/>"
            + "<row jr:template=\"\"><q/></row></data></instance>"
            + "<bind nodeset=\"/data/i\" type=\"int\"/><bind nodeset=\"/data/d\" type=\"decimal\"/>"
            + "<bind nodeset=\"/data/day\" type=\"date\"/><bind nodeset=\"/data/t\" type=\"time\"/>"
            + "<bind nodeset=\"/data/dt\" type=\"dateTime\"/><bind nodeset=\"/data/one\" type=\"select1\"/>"
            + "<bind nodeset=\"/data/many\" type=\"select\"/><bind nodeset=\"/data/geo\" type=\"geopoint\"/>"
            + "<bind nodeset=\"/data/hidden\" relevant=\"/data/i &gt; 100\"/><bind nodeset=\"/data/row/q\" type=\"int\"/>"
            + "</model></h:head><h:body><input ref=\"/data/s\"><label>S</label></input>"
            + "<repeat nodeset=\"/data/row\"><input ref=\"q\"><label>Q</label></input></repeat></h:body></h:html>";

    private static FormDef load() throws Exception {
        FormDef form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
        new FormEntryModel(form);
        form.initialize(true);
        return form;
    }

    private static String text(ByteArrayPayload payload) throws Exception {
        InputStream in = payload.getPayloadStream();
        // Sizes the buffer from the payload length and asserts that one read fills it, so a short
        // read fails the test instead of truncating the text.
        byte[] b = new byte[(int) payload.getLength()];
        assertEquals(b.length, in.read(b));
        return new String(b, "UTF-8");
    }

    @Test
    public void filledInstanceIsWrittenAndReadBackUnchanged() throws Exception {
        FormDef form = load();
        TreeElement root = form.getInstance().getRoot();
        // The string holds <, & and quotes to show which characters get escaped.
        root.getChild("s", 0).setValue(new StringData("a < b & \"c\""));
        root.getChild("i", 0).setValue(new LongData(42));
        root.getChild("d", 0).setValue(new BigDecimalData(new BigDecimal("3.25")));
        // The deprecated Date constructor counts years from 1900 and months from zero, so (124, 2,
        // 5) is 5 March 2024.
        root.getChild("day", 0).setValue(new DateData(new Date(124, 2, 5)));
        // 1970-01-01 13:45:10 local time; only the time of day is compared later.
        root.getChild("t", 0).setValue(new TimeData(new Date(70, 0, 1, 13, 45, 10)));
        root.getChild("dt", 0).setValue(new DateTimeData(new Date(124, 2, 5, 9, 30)));
        root.getChild("one", 0).setValue(new SelectOneData(new Selection("x")));
        Vector<Selection> many = new Vector<Selection>();
        many.add(new Selection("a"));
        many.add(new Selection("b"));
        root.getChild("many", 0).setValue(new SelectMultiData(many));
        root.getChild("geo", 0).setValue(new GeoPointData(new double[] { 1.5, -2.25, 10, 4 }));
        // Setting a value does not make hidden relevant; at i = 42 it is expected to be written
        // empty.
        root.getChild("hidden", 0).setValue(new StringData("gone"));
        FormEntryController fec = new FormEntryController(new FormEntryModel(form));
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        // Each of the two passes walks on from the last position to the next repeat prompt, adds a
        // row and sets its q, to 5 and then 6.
        for (int i = 0; i < 2; i++) {
            do {
                index = form.incrementIndex(index);
            } while (fec.getModel().getEvent(index) != FormEntryController.EVENT_PROMPT_NEW_REPEAT);
            fec.newRepeat(index);
            form.getInstance().getRoot().getChild("row", i).getChild("q", 0).setValue(new LongData(i + 5));
        }
        // Re-evaluates what depends on i, so the relevance of hidden reflects i = 42 before
        // writing.
        form.triggerTriggerables(root.getChild("i", 0).getRef());

        String xml = text(new XFormSerializingVisitor().createSerializedPayload(form.getInstance()));
        // < and & are escaped in text, quotes are not, and the date is written without a time.
        assertTrue(xml.startsWith("<?xml version='1.0' ?><data id=\"all\" version=\"7\"><s>a &lt; b &amp; \"c\"</s><i>42</i><d>3.25</d><day>2024-03-05</day>"));
        // Multiple selections are joined by a space, and geopoint numbers print as doubles, so 10
        // becomes 10.0.
        assertTrue(xml.contains("<one>x</one><many>a b</many><geo>1.5 -2.25 10.0 4.0</geo><hidden/><row><q>5</q></row><row><q>6</q></row></data>"));

        FormDef other = load();
        // Parses the saved XML without a form and takes its root.
        TreeElement saved = XFormParser.restoreDataModel(xml.getBytes("UTF-8"), null).getRoot();
        // A deep copy of a fresh form's root, templates included, is the target that populate
        // fills from the saved tree.
        TreeElement template = other.getInstance().getRoot().deepCopy(true);
        template.populate(saved, other);
        other.getInstance().setRoot(template);
        // Serializing the restored instance must reproduce the first XML exactly.
        assertEquals(xml, text(new XFormSerializingVisitor().createSerializedPayload(other.getInstance())));
        assertEquals(42L, template.getChild("i", 0).getValue().getValue());
        // Times are compared by display text rather than as Dates.
        assertEquals(root.getChild("t", 0).getValue().getDisplayText(), template.getChild("t", 0).getValue().getDisplayText());
    }
}
