/*
 * Robolectric tests of retrieving server records, all served by one RecordsFixture holding records
 * R1 and R2, given North and South. Searches run either through SearchActivity or by building
 * GetDataListActivity directly with key conditions. Selected records are retrieved into incomplete
 * instances, which switches the list adapter to FormInstanceAdapter and locks each record for
 * device M1. The last test takes both records through form entry and the Send tab, after which
 * each record on the server holds its edited site and is no longer locked.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.activities.InstanceUploaderList;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Retrieve tab: records of a form searched on the server, listed, and downloaded into new instances. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class GetDataListActivityTest {
	// Created and filled once for the class; its records are not reset between tests.
	private static RecordsFixture server;
	// start and menu are built only by the last test, and close tears them down when menu is set.
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
		server.record("R1", "North");
		server.record("R2", "South");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void retrieveListsTheServersRecordsAndDownloadsOne() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, true);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(app, SearchActivity.class).putExtra("remembertype", "rememberget")).setup().get();
		search.findViewById(R.id.search_form).performClick();
		// Picks the second item of the form chooser dialog, then waits until the question field
		// appears.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordsFixture.await(() -> search.findViewById(R.id.search_question).isShown());
		search.findViewById(R.id.search_btn).performClick();
		// The search button starts GetDataListActivity, which is then built from that very intent.
		Intent found = shadowOf(search).getNextStartedActivity();
		assertEquals(GetDataListActivity.class.getName(), found.getComponent().getClassName());

		GetDataListActivity list = Robolectric.buildActivity(GetDataListActivity.class, found).setup().get();
		// Both server records are listed before one is chosen.
		RecordsFixture.await(() -> list.getListAdapter() != null && list.getListView().getCount() == 2);
		// A click on a fresh view from getView for row 0 selects that record for the retrieve
		// button.
		list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
		list.findViewById(R.id.retrieve_button).performClick();
		// After the retrieval, the list shows the new instances through FormInstanceAdapter.
		RecordsFixture.await(() -> list.getListAdapter() instanceof FormInstanceAdapter);

		FormInstance retrieved = (FormInstance) list.getListView().getItemAtPosition(0);
		// The retrieved instance file must contain a site element.
		assertTrue(Files.readString(new File(retrieved.getInstancePath()).toPath()).contains("<site>"));
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		// Exactly one incomplete instance row exists; its sms_key names the server record, which
		// must become locked by M1.
		Cursor c = fda.fetchFilesByType("instance", "incomplete", null);
		assertEquals(1, c.getCount());
		String key = c.getString(c.getColumnIndex("sms_key"));
		c.close();
		fda.closeReadOnly();
		RecordsFixture.await(() -> "M1".equals(server.record(key).getProperty("lockedBy")));
	}

	@Test
	public void aBarcodeScannedForTheSecondQuestionLandsThereAfterTheScreenTurned() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, true);
		// The camera permission is granted up front so the barcode button starts the scanner at
		// once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(app, SearchActivity.class).putExtra("remembertype", "rememberget")).setup();
		search.get().findViewById(R.id.search_form).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordsFixture.await(() -> search.get().findViewById(R.id.search_question).isShown());
		search.get().findViewById(R.id.search_barcode_btn2).performClick();
		// The scanner is started for a result, and its request code is kept so it can be answered
		// after the screen is recreated.
		int scan = shadowOf(search.get()).getNextStartedActivityForResult().requestCode;
		// the screen turns while the scanner is open
		search.recreate();
		// The result reaches the recreated screen and must fill the second answer field, leaving
		// the first one empty.
		shadowOf(search.get()).callOnActivityResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "North"));
		assertEquals("North", ((TextView) search.get().findViewById(R.id.search_answer2)).getText().toString());
		assertEquals("", ((TextView) search.get().findViewById(R.id.search_answer)).getText().toString());
		search.pause().stop().destroy();
	}

	@Test
	public void noMatchingRecordOrOnlyRecordsAlreadyHereAreToldAndNothingIsListed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, true);
		// Nowhere matches no record, so the list ends with the no-record dialog and nothing
		// listed.
		assertEquals(app.getString(R.string.get_data_no_record), told(search(app, "Nowhere")));

		GetDataListActivity list = search(app, "South");
		// South matches one record, which is selected and retrieved into an instance.
		RecordsFixture.await(() -> list.getListAdapter() != null && list.getListView().getCount() == 1);
		list.findViewById(R.id.select_all_button).performClick();
		list.findViewById(R.id.retrieve_button).performClick();
		RecordsFixture.await(() -> list.getListAdapter() instanceof FormInstanceAdapter);
		// listed again, every record is on the device already: the retrieve ends as failed
		GetDataListActivity again = search(app, "South");
		// The second search waits for the dialog titled get_data_failed, and its list must stay
		// empty.
		RecordsFixture.await(() -> app.getString(R.string.get_data_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(0, again.getListView().getCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void twoRecordsRetrievedTogetherEachOpenChangeAndSendOnTheirOwn() throws Exception {
		// The full path: set-up screens, then the main menu's Retrieve tab, then the same search
		// as above.
		Registered.connect();
		start = Registered.start();
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		menu.get().getWindow().getDecorView().findViewWithTag("Retrieve").performClick();
		SearchActivity search = (SearchActivity) menu.get().getLocalActivityManager().getCurrentActivity();
		search.findViewById(R.id.search_form).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		RecordsFixture.await(() -> search.findViewById(R.id.search_question).isShown());
		search.findViewById(R.id.search_btn).performClick();
		GetDataListActivity list = Screens.open(GetDataListActivity.class);
		RecordsFixture.await(() -> list.getListAdapter() != null && list.getListView().getCount() == 2);
		list.findViewById(R.id.select_all_button).performClick();
		list.findViewById(R.id.retrieve_button).performClick();
		// Both records retrieved together become two instance rows in the list.
		RecordsFixture.await(() -> list.getListAdapter() instanceof FormInstanceAdapter && list.getListView().getCount() == 2);

		for (int i = 0; i < 2; i++) {
			// open the record, add to its site, mark it complete
			shadowOf(list.getListView()).performItemClick(i);
			Screens.waitFor("form entry", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The form entry intent is resolved through the package manager and built by
			// reflection as a FormEntryActivity.
			String screen = list.getPackageManager().resolveActivity(open, 0).activityInfo.name;
			FormEntryActivity form = (FormEntryActivity) Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), open)
					.setup().get();
			View shown = form.getWindow().getDecorView();
			String next = app().getString(R.string.next), finalize = app().getString(R.string.finalize_for_send);
			RecordsFixture.await(() -> DispatchFixture.find(shown, next) != null);
			// Next is pressed until the first text field, the site, shows; gate is appended to its
			// text.
			while (FormEntryWidgetsTest.find(shown, EditText.class) == null) {
				DispatchFixture.find(shown, next).performClick();
			}
			EditText site = FormEntryWidgetsTest.find(shown, EditText.class);
			site.setText(site.getText() + " gate");
			// Next is pressed until the finalize button appears, which marks the instance complete
			// and closes the form.
			while (DispatchFixture.find(shown, finalize) == null) {
				DispatchFixture.find(shown, next).performClick();
			}
			DispatchFixture.find(shown, finalize).performClick();
			RecordsFixture.await(form::isFinishing);

			// send it from the Send tab, the other record staying on the device
			menu.pause().resume();
			menu.get().getWindow().getDecorView().findViewWithTag("Send").performClick();
			TabActivity send = (TabActivity) menu.get().getLocalActivityManager().getCurrentActivity();
			InstanceUploaderList complete = (InstanceUploaderList) send.getLocalActivityManager().getCurrentActivity();
			// Only the instance just finalized is complete, so the Send list holds exactly one row
			// on each pass.
			assertEquals(1, complete.getListView().getCount());
			shadowOf(complete.getListView()).performItemClick(0);
			complete.findViewById(R.id.upload_button).performClick();
			// READ_PHONE_STATE is granted before the uploader screen opens, and the upload is
			// awaited until that screen finishes.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			InstanceUploaderActivity uploader = Screens.open(InstanceUploaderActivity.class);
			RecordsFixture.await(uploader::isFinishing);
		}
		for (String id : new String[] { "R1", "R2" }) {
			// On the server, each record's data.xml must end its site with gate, and the lock must
			// be gone; getProperty gives an empty string when lockedBy is absent.
			assertTrue(id, Files.readString(new File(server.store, "accounts/Acme/records/" + id + "/data.xml").toPath()).contains(" gate</site>"));
			assertEquals(id, "", server.record(id).getProperty("lockedBy", ""));
		}
	}

	@After
	public void close() {
		// Screens opened by the test are closed first, then the menu before the start screen that
		// led to it.
		Screens.closeAll();
		if (menu != null) {
			menu.pause().stop().destroy();
			start.pause().stop().destroy();
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The list screen opened as the search screen opens it for site = answer. */
	private static GetDataListActivity search(Context app, String answer) {
		// Builds the list directly with the key conditions for site equal to answer in the
		// fixture's form, with the match mode all, as the search screen would pass them.
		return Robolectric.buildActivity(GetDataListActivity.class, new Intent(app, GetDataListActivity.class)
				.putExtra("key conditions", new String[] { "Field", RecordsFixture.FORM_KEY, "site", answer, "", "", "all", "" })
				.putExtra("retrieve type", "menu tab")).setup().get();
	}

	/** The message of the dialog the list screen ends with, nothing listed. */
	private static String told(GetDataListActivity list) {
		// Waits for a shown dialog that has a text view, requires the list to be empty, and
		// returns that text.
		RecordsFixture.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text) != null);
		assertEquals(0, list.getListView().getCount());
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).getText().toString();
	}
}
