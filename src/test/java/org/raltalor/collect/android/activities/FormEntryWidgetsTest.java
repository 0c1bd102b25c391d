/*
 * Builds XForms in memory, opens them on the phone form entry screen or the tablet screen under
 * Robolectric, and checks which widget class each question gets and that answers typed into
 * widgets land in the form instance. open writes the form text to a file, starts the screen with
 * that path and polls the main looper until the form model exists; every other helper then reads
 * that model or the current view. next and showNextView save the answer on screen before moving,
 * so answers are checked only after the screen has moved past them. The static helpers are also
 * called from GeoPointActivityTest.
 */
package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.views.Switch;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.views.QuestionView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One question per type: the widget each form entry screen gives it, and answers in and out. */
@RunWith(RobolectricTestRunner.class)
public class FormEntryWidgetsTest {
    /** name, bind type, further bind attributes */
    private static final String[][] INPUTS = { { "s", "string", "" }, { "i", "int", "" }, { "d", "decimal", "" },
            { "dt", "date", "" }, { "tm", "time", "" }, { "dtt", "dateTime", "" }, { "geo", "geopoint", "" },
            { "bc", "barcode", "" }, { "em", "email", "" }, { "sas", "saveAndSend", "" }, { "act", "action", " action=\"5\"" },
            { "of", "action", " action=\"32\"" }, { "af", "action", " action=\"43\"" }, { "nfc", "nfc", "" },
            { "cnt", "counter", "" }, { "pay", "payment", "" }, { "shp", "shipping", "" },
            { "lu", "string", " lookupTable=\"parts\" lookupField=\"name\"" }, { "sc", "string", " scoreSummaryControl=\"true\"" },
            { "tr", "int", " trendsControl=\"true\" trendingDate=\"Date_Created\" keyFieldFilter=\"/f/s\"" }, { "rt", "string", " retrieve=\"true\"" },
            { "calc", "int", " calculate=\"/f/i * 2\"" } };
    /**
     * Two choices with labels A and B and values a and b; the select answers checked below are
     * these values, so clicking the first radio button gives a and checking the second box gives
     * b.
     */
    private static final String CHOICES = "<item><label>A</label><value>a</value></item><item><label>B</label><value>b</value></item>";

    /**
     * Each INPUTS row adds an empty instance node, a bind with its type and extra attributes, and
     * an input control, all under /f. The fixed select, trigger, upload and repeat questions
     * follow, so questions are walked in INPUTS order, then one, many, trig, img, sig, sk, au, vid
     * and part.
     */
    static String form() {
        StringBuilder inst = new StringBuilder(), binds = new StringBuilder(), body = new StringBuilder();
        for (String[] q : INPUTS) {
            inst.append("<").append(q[0]).append("/>");
            binds.append("<bind nodeset=\"/f/").append(q[0]).append("\" type=\"").append(q[1]).append("\"").append(q[2]).append("/>");
            body.append("<input ref=\"/f/").append(q[0]).append("\"><label>").append(q[0]).append("</label></input>");
        }
        // rep holds one part node, which gives the repeat its first instance; the repeat group is
        // the last control in the body.
        inst.append("<one/><many/><trig/><img/><sig/><sk/><au/><vid/><rep><part/></rep>");
        body.append("<select1 ref=\"/f/one\"><label>one</label>" + CHOICES + "</select1>")
                .append("<select ref=\"/f/many\"><label>many</label>" + CHOICES + "</select>")
                .append("<trigger ref=\"/f/trig\"><label>trig</label></trigger>")
                .append("<upload ref=\"/f/img\" mediatype=\"image/*\"><label>img</label></upload>")
                .append("<upload ref=\"/f/sig\" mediatype=\"image/*\" appearance=\"signature\"><label>sig</label></upload>")
                .append("<upload ref=\"/f/sk\" mediatype=\"image/*\" appearance=\"sketch\"><label>sk</label></upload>")
                .append("<upload ref=\"/f/au\" mediatype=\"audio/*\"><label>au</label></upload>")
                .append("<upload ref=\"/f/vid\" mediatype=\"video/*\"><label>vid</label></upload>")
                .append("<group ref=\"/f/rep\"><label>rep</label><repeat nodeset=\"/f/rep\"><input ref=\"/f/rep/part\"><label>part</label></input></repeat></group>");
        return "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>All</h:title><model><instance><f id=\"f\">" + inst + "</f></instance>" + binds
                + "</model></h:head><h:body>" + body + "</h:body></h:html>";
    }

