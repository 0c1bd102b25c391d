/*
 * Parses a visit form with translated labels, custom bind and control attributes, media uploads, a
 * counted repeat inside a labelled group and an itemset, then checks what the parser put into the
 * FormDef and its instance. Tests read body controls from form.getChildren and bound data from the
 * instance root through node; the two tests that walk or relocalize the form first create a
 * FormEntryModel and call initialize(true). The body order in FORM fixes the indexes used: seven
 * controls from name to voice, the group at 7 and the picked select at 8.
 */
package org.elrovex.xform.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Before;
import org.junit.Test;

public class XFormParserTest {
    /**
     * English is the default translation, and German defines only name:label and red. The stops
     * label embeds {/data/name}; the repeat's jr:count points at count, which starts at 2; picked
     * draws its choices from customers whose id exceeds 8.
     */
    static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\""
            + " xmlns:jr=\"http://openrosa.org/javarosa\"><h:head><h:title>Visit</h:title><model>"
            + "<itext><translation lang=\"English\" default=\"true()\">"
            + "<text id=\"name:label\"><value>Customer</value><value form=\"long\">Customer name</value></text><text id=\"name:hint\"><value>as on the card</value></text>"
            + "<text id=\"red\"><value>Red</value><value form=\"image\">jr://images/red.png</value></text>"
            + "<text id=\"stops\"><value>Stops of {/data/name}</value></text>"
            + "</translation><translation lang=\"Deutsch\"><text id=\"name:label\"><value>Kunde</value></text>"
            + "<text id=\"red\"><value>Rot</value></text></translation></itext>"
            + "<instance><data id=\"visit\" version=\"3\"><name/><color>r</color><tools/><done/><photo/><sign/><voice/>"
            + "<count>2</count><stop><addr/></stop><picked/><customers><c><id>7</id><n>Ann</n></c><c><id>9</id><n>Bob</n></c></customers>"
            + "<start/></data></instance>"
            + "<bind nodeset=\"/data/name\" type=\"string\" required=\"true()\" lookupTable=\"CUST\" lookupField=\"name\" allowEdit=\"true\" decPlace=\"2\"/>"
            + "<bind nodeset=\"/data/color\" type=\"select1\" readonly=\"true()\"/>"
            + "<bind nodeset=\"/data/tools\" type=\"select\" relevant=\"/data/color = 'r'\"/>"
            + "<bind nodeset=\"/data/count\" type=\"int\" constraint=\". &lt; 10\" jr:constraintMsg=\"too many\"/>"
            + "<bind nodeset=\"/data/photo\" type=\"binary\"/><bind nodeset=\"/data/start\" type=\"dateTime\" jr:preload=\"timestamp\" jr:preloadParams=\"start\"/>"
            + "<bind nodeset=\"/data/picked\" type=\"select1\"/>"
            + "</model></h:head><h:body>"
            + "<input ref=\"/data/name\"><label ref=\"jr:itext('name:label')\"/><hint ref=\"jr:itext('name:hint')\"/>"
            + "<actionBtnText>Find</actionBtnText></input>"
            + "<select1 ref=\"/data/color\" showAsDropdown=\"true\"><label>Color</label>"
            + "<item iconColor=\"#ff0000\"><label ref=\"jr:itext('red')\"/><value>r</value></item>"
            + "<item><label>Blue</label><value>b</value></item></select1>"
            + "<select ref=\"/data/tools\"><label>Tools</label><item><label>Saw</label><value>saw</value></item></select>"
            + "<trigger ref=\"/data/done\"><label>Done</label></trigger>"
            + "<upload ref=\"/data/photo\" mediatype=\"image/*\"><label>Photo</label></upload>"
            + "<upload ref=\"/data/sign\" mediatype=\"image/*\" appearance=\"signature\"><label>Sign</label></upload>"
            + "<upload ref=\"/data/voice\" mediatype=\"audio/*\"><label>Voice</label></upload>"
            + "<group><label ref=\"jr:itext('stops')\"/><repeat nodeset=\"/data/stop\" jr:count=\"/data/count\">"
            + "<input ref=\"addr\"><label>Address</label></input></repeat></group>"
            + "<select1 ref=\"/data/picked\"><label>Customer</label><itemset nodeset=\"/data/customers/c[id &gt; 8]\">"
            + "<label ref=\"n\"/><value ref=\"id\"/></itemset></select1>"
            + "</h:body></h:html>";

    private FormDef form;

    @Before
    public void load() throws Exception {
        form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
    }

    private TreeElement node(String name) {
        // Returns the first child of the root with that name.
        return form.getInstance().getRoot().getChild(name, 0);
    }

