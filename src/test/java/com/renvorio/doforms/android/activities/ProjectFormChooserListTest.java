/*
 * Runs the Forms tab against a real server on a temporary store holding two projects, under
 * RealTabs shadows so tab activities follow the host's lifecycle. Each test connects the device,
 * starts the launcher, and builds the main menu from the intent it started; the @After destroys
 * both. startForm chooses a project and form with choose(), taps Start and waits for the
 * form-entry intent via next(). It then builds FormEntryActivity from that intent and waits for
 * its Next button. tap, button and find search the window depth-first for shown views.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormHierarchyActivity;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.widgets.ComboBoxWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/**
 * The Forms tab of a phone: project Field holds Inspection and Rounds (a repeat of stops), project
 * Yard holds Handover (a Save and send question); Start opens phone form entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class ProjectFormChooserListTest {
	// Markup up to the title's opening tag; each form below appends its title and the rest.
	private static final String HEAD = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head><h:title>";
	// Temporary directory shared by every test; the server reads from it and the empty-forms test
	// renames folders inside it.
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Registered.store("");
		// Rounds: a repeated stop group, each with a place, followed by a single note question.
		Registered.write(store, "accounts/Acme/forms/Field/K2.xml", HEAD + "Rounds</h:title><model><instance><data id=\"F2\" version=\"1\">"
				+ "<start/><end/><mobilekey/><projectkey/><stop><place/></stop><note/></data></instance></model></h:head><h:body>"
				+ "<repeat nodeset=\"/data/stop\"><label>Stop</label><input ref=\"/data/stop/place\"><label>Place</label></input>"
				+ "</repeat><input ref=\"/data/note\"><label>Note</label></input></h:body></h:html>");
		// Handover binds its send question to the saveAndSend type, which shows the Save and send
		// button.
		Registered.write(store, "accounts/Acme/forms/Yard/K3.xml", HEAD + "Handover</h:title><model><instance><data id=\"F3\" version=\"1\" encrypt=\"1\">"
				+ "<start/><end/><mobilekey/><projectkey/><site/><send/></data></instance><bind nodeset=\"/data/send\" type=\"saveAndSend\"/>"
				+ "</model></h:head><h:body><input ref=\"/data/site\"><label>Site</label></input><input ref=\"/data/send\"><label>Send</label></input>"
				+ "</h:body></h:html>");
		// The server serves the store on port 443, the default HTTPS port.
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void startApp() throws Exception {
		Registered.connect();
		start = Registered.start();
		// The launcher hands over to the main menu by starting it; that intent builds the menu.
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
	}

	@After
	public void close() {
		// The menu is torn down before the launcher; the empty-forms test reassigns both fields,
		// so this always closes the latest pair.
		menu.pause().stop().destroy();
		start.pause().stop().destroy();
	}

	@Test
	public void startOpensTheChosenFormTheTabKeepsItAndTheProjectsDialogChangesTheList() throws Exception {
		FormEntryActivity entry = startForm("Yard", "Handover");
		assertTrue(screenText(entry).contains("Handover"));
		// The menu is paused and stopped as it would be while form entry covers it.
		menu.pause().stop();
		// left without saving: Back, No (don't save), Yes
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Each idle runs the posted work, so the next dialog exists before its button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(entry.isFinishing());
		menu.restart().resume();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the tabs rebuilt, the Forms tab again
		// RealTabs.Manager returns the activity of the tab last started, here the Forms tab.
		ProjectFormChooserList chooser = (ProjectFormChooserList) menu.get().getLocalActivityManager().getCurrentActivity();
		// The chooser reopens with the project and form used before.
		assertEquals("Yard", ((ComboBoxWidget) chooser.findViewById(R.id.project)).getText());
		assertEquals("Handover", ((ComboBoxWidget) chooser.findViewById(R.id.form)).getText());

		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_project)).performClick();
		ListView projects = ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
		ListAdapter rows = projects.getAdapter();
		// Clicks every row equal to Field; with no match nothing is clicked and the assertion
		// below fails.
		for (int i = 0; i < rows.getCount(); i++) {
			if ("Field".equals(rows.getItem(i))) {
				projects.performItemClick(rows.getView(i, null, projects), i, i);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Picking a project switches back to the Form tab.
		assertEquals("Form", menu.get().getTabHost().getCurrentTabTag());
		ComboBoxWidget projectBox = menu.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.project);
		assertEquals("Field", projectBox.getText());
	}

	@Test
	public void theChosenProjectAndFormStayChosenWhenTheScreenTurns() throws Exception {
		// Built alone, outside the tab host, so recreate() acts on the chooser itself.
		ActivityController<ProjectFormChooserList> chooser = Robolectric.buildActivity(ProjectFormChooserList.class).setup();
		choose(chooser.get().findViewById(R.id.project), "Yard");
		choose(chooser.get().findViewById(R.id.form), "Handover");
		// turned: paused, its state saved, a new screen built from that state
		chooser.recreate();
		assertEquals("Yard", ((ComboBoxWidget) chooser.get().findViewById(R.id.project)).getText());
		assertEquals("Handover", ((ComboBoxWidget) chooser.get().findViewById(R.id.form)).getText());
		chooser.pause().stop().destroy();
	}

	@Test
	public void pagesListsTheRepeatEntriesAndJumpsToOne() throws Exception {
		FormEntryActivity entry = startForm("Field", "Rounds");
		// Walk: Next, Gate into the shown box, Next, Yes for a second stop, Dock into its box,
		// then two Nexts, leaving two stops and the note.
		tap(entry, entry.getString(R.string.next));
		find(entry.getWindow().getDecorView(), EditText.class).setText("Gate");
		tap(entry, entry.getString(R.string.next));
		tap(entry, entry.getString(R.string.yes));
		find(entry.getWindow().getDecorView(), EditText.class).setText("Dock");
		tap(entry, entry.getString(R.string.next));
		tap(entry, entry.getString(R.string.next));

		RoboMenu options = new RoboMenu(entry);
		// The RoboMenu is filled by the entry's own menu code, so the page item is found by its
		// title.
		entry.onCreateOptionsMenu(options);
		MenuItem pages = null;
		for (int i = 0; i < options.size(); i++) {
			if (entry.getString(R.string.page_menu).equals(options.getItem(i).getTitle().toString())) {
				pages = options.getItem(i);
			}
		}
		// If no item has the page_menu title, pages stays null and is passed as is.
		entry.onOptionsItemSelected(pages);
		// Started for result, so the hierarchy's answer can be fed back to the entry below.
		Intent started = shadowOf(entry).getNextStartedActivityForResult().intent;
		FormHierarchyActivity hierarchy = Robolectric.buildActivity(FormHierarchyActivity.class, started).setup().get();
		for (String jump : new String[] { hierarchy.getString(R.string.jump_beginning), hierarchy.getString(R.string.jump_end) }) {
			assertTrue("no button " + jump, button(hierarchy.getWindow().getDecorView(), jump) != null);
		}
		ListView list = hierarchy.getListView();
		StringBuilder shown = new StringBuilder();
		// Stays -1 unless a row shows Dock as its secondary text.
		int dock = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row texts are joined with | so a failed assertion prints every row.
			shown.append(Screens.screenText(list.getAdapter().getView(i, null, list))).append('|');
			HierarchyElement e = (HierarchyElement) list.getAdapter().getItem(i);
			if ("Dock".equals(e.getSecondaryText())) {
				dock = i;
			}
		}
		assertTrue(shown.toString(), shown.toString().contains("Stop (1)") && shown.toString().contains("Stop (2)"));
		assertTrue(shown.toString(), shown.toString().contains("Gate") && shown.toString().contains("Note"));

		// Clicking the Dock row sets the hierarchy's result; receiveResult then returns it to the
		// entry, which jumps there.
		list.performItemClick(list.getAdapter().getView(dock, null, list), dock, dock);
		shadowOf(entry).receiveResult(started, shadowOf(hierarchy).getResultCode(), shadowOf(hierarchy).getResultIntent());
		assertEquals("Dock", find(entry.getWindow().getDecorView(), EditText.class).getText().toString());
		assertTrue(screenText(entry).contains("Place"));
	}

	@Test
	public void saveAndSendSavesTheRecordCompleteAndSendsIt() throws Exception {
		FormEntryActivity entry = startForm("Yard", "Handover");
		tap(entry, entry.getString(R.string.next));
		find(entry.getWindow().getDecorView(), EditText.class).setText("North");
		tap(entry, entry.getString(R.string.next));
		tap(entry, entry.getString(R.string.widget_save_and_send));

		// Intents from the application are drained until one names the uploader class.
		Intent send = next(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), InstanceUploaderActivity.class.getName());
		assertTrue(entry.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, send).setup().get();
		// waitUntil gives up quietly after 2400 rounds; the record checks below then report any
		// failure.
		Registered.waitUntil(uploader::isFinishing);

		// The server keeps each received record as a folder holding data.xml.
		File[] records = new File(store, "accounts/Acme/records").listFiles();
		assertEquals(1, records.length);
		assertTrue(Files.readString(new File(records[0], "data.xml").toPath()).contains("<site>North</site>"));
	}

	@Test
	public void theFormsTabOpensEmptyOnceTheOfficeTookEveryFormOffTheAccount() throws Exception {
		// The @Before screens are closed first, so the restart below syncs against the emptied
		// folder.
		close();
		File forms = new File(store, "accounts/Acme/forms");
		File away = new File(store, "forms-away");
		// Both must succeed: the forms move aside and an empty forms folder takes their place.
		assertTrue(forms.renameTo(away) && forms.mkdirs());
		try {
			// the next start syncs the empty form list
			start = Registered.start();
			menu = Registered.mainMenu(Registered.nextStarted(start.get()));
			ProjectFormChooserList chooser = chooser();
			assertEquals("", ((ComboBoxWidget) chooser.findViewById(R.id.form)).getText());
			menu.pause().resume();
			// A pause and resume must not bring back a project.
			assertEquals("", ((ComboBoxWidget) chooser.findViewById(R.id.project)).getText());
		} finally {
			// delete() only removes an empty folder; renaming back restores the forms for the
			// other tests.
			assertTrue(forms.delete() && away.renameTo(forms));
		}
	}

	/** Forms tab, project and form picked in their lists, Start; the form entry Android resolves for it, once loaded. */
	private FormEntryActivity startForm(String project, String form) throws Exception {
		ProjectFormChooserList chooser = chooser();
		choose(chooser.findViewById(R.id.project), project);
		choose(chooser.findViewById(R.id.form), form);
		tap(chooser, chooser.getString(R.string.form_chooser_start));
		// Form entry is asked for by action, not by class.
		Intent intent = next(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), CommonConsts.INTENT_FORM_ENTRY);
		// The action is resolved through the package manager, which must pick FormEntryActivity,
		// as Android would.
		ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(FormEntryActivity.class.getName(), resolved.activityInfo.name);
		FormEntryActivity entry = Robolectric.buildActivity(FormEntryActivity.class,
				new Intent(intent).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name)).setup().get();
		// The Next button appears once the form has loaded.
		Registered.waitUntil(() -> button(entry.getWindow().getDecorView(), entry.getString(R.string.next)) != null);
		return entry;
	}

	private ProjectFormChooserList chooser() {
		// Clicking the Forms tab makes RealTabs start or resume its activity, which is then
		// current.
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_form)).performClick();
		return (ProjectFormChooserList) menu.get().getLocalActivityManager().getCurrentActivity();
	}

	/** A tap on the box's arrow and on the named row of its list (a box of one row has no list). */
	private static void choose(ComboBoxWidget box, String name) {
		if (name.equals(box.getText())) {
			return;
		}
		box.getChildAt(1).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are matched on their trimmed screen text; the final assertion fails when no row
			// matched.
			if (name.equals(Screens.screenText(rows.getAdapter().getView(i, null, rows)).trim())) {
				shadowOf(list).clickOnItem(i);
			}
		}
		assertEquals(name, box.getText());
	}

	private static Intent next(java.util.function.Supplier<Intent> started, String actionOrClass) throws InterruptedException {
		// One-slot array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		Registered.waitUntil(() -> {
			// Each get() removes an intent, so non-matching intents are consumed, not kept for
			// later calls.
			for (Intent i = started.get(); i != null; i = started.get()) {
				if (actionOrClass.equals(i.getAction()) || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// Reached with nothing found only when waitUntil ran out of rounds.
		assertTrue("not started: " + actionOrClass, found[0] != null);
		return found[0];
	}

	private static void tap(Activity a, String caption) {
		Button b = button(a.getWindow().getDecorView(), caption);
		assertTrue("no button " + caption + " on " + screenText(a), b != null);
		b.performClick();
		// Idles the main looper so work posted by the click runs before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Button button(View v, String caption) {
		// isShown() skips buttons in hidden views; the search is depth-first and returns the first
		// match.
		if (v instanceof Button && v.isShown() && caption.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), caption);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static <V extends View> V find(View v, Class<V> type) {
		// Same depth-first search as button(), returning the first shown view of the type.
		if (type.isInstance(v) && v.isShown()) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String screenText(Activity a) {
		return Screens.screenText(a.getWindow().getDecorView());
	}
}
