/*
 * Drives a small order form through the form entry controller to check navigation, relevance,
 * constraints and calculations. The form has an age question with a range constraint, an adult
 * question shown from age 18, a group shown above age 60, a repeat of item rows whose total is qty
 * times price, and a sum over all totals. Each test loads the form into fresh FormDef,
 * FormEntryModel and FormEntryController objects, moves with stepToNextEvent or jumpToIndex, and
 * reads position and answers through the model. Because the controller moves the index that
 * model.getFormIndex reports, every step or jump changes what the next call sees.
 */
package org.elrovex.form.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Before;
import org.junit.Test;

public class FormEntryControllerTest {
    /**
     * The item element carries jr:template and starts with no rows; age accepts integers 0 through
     * 149 and otherwise gives the message bad age.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\""
            + " xmlns:jr=\"http://openrosa.org/javarosa\"><h:head><h:title>Order</h:title><model>"
            + "<instance><data id=\"order\"><age/><adult/><g><note/></g>"
            + "<item jr:template=\"\"><qty/><price/><total/></item><sum/></data></instance>"
            + "<bind nodeset=\"/data/age\" type=\"int\" constraint=\". &gt;= 0 and . &lt; 150\" jr:constraintMsg=\"bad age\"/>"
            + "<bind nodeset=\"/data/adult\" type=\"string\" relevant=\"/data/age &gt;= 18\"/>"
            + "<bind nodeset=\"/data/g\" relevant=\"/data/age &gt; 60\"/>"
            + "<bind nodeset=\"/data/item/qty\" type=\"int\"/>"
            + "<bind nodeset=\"/data/item/price\" type=\"decimal\"/>"
            + "<bind nodeset=\"/data/item/total\" type=\"decimal\" calculate=\"../qty * ../price\"/>"
            + "<bind nodeset=\"/data/sum\" type=\"decimal\" calculate=\"sum(/data/item/total)\"/>"
            + "</model></h:head><h:body>"
            + "<input ref=\"/data/age\"><label>Age</label></input>"
            + "<input ref=\"/data/adult\"><label>Adult</label></input>"
            + "<group ref=\"/data/g\"><label>Senior</label><input ref=\"/data/g/note\"><label>Note</label></input></group>"
            + "<repeat nodeset=\"/data/item\"><input ref=\"qty\"><label>Qty</label></input>"
            + "<input ref=\"price\"><label>Price</label></input></repeat>"
            + "<input ref=\"/data/sum\"><label>Sum</label></input>"
            + "</h:body></h:html>";

    private FormDef form;
    private FormEntryController fec;
    private FormEntryModel model;

    @Before
    public void load() throws Exception {
        form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
        model = new FormEntryModel(form);
        fec = new FormEntryController(model);
        // The model and controller are created before initialize runs, the same order the dynamic
        // select test repeats.
        form.initialize(true);
    }

    private String step() {
        int event = fec.stepToNextEvent();
        // The result is the event number and the reference, such as "4:/data/adult"; at the end of
        // the form only the number comes back, with no path.
        return event + (event == FormEntryController.EVENT_END_OF_FORM ? "" : ":" + model.getFormIndex().getReference());
    }

    private void answer(int event, String name, IAnswerData data) {
        // Steps once, checks the last name of the question reached, then answers it and requires
        // ANSWER_OK, so a skipped or misplaced question fails here.
        assertEquals(event, fec.stepToNextEvent());
        assertEquals(name, model.getFormIndex().getReference().getNameLast());
        assertEquals(FormEntryController.ANSWER_OK, fec.answerQuestion(data));
    }

    @Test
    public void stepsIntoGroupsAndThroughRepeatInstances() {
        // Age 70 makes both adult (18 or more) and the Senior group (over 60) relevant, so both
        // are visited.
        answer(FormEntryController.EVENT_QUESTION, "age", new LongData(70));
        assertEquals("4:/data/adult", step());
        assertEquals("8:/data/g", step());
        assertEquals("4:/data/g/note", step());
        // The repeat has no rows yet, so the first pass stops on the prompt to add one.
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
        FormIndex repeatIndex = model.getFormIndex();
        assertTrue(model.canCreateModelIfNecessary(repeatIndex));
        // newRepeat creates the row at the prompt's index, so jumping to that same index now gives
        // a repeat event instead of a prompt.
        fec.newRepeat(repeatIndex);
        assertEquals(FormEntryController.EVENT_REPEAT, fec.jumpToIndex(repeatIndex));
        assertEquals("4:/data/item/qty", step());
        assertEquals("4:/data/item/price", step());
        // After the only row, the next prompt sits at multiplicity 1, the slot for a second row.
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
        assertEquals(1, model.getFormIndex().getElementMultiplicity());
        assertEquals("4:/data/sum", step());
        // A bare 1 with no path means the end of the form was reached.
        assertEquals("1", step());

        // Walking back from the end stops on sum, then on the second-row prompt, then on price in
        // the first row.
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToPreviousEvent());
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToPreviousEvent());
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToPreviousEvent());
        assertEquals("price", model.getFormIndex().getReference().getNameLast());
        // That index lies after the start of the row, so it compares greater than the row's own
        // index.
        assertTrue(model.getFormIndex().compareTo(repeatIndex) > 0);
    }

    @Test
    public void nonRelevantQuestionsAndGroupsAreSkipped() {
        // Age 10 fails both relevance conditions, so adult and the whole group are skipped and the
        // next stop is the item prompt.
        answer(FormEntryController.EVENT_QUESTION, "age", new LongData(10));
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
        assertEquals("item", model.getFormIndex().getReference().getNameLast());

        fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        // Age 30 shows adult, but the group still needs more than 60.
        answer(FormEntryController.EVENT_QUESTION, "age", new LongData(30));
        assertEquals("4:/data/adult", step());
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
    }

    @Test
    public void constraintRejectsAnswer() {
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToNextEvent());
        // -5 breaks the constraint, so nothing is stored and the prompt offers the bind's
        // constraint message.
        assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, fec.answerQuestion(new LongData(-5)));
        assertNull(model.getQuestionPrompt().getAnswerValue());
        assertEquals("bad age", model.getQuestionPrompt().getConstraintText());
        assertEquals(FormEntryController.ANSWER_OK, fec.answerQuestion(new LongData(42)));
        assertEquals("42", model.getQuestionPrompt().getAnswerText());
    }

    @Test
    public void calculationsFollowTheirInputsAndRows() {
        // promptNewRow only walks indexes with form.incrementIndex and returns one, so the test
        // jumps the controller there after creating the row.
        FormIndex first = promptNewRow();
        fec.newRepeat(first);
        fec.jumpToIndex(first);
        answer(FormEntryController.EVENT_QUESTION, "qty", new LongData(2));
        answer(FormEntryController.EVENT_QUESTION, "price", new BigDecimalData(new BigDecimal("3.5")));
        // The total is 2 × 3.5 = 7, and the sum of that single total is also 7.
        assertEquals(7.0, value("/data/item/total"), 1e-9);
        assertEquals(7.0, value("/data/sum"), 1e-9);

        fec.jumpToIndex(first);
        // Changing qty to 4 recomputes the row total, 4 × 3.5 = 14, and the sum follows.
        answer(FormEntryController.EVENT_QUESTION, "qty", new LongData(4));
        assertEquals(14.0, value("/data/sum"), 1e-9);

        // After qty comes price in the same row, then the prompt for a second row.
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToNextEvent());
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
        FormIndex second = model.getFormIndex();
        fec.newRepeat(second);
        fec.jumpToIndex(second);
        answer(FormEntryController.EVENT_QUESTION, "qty", new LongData(1));
        answer(FormEntryController.EVENT_QUESTION, "price", new BigDecimalData(new BigDecimal("1")));
        // The second row's total is 1 × 1 = 1, so the sum is 14 + 1 = 15.
        assertEquals(15.0, value("/data/sum"), 1e-9);

        // Deleting the first row drops its 14 from the sum, leaving 1.
        fec.deleteRepeat(first);
        assertEquals(1.0, value("/data/sum"), 1e-9);
        // The remaining row now sits at index 0, so later rows move down after a delete.
        TreeElement row = form.getInstance().getRoot().getChild("item", 0);
        assertEquals("1", row.getChild("qty", 0).getValue().getDisplayText());
        assertFalse(form.getInstance().getRoot().getChildrenWithName("item").size() > 1);
    }

    @Test
    public void dynamicSelectAnswerMissingFromTheNewChoicesReadsAsNoAnswer() throws Exception {
        // The city itemset lists the cities whose r child equals the current region, so its
        // choices change whenever region changes.
        String xml = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head>"
                + "<h:title>Visit</h:title><model><instance><data id=\"visit\"><region/><city/><cities>"
                + "<c><r>n</r><name>Oslo</name></c><c><r>s</r><name>Rome</name></c></cities></data></instance>"
                + "<bind nodeset=\"/data/region\" type=\"string\"/><bind nodeset=\"/data/city\" type=\"select1\"/>"
                + "</model></h:head><h:body><input ref=\"/data/region\"><label>Region</label></input>"
                + "<select1 ref=\"/data/city\"><label>City</label><itemset nodeset=\"/data/cities/c[r = /data/region]\">"
                + "<value ref=\"name\"/><label ref=\"name\"/></itemset></select1></h:body></h:html>";
        form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        model = new FormEntryModel(form);
        fec = new FormEntryController(model);
        form.initialize(true);
        answer(FormEntryController.EVENT_QUESTION, "region", new StringData("n"));
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToNextEvent());
        // With region n the filter leaves Oslo as the first choice.
        SelectChoice oslo = model.getQuestionPrompt().getSelectChoices().elementAt(0);
        assertEquals(FormEntryController.ANSWER_OK, fec.answerQuestion(new SelectOneData(oslo.selection())));
        assertEquals("Oslo", model.getQuestionPrompt().getAnswerValue().getDisplayText());

        // another region: the stored city is not among the new choices
        fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        answer(FormEntryController.EVENT_QUESTION, "region", new StringData("s"));
        assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToNextEvent());
        // With region s only Rome is offered, so the stored Oslo has no matching choice and the
        // prompt shows no answer.
        assertEquals("Rome", model.getQuestionPrompt().getSelectChoices().elementAt(0).getValue());
        assertNull(model.getQuestionPrompt().getAnswerValue());
    }

    /**
     * Returns the first index after the start at which the model reports the prompt to add a
     * repeat row.
     */
    private FormIndex promptNewRow() {
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        do {
            index = form.incrementIndex(index);
        } while (model.getEvent(index) != FormEntryController.EVENT_PROMPT_NEW_REPEAT);
        return index;
    }

    private double value(String path) {
        // Resolves the path against the instance and parses the node's display text as a number,
        // so a node without a value fails here.
        TreeElement node = form.getInstance().resolveReference(
                org.elrovex.model.xform.XPathReference.getPathExpr(path).getReference());
        return Double.parseDouble(node.getValue().getDisplayText());
    }
}