    /** Opens the XForm text on the given form entry screen and waits until it is loaded. */
    public static <A extends FormEntryActivity> A open(Class<A> screen, String xform) throws Exception {
        return open(screen, xform, new Intent());
    }

    public static <A extends FormEntryActivity> A open(Class<A> screen, String xform, Intent extras) throws Exception {
        File forms = new File(GlobalConstants.FORMS_PATH);
        forms.mkdirs();
        // The file name comes from the hash of the form text, so opening the same text twice
        // writes to the same file.
        File formFile = new File(forms, "f" + Integer.toHexString(xform.hashCode()) + ".xml");
        FileWriter w = new FileWriter(formFile);
        w.write(xform);
        w.close();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("formpath", formFile.getAbsolutePath());
        i.putExtra("form_name", "F");
        i.putExtra("form_id", "f");
        // These are added after the defaults, so a caller's extras with the same keys replace
        // formpath, form_name or form_id.
        i.putExtras(extras);
        A a = Robolectric.buildActivity(screen, i).setup().get();
        // Each pass runs queued main-thread work and sleeps 20 ms, so 6000 passes wait up to about
        // two minutes before the assertion below fails.
        for (int n = 0; n < 6000 && a.mFormEntryModel == null; n++) {
            idle();
        }
        assertTrue("form not loaded", a.mFormEntryModel != null);
        return a;
    }

    /**
     * Runs everything queued on the main looper, then sleeps so that background threads can post
     * their next steps.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The phone screen of the next question, after the answer on screen is saved. */
    public static QuestionView next(FormEntryActivity a, String name) {
        // Moving on saves the answer on the current screen first; the assertions fail if the next
        // stop is not a question or not the named one.
        a.showNextView();
        assertEquals(FormEntryController.EVENT_QUESTION, a.mFormEntryModel.getEvent());
        assertEquals(name, a.mFormEntryModel.getFormIndex().getReference().getNameLast());
        return (QuestionView) a.mCurrentView;
    }

    public static QuestionView shown(FormEntryActivity a) {
        return (QuestionView) a.mCurrentView;
    }

    /**
     * Searches depth-first, parent before children, and returns the first match or null when there
     * is none; the loop condition ends at once for views that are not groups.
     */
    public static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            V found = find(((ViewGroup) v).getChildAt(k), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every view of type under v, in order. */
    public static <V extends View> List<V> all(View v, Class<V> type, List<V> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            all(((ViewGroup) v).getChildAt(k), type, out);
        }
        return out;
    }

    /**
     * Maps each question view's last reference name to the simple class name of its widget. The
     * map keeps first-seen order, and a later view with the same name would replace the class name
     * but keep the earlier position.
     */
    private static void collect(View v, Map<String, String> widgets) {
        if (v instanceof QuestionView && ((QuestionView) v).getFormEntryPrompt() != null && ((QuestionView) v).getWidgetClass() != null) {
            QuestionView qv = (QuestionView) v;
            widgets.put(qv.getFormEntryPrompt().getIndex().getReference().getNameLast(), qv.getWidgetClass().getClass().getSimpleName());
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            collect(((ViewGroup) v).getChildAt(k), widgets);
        }
    }

