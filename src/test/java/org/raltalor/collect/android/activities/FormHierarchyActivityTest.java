/*
 * Checks the question list that form entry opens: it lists every question with its answer, and
 * picking a row returns a result that moves form entry to that question. It reuses
 * FormEntryWidgetsTest helpers to open the three-question form and step to a question.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormHierarchyActivityTest {
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Visit</h:title><model><instance><v id=\"v\"><name/><age/><note/></v></instance>"
            + "<bind nodeset=\"/v/age\" type=\"int\"/></model></h:head><h:body>"
            + "<input ref=\"/v/name\"><label>Name</label></input><input ref=\"/v/age\"><label>Age</label></input>"
            + "<input ref=\"/v/note\"><label>Note</label></input></h:body></h:html>";

    @Test
    public void theListShowsTheAnswersAndAClickJumpsToThatQuestion() throws Exception {
        FormEntryActivity a = FormEntryWidgetsTest.open(FormEntryActivity.class, FORM);
        ((EditText) FormEntryWidgetsTest.next(a, "name").getWidgetClass()).setText("Ann");

        // Menu item 2 starts FormHierarchyActivity for a result. Robolectric does not launch it,
        // so it is built from the captured intent.
        shadowOf(a).clickMenuItem(2);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FormHierarchyActivity.class.getName(), started.getComponent().getClassName());
        FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, started).setup().get();

        ListView list = hierarchy.getListView();
        ListAdapter items = list.getAdapter();
        assertEquals(3, items.getCount());
        HierarchyElement first = (HierarchyElement) items.getItem(0);
        assertEquals("Name", first.getPrimaryText());
        assertEquals("Ann", first.getSecondaryText());

        // Position 2 is the third row, note. The list screen sets RESULT_OK and finishes, and its
        // result intent is handed back to form entry by hand.
        list.performItemClick(null, 2, 2);
        assertTrue(hierarchy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hierarchy).getResultCode());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(hierarchy).getResultIntent());

        assertEquals(FormEntryController.EVENT_QUESTION, a.mFormEntryModel.getEvent());
        assertEquals("note", a.mFormEntryModel.getFormIndex().getReference().getNameLast());
        // The name typed into the widget before the list was opened has reached the model and
        // survives the jump.
        assertEquals("Ann", FormEntryWidgetsTest.answerOf(a, "v", "name").getDisplayText());
    }
}
