/*
 * Tests tablet form entry for forms opened through the TabletForms fixture, which stores a form
 * under a project path and opens it by title. Two XForms are built inline. AUDIT has a two-row
 * table, two scored choice questions and a note that is relevant only when damage is yes. VISIT
 * has one text question backed by a lookup table. The first test fills the table and the choices,
 * checks the score, sends a payment callback link back to the open form, then saves and sends it
 * and reads the server's stored data.xml. The second test saves one record for later, finalizes a
 * new one and reads both statuses from the files table.
 */
package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.RealTabs;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.activities.TabletForms;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tablet form entry (FormEntryHSActivity) of the forms opened from the Forms tab of a large screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class FormEntryHSActivityTest {
	// Each item's label and value are the same string; for example, select("damage", "yes", "no")
	// gives two items, yes and no.
	private static String select(String name, String... values) {
		StringBuilder s = new StringBuilder("<select1 ref=\"/data/" + name + "\"><label>" + name + "</label>");
		for (String v : values) {
			s.append("<item><label>").append(v).append("</label><value>").append(v).append("</value></item>");
		}
		return s.append("</select1>").toString();
	}

	// repeat_count 2 makes a table of two rows with item and qty, which gives four cells. Exits
	// and signs are both scored under Safety, with maxima 2 and 3, so choosing 2 and 3 scores 5.0
	// of 5.0. The note is relevant only when damage is 'yes'.
	static final String AUDIT = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
			+ "<h:head><h:title>Audit</h:title><model><instance><data id=\"F2\" version=\"1\" encrypt=\"1\"><start/><end/><mobilekey/><projectkey/>"
			+ "<parts><repeat_count>2</repeat_count><item/><qty/></parts><exits/><signs/><damage/><note/></data></instance>"
			+ "<bind nodeset=\"/data/parts\" type=\"table\"/><bind nodeset=\"/data/parts/repeat_count\" type=\"int\"/>"
			+ "<bind nodeset=\"/data/parts/item\" type=\"string\"/><bind nodeset=\"/data/parts/qty\" type=\"int\"/>"
			+ "<bind nodeset=\"/data/exits\" type=\"select1\" scoreCategory=\"Safety\"/>"
			+ "<bind nodeset=\"/data/signs\" type=\"select1\" scoreCategory=\"Safety\"/>"
			+ "<bind nodeset=\"/data/damage\" type=\"select1\"/>"
			+ "<bind nodeset=\"/data/note\" type=\"string\" relevant=\"/data/damage = 'yes'\"/></model></h:head><h:body>"
			+ "<group ref=\"/data/parts\"><label>Parts</label><repeat nodeset=\"/data/parts\">"
			+ "<input ref=\"/data/parts/item\"><label>Item</label></input><input ref=\"/data/parts/qty\"><label>Qty</label></input></repeat></group>"
			+ select("exits", "0", "1", "2") + select("signs", "0", "1", "2", "3") + select("damage", "yes", "no")
			+ "<input ref=\"/data/note\"><label>Note</label></input></h:body></h:html>";

	// The lookupTable and lookupField on site turn the question into a lookup field, which the
	// second test finds as an AutoCompleteTextView.
	static final String VISIT = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
			+ "<h:head><h:title>Visit</h:title><model><instance><data id=\"F4\" version=\"1\"><mobilekey/><projectkey/><site/></data></instance>"
			+ "<bind nodeset=\"/data/site\" type=\"string\" lookupTable=\"CUST\" lookupField=\"NAME\"/></model></h:head>"
			+ "<h:body><input ref=\"/data/site\"><label>Site</label></input></h:body></h:html>";

	private static void idle() throws InterruptedException {
		// Runs FormEntryWidgetsTest.idle ten times so work posted by earlier rounds also
		// completes.
		for (int n = 0; n < 10; n++) {
			FormEntryWidgetsTest.idle();
		}
	}

	/** The answer at /data/group[mult]/name (or /data/group). */
	private static String value(FormEntryActivity form, String group, int mult, String name) {
		TreeReference ref = TreeReference.rootRef();
		ref.add("data", 0);
		// The multiplicity counts from 0, so mult 1 is the second table row.
		ref.add(group, mult);
		if (name != null) {
			ref.add(name, 0);
		}
		IAnswerData v = TabletForms.model(form).getForm().getInstance().resolveReference(ref).getValue();
		// Returns null for a question that has no answer.
		return v == null ? null : v.getDisplayText();
	}

	@Test
	public void aTableFormOpensInTheScoreScreenIsFilledSentAndThePaymentReturnsToIt() throws Exception {
		// try-with-resources closes the fixture even when an assertion fails.
		try (TabletForms app = new TabletForms("Field/K2.xml", AUDIT)) {
			FormEntryActivity form = app.open("Audit");
			assertEquals(FormEntryHSActivity.class, form.getClass());
			View questions = form.findViewById(R.id.full_widget_container);
			FixedTableQuesionView table = FormEntryWidgetsTest.find(questions, FixedTableQuesionView.class);
			assertEquals("Parts", ((TextView) table.findViewById(R.id.question_text)).getText().toString().trim()); // the group's label
			List<EditText> cells = FormEntryWidgetsTest.all(table, EditText.class, new ArrayList<EditText>());
			// Two rows times two inputs (item and qty) give four cells.
			assertEquals(4, cells.size());
			String[] typed = { "Valve", "3", "Pump", "5" };
			for (int k = 0; k < 4; k++) {
				cells.get(k).requestFocus();
				cells.get(k).setText(typed[k]);
			}
			// Radio buttons come in question order: exits 0-2 at indexes 0-2, signs 0-3 at 3-6,
			// damage yes and no at 7-8.
			List<RadioButton> choices = FormEntryWidgetsTest.all(questions, RadioButton.class, new ArrayList<RadioButton>());
			// Child 4 of the container is the note, after the table and the three choice
			// questions; it starts hidden.
			assertEquals(View.GONE, ((ViewGroup) questions).getChildAt(4).getVisibility()); // the note
			// Index 2 answers exits "2", index 6 answers signs "3" and index 7 answers damage
			// "yes". An idle after each click lets relevance and the score update.
			for (int k : new int[] { 2, 6, 7 }) { // exits 2, signs 3, damage yes
				choices.get(k).performClick();
				idle();
			}
			assertEquals(View.VISIBLE, ((ViewGroup) questions).getChildAt(4).getVisibility());
			assertEquals("Safety: 5.0 / 5.0 (100%)", FormEntryWidgetsTest.all(form.findViewById(R.id.score_view_container), TextView.class, new ArrayList<TextView>()).get(0).getText().toString());

			// the payment app's callback link comes back to the open form
			Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("powereqmobile://propaycallback?status=approved")).addCategory(Intent.CATEGORY_BROWSABLE);
			// The package manager picks the activity that handles the callback link, and that
			// activity is built with the link as its intent.
			ActivityInfo target = form.getPackageManager().resolveActivity(callback, 0).activityInfo;
			Activity link = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), callback).setup().get();
			Intent back = shadowOf(link).getNextStartedActivity();
			assertEquals(form.getClass().getName(), back.getComponent().getClassName());
			// Delivering the returned intent to the open form must keep the answers already typed,
			// such as "Pump" in row 2.
			app.deliver(back);
			assertEquals("Pump", value(form, "parts", 1, "item"));

			// Close, confirm, pick Save and Send from the options, then confirm again; an idle
			// between steps lets each dialog appear.
			form.findViewById(R.id.close_button).performClick();
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			options.clickOnItem(Arrays.asList(options.getItems()).indexOf(form.getString(R.string.widget_save_and_send)));
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits until the form starts its next activity, the uploader, whose intent is then
			// used to build it.
			Registered.waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
			// The uploader is built only after READ_PHONE_STATE is granted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
			Registered.waitUntil(uploader::isFinishing);
			// Exactly one record folder on the server holds the sent form.
			File[] records = new File(app.store, "accounts/Acme/records").listFiles();
			assertEquals(1, records.length);
			String data = Files.readString(new File(records[0], "data.xml").toPath());
			// Each table row is stored as its own parts element, in the order typed, with the
			// answers to the choice questions after it.
			assertTrue(data, data.contains("<parts><repeat_count>2</repeat_count><item>Valve</item><qty>3</qty></parts>"
					+ "<parts><repeat_count>2</repeat_count><item>Pump</item><qty>5</qty></parts><exits>2</exits><signs>3</signs><damage>yes</damage>"));
		}
	}

	/** The statuses of the records in the files table, oldest first. */
	private static List<String> statuses() {
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.open();
		List<String> out = new ArrayList<String>();
		// Only instance records are read, ordered by _id.
		Cursor c = fda.fetchFilesByType("instance", null, "_id");
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex(FileDbAdapter.KEY_STATUS)));
		}
		c.close();
		fda.close();
		return out;
	}

	/** Picks the save option named option in the dialog shown; the form saves once and closes. */
	private static void saveAs(FormEntryActivity form, int option) throws InterruptedException {
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The option is found by its label, so the position of the option in the list does not
		// matter.
		options.clickOnItem(Arrays.asList(options.getItems()).indexOf(form.getString(option)));
		Registered.waitUntil(form::isFinishing);
		assertTrue(form.isFinishing());
	}

	@Test
	public void closingAFormWithALookupQuestionSavesItForLaterAndTheSaveMenuMarksTheNextComplete() throws Exception {
		try (TabletForms app = new TabletForms("Field/K4.xml", VISIT)) {
			FormEntryActivity form = app.open("Visit");
			// Gives focus to the lookup field before closing.
			FormEntryWidgetsTest.find(form.findViewById(R.id.full_widget_container), AutoCompleteTextView.class).requestFocus();
			idle();
			form.findViewById(R.id.close_button).performClick();
			idle();
			// Closing first asks whether to save, with the exit_form_confirm_save message.
			assertEquals(form.getString(R.string.exit_form_confirm_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Save for Later stores the record as incomplete.
			saveAs(form, R.string.save_for_later);
			assertEquals(Arrays.asList(FileDbAdapter.STATUS_INCOMPLETE), statuses());

			// the Forms tab's start again: a new record of the same form
			FormEntryActivity next = Robolectric.buildActivity(FormEntryHSActivity.class, form.getIntent()).setup().get();
			// Waits until the new activity has loaded its form model.
			Registered.waitUntil(() -> TabletForms.model(next) != null);
			idle();
			// The save button leads to the options dialog without the exit confirmation.
			next.findViewById(R.id.save_form_button).performClick();
			idle();
			saveAs(next, R.string.finalize_for_send);
			// The earlier incomplete record stays, and the new one is complete.
			assertEquals(Arrays.asList(FileDbAdapter.STATUS_INCOMPLETE, FileDbAdapter.STATUS_COMPLETE), statuses());
		}
	}
}