    @Test
    public void eachQuestionTypeGetsItsWidgetOnThePhone() throws Exception {
        FormEntryActivity a = open(FormEntryActivity.class, form());
        Map<String, String> widgets = new LinkedHashMap<String, String>();
        // Steps through every question screen and stops at the first event that is not a question,
        // such as the new-repeat prompt after part.
        for (a.showNextView(); a.mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION; a.showNextView()) {
            collect(a.mCurrentView, widgets);
        }
        // calc has a calculate bind but still gets the int widget, and the repeat's part gets the
        // string widget just like s.
        assertEquals("{s=StringWidget, i=IntegerWidget, d=DecimalWidget, dt=DateTimeWidget, tm=TimeWidget, dtt=DateTimeWidget, "
                + "geo=GeoPointWidget, bc=BarcodeWidget, em=EmailReportWidget, sas=SaveAndSendWidget, act=ActionWidget, "
                + "of=OpenFileWidget, af=AttachFormWidget, nfc=NFCWidget, cnt=CounterWidget, pay=PaymentWidget, shp=ShippingWidget, "
                + "lu=LookupWidget, sc=ScoreSummaryWidget, tr=TabletTrendWidget, rt=RetrieveWidget, calc=IntegerWidget, one=SelectOneWidget, "
                + "many=SelectMultiWidget, trig=TriggerWidget, img=ImageWidget, sig=SignatureWidget, sk=SketchWidget, "
                + "au=AudioWidget, vid=VideoWidget, part=StringWidget}", widgets.toString());
    }

    @Test
    public void eachQuestionTypeGetsItsWidgetInTheFormView() throws Exception {
        FormEntryTabletActivity a = open(FormEntryTabletActivity.class, form());
        // The tablet screen lays out all questions in one container that fills after loading, so
        // it is polled up to 200 times, about four seconds of sleeps, until it has children.
        ViewGroup questions = (ViewGroup) a.findViewById(R.id.full_widget_container);
        for (int n = 0; n < 200 && questions.getChildCount() == 0; n++) {
            idle();
        }
        Map<String, String> widgets = new LinkedHashMap<String, String>();
        collect(questions, widgets);
        // Unlike on the phone, the date and time questions here share TableDateTimeWidget, media
        // uploads get tablet variants, and no trig entry appears.
        assertEquals("{s=StringWidget, i=IntegerWidget, d=DecimalWidget, dt=TableDateTimeWidget, tm=TableDateTimeWidget, "
                + "dtt=TableDateTimeWidget, geo=GeoPointWidget, bc=BarcodeWidget, em=EmailReportWidget, sas=SaveAndSendWidget, "
                + "act=ActionWidget, of=OpenFileWidget, af=AttachFormWidget, nfc=NFCWidget, cnt=CounterWidget, pay=PaymentWidget, "
                + "shp=ShippingWidget, lu=LookupWidget, sc=ScoreSummaryWidget, tr=TabletTrendWidget, rt=RetrieveWidget, "
                + "calc=IntegerWidget, one=SelectOneWidget, many=SelectMultiWidget, img=TabletImageWidget, sig=TabletSignatureWidget, "
                + "sk=TabletSketchWidget, au=TabletAudioWidget, vid=TabletVideoWidget, part=StringWidget}", widgets.toString());
    }

