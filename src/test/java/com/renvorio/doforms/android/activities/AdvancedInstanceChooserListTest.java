/*
 * Checks the Review tab's record lists against one RecordsFixture server shared by every test in
 * the class. Before each test the fixture connects the application and a bare Activity is built to
 * act as the lists' parent. Lists are reached either through the main menu's Review tab, in the
 * two screen-size tests, or directly by tab() from the intent InstanceChooserTabs gives a tab tag.
 * Records are saved locally with RecordsFixture.save, and what uploads, unlocks and signatures did
 * is read back from the server and from the record files. Screens a list starts are looked for on
 * the list and then on its parent.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/** The Review tab's lists (incomplete, complete, sent): what they show, submit all, and deleting retrieved records. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedInstanceChooserListTest {
	/**
	 * Created once per class, so its records accumulate across tests; reviewFromTheStart compares
	 * against a count taken when it begins.
	 */
	private static RecordsFixture server;
	private Context app;
	/**
	 * Parent given to every list built outside the menu; starts that go through the parent are
	 * recorded here, and started() falls back to it.
	 */
	private Activity host;
	/**
	 * Set only by reviewFromTheStart; close() tears down menu before start and does nothing when
	 * menu is null.
	 */
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Connects with false here; the search and signature tests connect again with true on top
		// of this.
		RecordsFixture.connect(app, false);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void close() {
		if (menu != null) {
			menu.pause().stop().destroy();
			start.pause().stop().destroy();
		}
	}

	/**
	 * Phone-sized qualifiers; the same walk-through runs at xlarge-land below so the on-screen
	 * checks cover both layouts.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
	public void onAPhoneTheReviewTabShowsTheRecordsOpensOneAndSendsThem() throws Exception {
		reviewFromTheStart();
	}

	@Test
	@Config(qualifiers = "xlarge-land", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
	public void onALargeScreenTheReviewTabShowsTheRecordsOpensOneAndSendsThem() throws Exception {
		reviewFromTheStart();
	}

	/**
	 * From the start: two complete records in the Review tab's Complete list, as rows on the screen
	 * with the list's buttons; a tap on a row opens its record, Select All and Send send both.
	 */
	private void reviewFromTheStart() throws Exception {
		// Counted first because other tests may already have left records on the shared server.
		int before = server.records().length;
		String first = RecordsFixture.save(app, "Inspection_2024-03-04_11-00-01", "instance", "complete", "", "North");
		String second = RecordsFixture.save(app, "Inspection_2024-03-04_11-00-02", "instance", "complete", "", "South");
		Registered.connect();
		start = Registered.start();
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_review)).performClick();
		InstanceChooserTabs review = (InstanceChooserTabs) menu.get().getLocalActivityManager().getCurrentActivity();
		review.getTabWidget().getChildTabViewAt(1).performClick();
		AdvancedInstanceChooserList complete = (AdvancedInstanceChooserList) review.getLocalActivityManager().getCurrentActivity();
		ListView list = complete.getListView();
		// Waits until both saved records are laid out as child rows.
		RecordsFixture.await(() -> list.getChildCount() == 2);
		Rect shown = new Rect();
		for (View row : new View[] { list.getChildAt(0), list.getChildAt(1) }) { // the list scrolls: a row may be cut off at its end
			assertTrue(row + " not on the screen", row.isShown() && row.getHeight() > 0 && row.getGlobalVisibleRect(shown));
		}
		for (View v : new View[] { list, complete.findViewById(R.id.select_all_button), complete.findViewById(R.id.delete_button),
				complete.findViewById(R.id.submit_all_button) }) {
			// The list and its three buttons must be wholly visible: the visible rect's height
			// must equal the view's height, which the rows above need not meet.
			assertTrue(v + " not on the screen", v.isShown() && v.getHeight() > 0 && v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight());
		}

		list.getChildAt(0).performClick();
		Intent open = shadowOf(complete).getNextStartedActivity();
		// The first row opens its own instance path; the form path must exist and the intent must
		// resolve to an activity.
		assertEquals(((FormInstance) list.getItemAtPosition(0)).getInstancePath(), open.getStringExtra("instancepath"));
		assertTrue(new File(open.getStringExtra("formpath")).exists());
		assertTrue(app.getPackageManager().resolveActivity(open, 0) != null);

		complete.findViewById(R.id.select_all_button).performClick();
		complete.findViewById(R.id.submit_all_button).performClick();
		Intent send = shadowOf(complete).getNextStartedActivity();
		assertEquals(InstanceUploaderActivity.class.getName(), send.getComponent().getClassName());
		// Granted before the uploader is set up, so the permission is already held when it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, send).setup().get();
		RecordsFixture.await(uploader::isFinishing);
		// Two more records at the server and both local files gone once the uploader finishes.
		assertEquals(before + 2, server.records().length);
		assertFalse(new File(first).exists());
		assertFalse(new File(second).exists());
	}

	@Test
	public void theReviewTabListsTheSavedInstances() throws Exception {
		RecordsFixture.save(app, "Draft_1", "instance", "incomplete", "", "North");
		RecordsFixture.save(app, "Done_1", "instance", "complete", "", "South");
		RecordsFixture.save(app, "Done_2", "instance", "complete", "", "East");
		// A backup with record key RSENT, the one entry the sent tab is expected to count.
		RecordsFixture.save(app, "Sent_1", "backup", "", "RSENT", "West");

		AdvancedInstanceChooserList incomplete = tab("incomplete");
		assertEquals(1, incomplete.getListView().getCount());
		FormInstance draft = (FormInstance) incomplete.getListView().getItemAtPosition(0);
		// The name comes from the saved form, not from the file name Draft_1.
		assertEquals("Inspection", draft.getFormName());
		assertTrue(draft.getInstancePath().endsWith("Draft_1.xml"));
		assertEquals(2, tab("complete").getListView().getCount());
		assertEquals(1, tab("sent").getListView().getCount());
	}

	@Test
	public void deletingARetrievedRecordReleasesItsLockAtTheServer() throws Exception {
		server.record("R7", "North");
		// R7 is marked as locked by this mobile, M1; the delete must remove that lockedBy entry.
		server.write("accounts/Acme/records/R7/record.properties", "lockedBy=M1\n");
		String path = RecordsFixture.save(app, "Retrieved_1", "instance", "incomplete", "R7", "North");

		AdvancedInstanceChooserList incomplete = tab("incomplete");
		incomplete.findViewById(R.id.select_all_button).performClick();
		incomplete.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The unlock screen may be started by the list or by its parent, so the wait accepts
		// either.
		RecordsFixture.await(() -> shadowOf(incomplete).peekNextStartedActivity() != null || shadowOf(host).peekNextStartedActivity() != null);
		Intent unlock = started(incomplete);
		assertEquals(UpdateGetDataStatusActivity.class.getName(), unlock.getComponent().getClassName());
		// Setting up the started activity performs the unlock; its end is seen when the local file
		// is gone.
		Robolectric.buildActivity(UpdateGetDataStatusActivity.class, unlock).setup();
		RecordsFixture.await(() -> !new File(path).exists());

		assertFalse(server.record("R7").containsKey("lockedBy"));
	}

	@Test
	public void aSearchByAnswerListsOnlyTheMatchingRecords() throws Exception {
		RecordsFixture.connect(app, true);
		RecordsFixture.save(app, "Inspection_2024-03-04_09-00-01", "instance", "incomplete", "", "North");
		RecordsFixture.save(app, "Inspection_2024-03-04_09-00-02", "instance", "incomplete", "", "South");

		AdvancedInstanceChooserList incomplete = tab("incomplete");
		incomplete.findViewById(R.id.search_button).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(incomplete)).setup().get();
		search.findViewById(R.id.search_form).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordsFixture.await(() -> search.findViewById(R.id.search_question).isShown());
		search.findViewById(R.id.search_question).performClick();
		// Position 1 is picked in both the form and the question dialog; the question button is
		// awaited because it shows only after a form is chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((TextView) search.findViewById(R.id.search_answer)).setText("South");
		search.findViewById(R.id.search_btn).performClick();

		// The results open as a new list; only the record answered South, saved second, must
		// appear.
		Intent results = shadowOf(search).getNextStartedActivity();
		assertEquals(AdvancedInstanceChooserList.class.getName(), results.getComponent().getClassName());
		ActivityController<AdvancedInstanceChooserList> found = Robolectric.buildActivity(AdvancedInstanceChooserList.class, results);
		// Parent set before setup, as tab() does.
		shadowOf(found.get()).setParent(host);
		AdvancedInstanceChooserList shown = found.setup().get();
		RecordsFixture.await(() -> shown.getListAdapter() != null);
		assertEquals(1, shown.getListView().getCount());
		assertTrue(((FormInstance) shown.getListView().getItemAtPosition(0)).getInstancePath().endsWith("09-00-02.xml"));
	}

	@Test
	public void aBulkSignatureSignsEverySelectedRecordAwaitingIt() throws Exception {
		RecordsFixture.connect(app, true);
		String[] paths = { RecordsFixture.save(app, "Inspection_2024-03-04_10-00-01", "instance", "complete", "", "North"),
				RecordsFixture.save(app, "Inspection_2024-03-04_10-00-02", "instance", "complete", "", "South") };
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		for (String path : paths) {
			// as a retrieve leaves a record whose bulk-signature question is empty
			fda.updateBulkSignatureStatus(path, "sign");
		}
		fda.close();

		AdvancedInstanceChooserList complete = tab("complete");
		complete.findViewById(R.id.select_all_button).performClick();
		complete.findViewById(R.id.bulk_signature_button).performClick();
		Intent sign = started(complete);
		assertEquals(SketchActivity.class.getName(), sign.getComponent().getClassName());
		// what the signature screen leaves: the drawn signature at the path it was given
		String drawn = sign.getStringExtra("instancepath");
		Files.write(new File(drawn).toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 7, (byte) 0xff, (byte) 0xd9 });
		complete.onActivityResult(AdvancedInstanceChooserList.SIGNATURE_ACTIVITY, Activity.RESULT_OK,
				new Intent().putExtra("sketching_result", drawn));
		// The drawn file's removal marks that the signature result has been handled.
		RecordsFixture.await(() -> !new File(drawn).exists());

		for (String path : paths) {
			String saved = new String(EncryptionUtils.getInstance().decryptXMLFile(path), StandardCharsets.UTF_8);
			// Records are stored encrypted, so each is decrypted before checking its sign element
			// names a .jpg starting S_F1_.
			assertTrue(saved, saved.matches(".*<sign>S_F1_[^<]+\\.jpg</sign>.*"));
		}
		assertEquals(2, complete.getListView().getCount());
		// Both records stay in the complete list, but the bulk-signature button is no longer
		// shown.
		assertFalse(complete.findViewById(R.id.bulk_signature_button).isShown());
	}

	/**
	 * The list a Review tab shows: opened with the intent InstanceChooserTabs gives that tab, inside a
	 * tab host.
	 */
	private AdvancedInstanceChooserList tab(String tag) {
		// Only create() runs, enough for the tab specs to exist; the spec's intent then opens the
		// list as its own activity.
		InstanceChooserTabs tabs = Robolectric.buildActivity(InstanceChooserTabs.class).create().get();
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs.getTabHost()).getSpecByTag(tag));
		ActivityController<AdvancedInstanceChooserList> list = Robolectric.buildActivity(AdvancedInstanceChooserList.class,
				spec.getContentAsIntent());
		shadowOf(list.get()).setParent(host);
		AdvancedInstanceChooserList shown = list.setup().get();
		// The adapter is set later than setup, so the list is returned only once it exists.
		RecordsFixture.await(() -> shown.getListAdapter() != null);
		return shown;
	}

	/** The screen the list started (through its tab host, as a list inside a tab does). */
	private Intent started(AdvancedInstanceChooserList list) {
		Intent intent = shadowOf(list).getNextStartedActivity();
		return intent != null ? intent : shadowOf(host).getNextStartedActivity();
	}
}
