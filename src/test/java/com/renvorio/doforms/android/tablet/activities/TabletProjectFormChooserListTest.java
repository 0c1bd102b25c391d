/*
 * Tests the Forms tab grid on a large landscape screen against the local server. The store and the
 * server are set up once for the class. Before each test, startApp writes form K1, connects the
 * device, starts the app and takes the main menu from the activity the start screen started; after
 * each test, the menu is torn down before the start screen. Tapping the Inspection cell must start
 * an activity with the tablet entry action, the stored path as formpath and F1 as form_id. With
 * check_for_updates_before_opening turned on, a newer version on the server is stored before entry
 * starts. stored reads the path and version from the forms table.
 */
package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.RealTabs;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.TabletForms;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/** The Forms tab of the main menu on a large screen: the form grid opens tablet form entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class TabletProjectFormChooserListTest {
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Registered.store("");
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void startApp() throws Exception {
		// The store is shared by the class, so K1 is rewritten here each time, and the version-4
		// copy one test writes does not carry into the next test.
		Registered.write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		Registered.connect();
		start = Registered.start();
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
	}

	@After
	public void close() {
		menu.pause().stop().destroy();
		start.pause().stop().destroy();
	}

	@Test
	public void choosingAFormStartsTabletFormEntryWithItsPath() {
		TabletForms.cell(menu.get(), "Inspection").performClick();

		Intent entry = shadowOf((Activity) menu.get()).getNextStartedActivity();
		assertEquals(CommonConsts.INTENT_FORM_TABLET_ENTRY, entry.getAction());
		// The path passed to entry must equal the path recorded in the forms table.
		assertEquals(stored()[0], entry.getStringExtra("formpath"));
		assertEquals("F1", entry.getStringExtra("form_id"));
	}

	@Test
	public void withTheCheckBeforeOpeningTheFormIsUpdatedFromTheServerFirst() throws Exception {
		// Both the version (3 to 4) and a label change, so the table column and the file contents
		// can each show the update.
		Registered.write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM.replace("version=\"3\"", "version=\"4\"")
				.replace("<label>Site</label>", "<label>Site name</label>"));
		// Turns on the check that runs before a form opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("check_for_updates_before_opening", true).commit();

		TabletForms.cell(menu.get(), "Inspection").performClick();
		Intent[] entry = new Intent[1];
		// The update finishes off the main thread, so the test polls for the started activity; the
		// one-element array lets the lambda hand the intent out.
		Registered.waitUntil(() -> (entry[0] = shadowOf((Activity) menu.get()).getNextStartedActivity()) != null);

		assertEquals(CommonConsts.INTENT_FORM_TABLET_ENTRY, entry[0].getAction());
		String[] stored = stored();
		assertEquals("4", stored[1]);
		assertEquals(stored[0], entry[0].getStringExtra("formpath"));
		// The file at the stored path holds the server's new label.
		assertTrue(Files.readString(new File(stored[0]).toPath()).contains("Site name"));
	}

	@Test
	public void afterOneCancelledUpdateTheNextTapStillOpensTheForm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("check_for_updates_before_opening", true).commit();
		TabletForms.cell(menu.get(), "Inspection").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(CommonConsts.INTENT_FORM_TABLET_ENTRY, shadowOf((Activity) menu.get()).getNextStartedActivity().getAction());

		// The second tap must open the form again once the first update has run its course.
		TabletForms.cell(menu.get(), "Inspection").performClick();
		Intent[] entry = new Intent[1];
		Registered.waitUntil(() -> (entry[0] = shadowOf((Activity) menu.get()).getNextStartedActivity()) != null);

		assertNotNull(entry[0]);
		assertEquals(CommonConsts.INTENT_FORM_TABLET_ENTRY, entry[0].getAction());
	}

	private static String[] stored() {
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		try {
			// The form is looked up by project Field, form F1 and key K1; the read-only handle is
			// closed in finally even if the lookup throws.
			Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "K1");
			String[] s = { form.getString(form.getColumnIndex("path")), form.getString(form.getColumnIndex("form_version")) };
			form.close();
			return s;
		} finally {
			fda.closeReadOnly();
		}
	}
}