    @Test
    public void answersGivenToTheWidgetsAreSavedAndShownAgain() throws Exception {
        FormEntryActivity a = open(FormEntryActivity.class, form());
        ((EditText) next(a, "s").getWidgetClass()).setText("Pump 7");
        ((EditText) next(a, "i").getWidgetClass()).setText("42");
        ((EditText) next(a, "d").getWidgetClass()).setText("3.5");
        // DatePicker months count from zero, so month 2 is stored, and checked below, as month 03.
        find(next(a, "dt"), DatePicker.class).updateDate(2024, 2, 15);
        // tm and dtt are passed with no input; tm is checked below to have no answer.
        next(a, "tm");
        next(a, "dtt");
        next(a, "geo");
        // Delivers a location as if the capture screen had returned it; the string is latitude,
        // longitude, altitude and accuracy, and it is later read back unchanged.
        a.onActivityResult(FormEntryActivity.LOCATION_CAPTURE, Activity.RESULT_OK,
                new Intent().putExtra(GeoPointActivity.KEY_LOCATION_RESULT, "12.5 -7.25 100.0 5.0"));
        // Skips the remaining questions up to the single select without answering them.
        while (!"one".equals(a.mFormEntryModel.getFormIndex().getReference().getNameLast())) {
            a.showNextView();
        }
        find(a.mCurrentView, RadioButton.class).performClick();
        // The view with id 101 on the multi-select screen is cast to a checkbox; checking it gives
        // the answer b asserted below.
        CheckBox second = (CheckBox) next(a, "many").findViewById(101);
        second.setChecked(true);
        while (!"part".equals(a.mFormEntryModel.getFormIndex().getReference().getNameLast())) {
            a.showNextView();
        }
        ((EditText) shown(a).getWidgetClass()).setText("Valve");
        // Leaving part saves it and reaches the prompt for a new repeat, which shows the walk has
        // passed every question.
        a.showNextView();
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, a.mFormEntryModel.getEvent());

        // calc is 84 because its bind computes /f/i * 2 from the 42 typed into i.
        String[][] expected = { { "s", "Pump 7" }, { "i", "42" }, { "d", "3.5" }, { "dt", "2024-03-15" }, { "calc", "84" },
                { "one", "a" }, { "many", "b" } };
        for (String[] e : expected) {
            assertEquals(e[0], e[1], answerOf(a, e[0]).getDisplayText());
        }
        assertEquals("12.5 -7.25 100.0 5.0", answerOf(a, "geo").getDisplayText());
        assertNull(answerOf(a, "tm"));
        // The explicit path /f/rep/part resolves to the first repeat instance, because answerOf
        // uses index 0 at each step.
        assertEquals("Valve", answerOf(a, "f", "rep", "part").getDisplayText());

