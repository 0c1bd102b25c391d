/*
 * Drives the form entry screen under Robolectric with a two-question form that is written to the
 * forms folder before each test. Each test opens the screen through an intent that carries the
 * form's path, name and id, and an instance path when one is given. It then waits for the model to
 * load and steps through questions, saves, reopens or leaves. Finally it checks the model, the
 * saved instance file or the record folder.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormEntryActivityTest {
    /**
     * The name binding is required, which the required-question test relies on; age is bound as
     * int.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Visit</h:title><model><instance><visit id=\"visit\"><name/><age/></visit></instance>"
            + "<bind nodeset=\"/visit/name\" type=\"string\" required=\"true()\"/>"
            + "<bind nodeset=\"/visit/age\" type=\"int\"/></model></h:head><h:body>"
            + "<input ref=\"/visit/name\"><label>Name</label></input>"
            + "<input ref=\"/visit/age\"><label>Age</label></input></h:body></h:html>";

    private File formFile;

    @Before
    public void writeForm() throws Exception {
        // The folder is created first because FileWriter cannot make missing parents; visit.xml is
        // rewritten before every test.
        File forms = new File(GlobalConstants.FORMS_PATH);
        forms.mkdirs();
        formFile = new File(forms, "visit.xml");
        FileWriter w = new FileWriter(formFile);
        w.write(FORM);
        w.close();
    }

    private FormEntryActivity open(String instancePath) throws Exception {
        return open(FormEntryActivity.class, instancePath);
    }

    /**
     * Builds and sets up an activity of the given class, which may be the tablet subclass, then
     * polls until mFormEntryModel is set, because setup alone does not ensure the form has loaded.
     * With no instancePath the screen starts a new record.
     */
    private <A extends FormEntryActivity> A open(Class<A> screen, String instancePath) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("formpath", formFile.getAbsolutePath());
        i.putExtra("form_name", "Visit");
        i.putExtra("form_id", "visit");
        if (instancePath != null) {
            i.putExtra("instancepath", instancePath);
        }
        final A a = Robolectric.buildActivity(screen, i).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return a.mFormEntryModel != null;
            }
        });
        return a;
    }

    /**
     * Polls up to 6000 times, running queued main-looper work and sleeping 20 ms between checks,
     * which gives about two minutes. The last assertTrue fails with "timed out" if the condition
     * never held.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int n = 0; n < 6000 && !done.call(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static QuestionView shownQuestion(FormEntryActivity a, String name) {
        assertEquals(FormEntryController.EVENT_QUESTION, a.mFormEntryModel.getEvent());
        assertEquals(name, a.mFormEntryModel.getFormIndex().getReference().getNameLast());
        return (QuestionView) a.mCurrentView;
    }

    @Test
    public void fillsSavesAndReopensWithTheAnswerKept() throws Exception {
        final FormEntryActivity a = open(null);
        // The first showNextView moves from the form's start onto the name question.
        a.showNextView();
        ((EditText) shownQuestion(a, "name").getWidgetClass()).setText("Ann");
        a.showNextView();
        shownQuestion(a, "age");
        // Back on a question opens a confirm dialog. Its positive button leads to a list dialog
        // whose first item is chosen, and then the screen finishes.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // save for later
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        // The instance file must exist at mInstancePath after finishing, so that reopening it
        // loads the saved answer.
        String instancePath = a.mInstancePath;
        assertTrue(new File(instancePath).exists());

        FormEntryActivity again = open(instancePath);
        // The reference /visit[0]/name[0] is built by hand so the stored value is read straight
        // from the instance, not from a widget.
        TreeReference name = TreeReference.rootRef();
        name.add("visit", 0);
        name.add("name", 0);
        TreeElement answer = again.mFormEntryModel.getForm().getInstance().resolveReference(name);
        assertEquals("Ann", answer.getValue().getDisplayText());
    }

    @Test
    public void theTabletScreenOpensTheSameForm() throws Exception {
        final FormEntryTabletActivity a = open(FormEntryTabletActivity.class, null);
        final LinearLayout questions = (LinearLayout) a.findViewById(R.id.full_widget_container);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return questions.getChildCount() > 0;
            }
        });
        // The tablet screen lays out both questions together in full_widget_container.
        assertEquals(2, questions.getChildCount());
    }

    @Test
    public void anEmptyRequiredQuestionKeepsTheUserOnIt() throws Exception {
        FormEntryActivity a = open(null);
        a.showNextView();
        QuestionView name = shownQuestion(a, "name");
        a.showNextView();
        // The second showNextView is refused because name is empty and required, so the same
        // QuestionView stays and constrainText holds the message.
        assertSame(name, shownQuestion(a, "name"));
        assertEquals("Name is required.", a.constrainText);
    }

    @Test
    public void leavingWithoutSavingRemovesTheNewRecordFolder() throws Exception {
        FormEntryActivity a = open(null);
        // A new record's folder exists as soon as the screen opens. The positive button of the
        // exit-without-saving dialog deletes it and finishes the screen.
        File folder = new File(a.mInstancePath).getParentFile();
        assertNotNull(folder);
        assertTrue(folder.exists());
        a.createExitWithoutSavingDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertTrue(a.isFinishing());
    }
}