    @Test
    public void controlsBindsAndCustomAttributesAreRead() {
        assertEquals("Visit", form.getTitle());
        assertEquals("visit", form.getFormID());
        assertEquals("3", form.getInstance().formVersion);
        Vector<IFormElement> body = form.getChildren();
        // The control type codes of the first seven body elements, in order; the casts require
        // those elements to be questions.
        int[] controls = { 1, 2, 3, 9, 10, 15, 12 };
        for (int i = 0; i < controls.length; i++) assertEquals(controls[i], ((QuestionDef) body.get(i)).getControlType());

        QuestionDef name = (QuestionDef) body.get(0);
        // The hint is kept as its itext id, not as resolved text.
        assertEquals("name:hint", name.getHelpTextID());
        assertEquals("Find", name.getActionBtnText());
        assertTrue(node("name").required);
        // lookupTable, allowEdit and decPlace are non-standard bind attributes that end up on the
        // instance node.
        assertEquals("CUST", node("name").getLookup().lookupTable);
        assertTrue(node("name").isAllowEdit());
        assertEquals(2, node("name").decPlace);

        assertEquals(7, node("color").dataType);
        // readonly true makes the node disabled.
        assertFalse(node("color").isEnabled());
        assertTrue(node("color").isShowAsDropdown());
        // The instance's initial r is read as a single selection.
        assertEquals("r", ((org.elrovex.core.model.data.SelectOneData) node("color").getValue()).getDisplayText());
        SelectChoice red = ((QuestionDef) body.get(1)).getChoices().get(0);
        assertEquals("Red", red.getCaption());
        // The image form of the red itext entry becomes the choice's bitmap link, while the plain
        // value is the caption.
        assertEquals("jr://images/red.png", red.getBitmapLink());
        // The six-digit #ff0000 comes back with a full alpha byte, 0xFFFF0000.
        assertEquals(0xFFFF0000, red.getIconColor());
        assertEquals(2, node("count").dataType);
        // The instance's starting text 2 is typed as an integer by the bind.
        assertEquals(2L, node("count").getValue().getValue());
        assertEquals("too many", node("count").getConstraint().constraintMsg);
        // Raw bind attributes stay available by name, with jr:preload stored as preload.
        assertEquals("dateTime", node("start").getBindAttribute("type"));
        assertEquals("timestamp", node("start").getBindAttribute("preload"));
    }

    @Test
    public void repeatWithCountGroupLabelAndItemset() {
        // Index 7 is the group wrapping the repeat; only the inner element is a repeat.
        GroupDef group = (GroupDef) form.getChildren().get(7);
        GroupDef repeat = (GroupDef) group.getChild(0);
        assertTrue(repeat.getRepeat());
        assertFalse(group.getRepeat());
        // The instance keeps the single stop element as written, and a separate template exists
        // for new rows.
        assertEquals(1, form.getInstance().getRoot().getChildrenWithName("stop").size());
        assertTrue(form.getInstance().getTemplate(
                org.elrovex.model.xform.XPathReference.getPathExpr("/data/stop").getReference()) != null);

        FormEntryModel model = new FormEntryModel(form);
        FormEntryController fec = new FormEntryController(model);
        form.initialize(true);
        // initialize fills start through its timestamp preload.
        assertTrue(node("start").getValue() != null);
        node("name").setAnswer(new org.elrovex.core.model.data.StringData("Zed"));
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        while (!(form.getChild(index) instanceof GroupDef)) index = form.incrementIndex(index);
        // The group label's {/data/name} is filled with the current value, Zed.
        assertEquals("Stops of Zed", new FormEntryCaption(form, index).getLongText());

        // Three steps go into the repeat, past the existing row's addr, to the prompt for a second
        // row at multiplicity 1.
        index = form.incrementIndex(form.incrementIndex(form.incrementIndex(index)));
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, model.getEvent(index));
        assertEquals(1, index.getElementMultiplicity());
        // One row exists and count is 2, so another may be created.
        assertTrue(model.canCreateModelIfNecessary(index));
        fec.newRepeat(index);
        // Two steps pass the new row's addr to the next prompt, where the count of 2 is already
        // met.
        index = form.incrementIndex(form.incrementIndex(index));
        assertFalse("count 2 reached", model.canCreateModelIfNecessary(index));

        // The step after the repeat is picked, whose itemset keeps only customers with id above 8.
        FormEntryPrompt picked = model.getQuestionPrompt(form.incrementIndex(index));
        Vector<SelectChoice> choices = picked.getSelectChoices();
        assertEquals(1, choices.size());
        assertEquals("Bob", choices.get(0).getCaption());
        // The label comes from n and the value from id.
        assertEquals("9", choices.get(0).getValue());
    }

    @Test
    public void languageFollowsTheFormAndBrokenXmlGivesNoForm() {
        new FormEntryModel(form);
        form.initialize(true);
        // The first increment lands on the name question.
        FormEntryCaption caption = new FormEntryCaption(form, form.incrementIndex(FormIndex.createBeginningOfFormIndex()));
        // The long text uses the form="long" value, and the default text uses the plain one.
        assertEquals("Customer name", caption.getLongText());
        assertEquals("Customer", caption.getDefaultText());
        // Deutsch defines no long form for name:label, yet the long text is expected to become
        // Kunde.
        form.localeChanged("Deutsch", form.getLocalizer());
        assertEquals("Kunde", caption.getLongText());
        // Choice captions switch with the locale as well.
        assertEquals("Rot", ((QuestionDef) form.getChildren().get(1)).getChoices().get(0).getCaption());
        // Truncated XML gives null rather than an exception.
        assertNull(XFormUtils.getFormFromInputStream(new ByteArrayInputStream("<h:html".getBytes())));
    }
}
