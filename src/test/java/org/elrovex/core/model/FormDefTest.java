/*
 * Writes a parsed form definition to bytes with writeExternal, reads it into a new FormDef with
 * the default prototypes, and checks that the title, question, choices, itext label and the
 * calculate and relevant rules still work. A copy with one byte changed near the start must be
 * refused.
 */
package org.elrovex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Test;

public class FormDefTest {
    /**
     * age is a dropdown select1 labelled through itext; why is relevant only when age is over 5;
     * twice has no control and is calculated as age times 2.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Cached</h:title><model><itext><translation lang=\"en\"><text id=\"a\"><value>Age</value></text>"
            + "</translation></itext><instance><data id=\"c\"><age/><why/><twice/></data></instance>"
            + "<bind nodeset=\"/data/age\" type=\"int\" showAsDropdown=\"true\"/>"
            + "<bind nodeset=\"/data/why\" relevant=\"/data/age &gt; 5\"/>"
            + "<bind nodeset=\"/data/twice\" type=\"int\" calculate=\"/data/age * 2\"/></model></h:head>"
            + "<h:body><select1 ref=\"/data/age\"><label ref=\"jr:itext('a')\"/><item><label>Six</label><value>6</value></item></select1>"
            + "<input ref=\"/data/why\"><label>Why</label></input></h:body></h:html>";

    private static byte[] cache(FormDef form) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        form.writeExternal(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void cachedDefinitionReadsBackAndStillCalculates() throws Exception {
        byte[] data = cache(XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8"))));
        FormDef form = new FormDef();
        form.readExternal(new DataInputStream(new ByteArrayInputStream(data)), ExtUtil.defaultPrototypes());

        assertEquals("Cached", form.getTitle());
        assertEquals(2, ((QuestionDef) form.getChildren().get(0)).getControlType());
        assertEquals("6", ((QuestionDef) form.getChildren().get(0)).getChoices().get(0).getValue());
        TreeElement age = form.getInstance().getRoot().getChild("age", 0);
        assertTrue(age.isShowAsDropdown());
        new FormEntryModel(form);
        form.initialize(false);
        // Stepping once from the beginning of the form lands on the first question, age, whose
        // long text comes from the en translation.
        FormIndex first = form.incrementIndex(FormIndex.createBeginningOfFormIndex());
        assertEquals("Age", new FormEntryCaption(form, first).getLongText());

        form.setValue(new LongData(3), age.getRef());
        // triggerTriggerables runs the rules that depend on age: twice becomes 3 times 2 = 6, and
        // why becomes irrelevant because 3 is not greater than 5.
        form.triggerTriggerables(age.getRef());
        TreeElement root = form.getInstance().getRoot();
        assertEquals("6", root.getChild("twice", 0).getValue().getDisplayText());
        assertFalse(root.getChild("why", 0).isRelevant());
    }

    @Test(expected = DeserializationException.class)
    public void cacheInAnotherFormatIsRefused() throws Exception {
        byte[] data = cache(XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8"))));
        // One byte near the start of the stream is changed; readExternal must throw
        // DeserializationException instead of reading a different form.
        data[7]++;
        new FormDef().readExternal(new DataInputStream(new ByteArrayInputStream(data)), ExtUtil.defaultPrototypes());
    }
}