        // going back builds each widget again from the saved answer
        while (!"s".equals(a.mFormEntryModel.getFormIndex().getReference().getNameLast())) {
            // Each step back rebuilds the widget from the saved answer; questions with no saved
            // answer are skipped, and the loop ends on s, which is checked last.
            a.showPreviousView();
            QuestionView qv = (QuestionView) a.mCurrentView;
            IAnswerData saved = a.mFormEntryModel.getQuestionPrompt().getAnswerValue();
            if (saved != null) {
                assertEquals(saved.getDisplayText(), qv.getAnswer().getDisplayText());
            }
        }
        assertEquals("Pump 7", ((QuestionView) a.mCurrentView).getAnswer().getDisplayText());
    }

    @Test
    public void aTextAnswerShownAgainIsSavedAsTyped() throws Exception {
        FormEntryActivity a = open(FormEntryActivity.class, form());
        ((EditText) next(a, "s").getWidgetClass()).setText("Pump  7");
        next(a, "i");
        // back to the text question, then on again
        a.showPreviousView();
        assertEquals("Pump  7", ((EditText) shown(a).getWidgetClass()).getText().toString());
        next(a, "i");
        assertEquals("Pump  7", answerOf(a, "s").getDisplayText());
    }

    /**
     * The folder that holds the instance file whose path the screen keeps.
     */
    public static File instanceFolder(FormEntryActivity a) {
        return new File(a.mInstancePath).getParentFile();
    }

    /**
     * Shortcut for a direct child of the root node f.
     */
    public static IAnswerData answerOf(FormEntryActivity a, String name) {
        return answerOf(a, "f", name);
    }

    /**
     * Builds the reference from the root through each name at index 0, so only the first instance
     * of each node is read. getValue gives null for a node left unanswered, which the tm and af
     * checks rely on.
     */
    public static IAnswerData answerOf(FormEntryActivity a, String root, String... names) {
        org.elrovex.core.model.instance.TreeReference ref = org.elrovex.core.model.instance.TreeReference.rootRef();
        ref.add(root, 0);
        for (String name : names) {
            ref.add(name, 0);
        }
        return a.mFormEntryModel.getForm().getInstance().resolveReference(ref).getValue();
    }

    /**
     * qty must be above zero and carries its own message; size must be below 10 and has no
     * message, so the screen falls back to a generic one.
     */
    private static final String RULES = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Rules</h:title><model><instance><f id=\"f\"><qty/><size/></f></instance>"
            + "<bind nodeset=\"/f/qty\" type=\"int\" constraint=\". &gt; 0\" constraintMsg=\"Quantity must be above zero\"/>"
            + "<bind nodeset=\"/f/size\" type=\"decimal\" constraint=\". &lt; 10\"/></model></h:head><h:body>"
            + "<input ref=\"/f/qty\"><label>Qty</label></input><input ref=\"/f/size\"><label>Size</label></input></h:body></h:html>";

    @Test
    public void anAnswerBreakingTheConstraintShowsItsMessageAndStays() throws Exception {
        FormEntryActivity a = open(FormEntryActivity.class, RULES);
        QuestionView qty = next(a, "qty");
        ((EditText) qty.getWidgetClass()).setText("0");
        // 0 fails ". > 0", so the screen stays on qty and shows the bind's message.
        a.showNextView();
        assertSame(qty, a.mCurrentView);
        assertEquals("Quantity must be above zero", a.constrainText);

        ((EditText) qty.getWidgetClass()).setText("3");
        // With 3 the constraint holds, so moving on succeeds and saves qty.
        QuestionView size = next(a, "size");
        ((EditText) size.getWidgetClass()).setText("12.5");
        // 12.5 breaks ". < 10"; size has no constraintMsg, so constrainText is the app's invalid
        // answer string.
        a.showNextView();
        assertSame(size, a.mCurrentView);
        assertEquals(a.getString(R.string.invalid_answer_error), a.constrainText);
        assertEquals("3", answerOf(a, "qty").getDisplayText());
    }

    @Test
    public void aClearedAttachedRecordIsSavedEmpty() throws Exception {
        // af starts with a value from the instance, so the clear button has something to remove.
        FormEntryActivity a = open(FormEntryActivity.class, "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Attach</h:title><model><instance><f id=\"f\"><af>12$$Pump A</af><s/></f></instance>"
                + "<bind nodeset=\"/f/af\" type=\"action\" action=\"43\"/><bind nodeset=\"/f/s\" type=\"string\"/></model></h:head><h:body>"
                + "<input ref=\"/f/af\"><label>af</label></input><input ref=\"/f/s\"><label>s</label></input></h:body></h:html>");
        // Clearing and then leaving the question must save no answer rather than the starting
        // value.
        next(a, "af").findViewById(R.id.clear_button).performClick();
        next(a, "s");
        assertNull(answerOf(a, "af"));
    }

    @Test
    public void aDisabledSwitchDoesNotToggle() throws Exception {
        FormEntryActivity a = open(FormEntryActivity.class, "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Switch</h:title><model><instance><f id=\"f\"><on/></f></instance>"
                + "<bind nodeset=\"/f/on\" type=\"select1\" showAsSwitch=\"true\"/></model></h:head><h:body>"
                + "<select1 ref=\"/f/on\"><label>on</label>" + CHOICES + "</select1></h:body></h:html>");
        Switch toggle = find(next(a, "on"), Switch.class);
        toggle.setEnabled(false);
        // The touch goes through dispatchTouchEvent like a real tap at point (1, 1); with the
        // switch disabled it must stay unchecked.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(toggle.isChecked());
    }
}
