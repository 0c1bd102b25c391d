/*
 * Tests the tabbed main menu of a device registered against one local server shared by the whole
 * class. The server's store holds branding setup values, a notice with an Expired entry, and a
 * form. Before each test the device connects, the start-up screen runs, and the menu is built from
 * the activity it starts; after each test both are torn down menu first. The tests cover the tab
 * bar's color and captions, the forms chooser, notices and dismissal, a settings number picker,
 * the review tab's counts, and the update tab's resync when the server drops or renames the form.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.NoticeView;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceChooserTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.raltalor.collect.android.widgets.ComboBoxWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;

/** The main menu of a registered device after its start, with the account's branding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class NavBarStyleMainActivityTest {
	// Static because the store and server live for the whole class. A test that changes the store
	// restores it in a finally block.
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		// These setup values drive the branding checks below: the body color, the forms tab
		// caption, and hiding the get-data button.
		store = Registered.store("setup.mb_body_color=#FF112233\nsetup.mb_mmb_forms_icon_text=Checklists\nsetup.show_get_data_btn=false\n");
		Registered.write(store, "accounts/Acme/notices/N0.properties", "Title=Closed\nExpired=2020-01-01\nupdateDate=2019-12-01\n");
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
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
	}

	@After
	public void close() {
		menu.pause().stop().destroy();
		start.pause().stop().destroy();
	}

	@Test
	public void theMainMenuShowsItsTabsInTheAccountsBranding() {
		TabWidget tabs = menu.get().getTabHost().getTabWidget();
		List<String> shown = new ArrayList<String>();
		// Only visible tabs are gathered, so index 0 is the first tab a user sees.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			NavBarButton tab = (NavBarButton) tabs.getChildTabViewAt(i);
			if (tab.getVisibility() == View.VISIBLE) {
				shown.add(tab.getCaption());
			}
		}
		// "#FF112233" in the setup is read as the ARGB int 0xFF112233 on the tab bar's background.
		assertEquals(0xFF112233, ((ColorDrawable) tabs.getBackground()).getColor());
		// The configured caption "Checklists" is followed by the count of synced forms, here one.
		assertEquals("Checklists (1)", shown.get(0));
		assertTrue(shown.toString(), shown.contains(menu.get().getString(R.string.nav_bar_notice)));
		// The captions are joined before the check because they may carry counts, so a substring
		// match is needed. This tab stays hidden because show_get_data_btn is false.
		assertFalse(shown.toString(), String.join(",", shown).contains(menu.get().getString(R.string.nav_bar_retrieve)));
		NoticeView notice = menu.get().findViewById(R.id.notice_view);
		assertEquals(View.VISIBLE, notice.getVisibility());
	}

	@Test
	public void theFormsTabChoosesTheSyncedFormAndOpensFormEntryWithItsPath() {
		// The menu hosts each tab as a child activity. Right after start, the current one is the
		// form chooser.
		ProjectFormChooserList chooser = (ProjectFormChooserList) menu.get().getLocalActivityManager().getCurrentActivity();
		ComboBoxWidget forms = chooser.findViewById(R.id.form);
		assertEquals("Inspection", forms.getText());
		assertEquals(View.GONE, chooser.findViewById(R.id.project).getVisibility());

		chooser.findViewById(R.id.start_btn).performClick();
		Intent chosen = shadowOf(chooser).getNextStartedActivity();
		assertEquals(CommonConsts.INTENT_FORM_ENTRY, chosen.getAction());
		// The launched path must equal the one stored in the forms table for project "Field", form
		// "F1", key "K1".
		assertEquals(storedPath(), chosen.getStringExtra("formpath"));
		assertEquals("K1", chosen.getStringExtra("form_key"));
		// Starting a form also records "Field" as the last selected project.
		assertEquals("Field", chooser.getSharedPreferences(ProjectFormChooserList.FIRST_START_PREFS_NAME, 0)
				.getString("lastSelectedProject", ""));
	}

	@Test
	public void theNoticesTabListsTheServersCurrentNoticeAndDismissesIt() {
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_notice)).performClick();
		assertEquals("Notices", menu.get().getTabHost().getCurrentTabTag());
		NoticesListActivity notices = (NoticesListActivity) menu.get().getLocalActivityManager().getCurrentActivity();
		ListView list = notices.getListView();
		assertEquals(1, list.getAdapter().getCount()); // not the expired one
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		assertEquals(notices.getString(R.string.notice_dismiss), ((TextView) row.findViewById(R.id.dismiss_button)).getText().toString());
		assertEquals(notices.getString(R.string.notice_more), ((TextView) row.findViewById(R.id.more_button)).getText().toString());

		// Dismissing removes the row from the list. It is then returned by getNotices(true), and
		// the menu switches back to the "Form" tab.
		row.findViewById(R.id.dismiss_button).performClick();
		assertEquals(0, list.getAdapter().getCount());
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		Cursor dismissed = fda.getNotices(true);
		assertEquals(1, dismissed.getCount());
		dismissed.close();
		fda.closeReadOnly();
		assertEquals("Form", menu.get().getTabHost().getCurrentTabTag());
	}

	@Test
	public void aTrackingAccuracyTypedInTheSettingsTabIsStored() {
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_setting)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ServerPreferences settings = (ServerPreferences) menu.get().getLocalActivityManager().getCurrentActivity();
		// Opens the tracking-accuracy preference, which shows a dialog holding a NumberPicker.
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_TRACKING_ACC));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker picker = picker(dialog.getWindow().getDecorView());
		((EditText) picker.getChildAt(1)).setText("225");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The value is stored as an int under the preference key, so 225 reads back as 225.
		assertEquals(225, PreferenceManager.getDefaultSharedPreferences(settings).getInt(ServerPreferences.KEY_TRACKING_ACC, 0));
	}

	@Test
	public void theReviewTabOpensItsRecordTabsWithTheirCounts() {
		// Saves one incomplete record under "Depot". The pause and resume make the menu refresh as
		// it would on return from form entry.
		RecordsFixture.save(menu.get(), "r1", "instance", "incomplete", null, "Depot");
		menu.pause().resume(); // back from the form entry that saved it
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_review)).performClick();
		assertEquals("Review", menu.get().getTabHost().getCurrentTabTag());
		InstanceChooserTabs review = (InstanceChooserTabs) menu.get().getLocalActivityManager().getCurrentActivity();
		TabWidget tabs = review.getTabWidget();
		// The review screen has three record tabs; the first counts the one incomplete record and
		// the third counts zero sent.
		assertEquals(3, tabs.getTabCount());
		assertEquals("Incomplete (1)", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Sent (0)", ((TextView) tabs.getChildTabViewAt(2).findViewById(android.R.id.title)).getText().toString());
		assertTrue(review.getLocalActivityManager().getCurrentActivity() instanceof AdvancedInstanceChooserList);
	}

	@Test
	public void theUpdateTabResyncsAndDropsAFormTheServerNoLongerHas() throws Exception {
		// Deleting the file means the server no longer offers K1. The finally block writes it back
		// because later tests share this store.
		new File(store, "accounts/Acme/forms/Field/K1.xml").delete();
		// The path is read before the update, since the resync removes both the form row and its
		// file.
		String path = storedPath();
		try {
			Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_update)).performClick();
			Intent update = shadowOf((android.app.Activity) menu.get()).getNextStartedActivity();
			assertEquals(StartUpSignUpActivity.class.getName(), update.getComponent().getClassName());
			assertNull(update.getAction());
			ActivityController<StartUpSignUpActivity> resync = Robolectric.buildActivity(StartUpSignUpActivity.class, update).setup();
			// The resync dialog's custom title reports that no form is available for update.
			View title = shadowOf(Registered.shownDialog()).getCustomTitleView();
			assertEquals(resync.get().getString(R.string.no_form_for_update),
					((TextView) title.findViewById(android.support.v4.R.id.text)).getText().toString());
			// Resync runs in the background, so this polls until the screen finishes before the
			// database and file are checked.
			Registered.waitUntil(() -> resync.get().isFinishing());
			assertTrue(resync.get().isFinishing());

			FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
			fda.openReadOnly();
			Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "K1");
			assertEquals(0, form.getCount());
			form.close();
			fda.closeReadOnly();
			assertFalse(new File(path).exists());
			resync.pause().stop().destroy();
		} finally {
			Registered.write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		}
	}

	@Test
	public void theUpdateTabListsAFormRenamedOnTheServerUnderItsNewName() throws Exception {
		// Both the title and the version change on the server, from "Inspection" at version 3 to
		// "Site check" at version 4.
		Registered.write(store, "accounts/Acme/forms/Field/K1.xml",
				Registered.FORM.replace("Inspection", "Site check").replace("version=\"3\"", "version=\"4\""));
		try {
			Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_update)).performClick();
			ActivityController<StartUpSignUpActivity> resync = Robolectric.buildActivity(StartUpSignUpActivity.class,
					shadowOf((android.app.Activity) menu.get()).getNextStartedActivity()).setup();
			Registered.waitUntil(() -> resync.get().isFinishing());
			resync.pause().stop().destroy();
			// Resuming the menu makes the chooser reload, so it shows the form under its new name.
			menu.pause().resume(); // back from the update
			ProjectFormChooserList chooser = (ProjectFormChooserList) menu.get().getLocalActivityManager().getCurrentActivity();
			assertEquals("Site check", ((ComboBoxWidget) chooser.findViewById(R.id.form)).getText());
		} finally {
			Registered.write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		}
	}

	// Reads the stored path of form "Field"/"F1"/"K1". The adapter is closed in finally even if
	// the lookup throws.
	private static String storedPath() {
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		try {
			Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "K1");
			String path = form.getString(form.getColumnIndex("path"));
			form.close();
			return path;
		} finally {
			fda.closeReadOnly();
		}
	}

	// Depth-first search for the first NumberPicker under v. It does not look inside a
	// NumberPicker and returns null when none is found.
	private static NumberPicker picker(View v) {
		for (int i = 0; v instanceof ViewGroup && !(v instanceof NumberPicker) && i < ((ViewGroup) v).getChildCount(); i++) {
			NumberPicker p = picker(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return v instanceof NumberPicker ? (NumberPicker) v : null;
	}
}
