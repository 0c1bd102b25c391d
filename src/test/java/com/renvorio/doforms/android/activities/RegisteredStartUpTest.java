/*
 * Checks the launcher start of a registered device against a local server that serves files from a
 * shared store. Each test either runs the sign-up start screen through to the main menu or builds
 * one start-up screen directly, then reads the local database or the shown dialog. The store and
 * the server live for the whole class, so tests that rewrite a server file rely on close() to put
 * the default account and notice back. Tests that start the sign-up screen keep its controller in
 * start, which close() tears down.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** The launcher start of a registered device: form, lookup and notice sync, then the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class RegisteredStartUpTest {
	// Directory the server answers from; tests rewrite files under accounts/ and devices/ to
	// change what the next sync receives.
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Registered.store("");
		// One server for the whole class, so anything a test writes into store is seen by every
		// later test until close() rewrites it.
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void connect() throws Exception {
		// Runs before every test, after the class-level server is already up.
		Registered.connect();
	}

	@After
	public void close() throws Exception {
		// Tests that build their own screen never set start, so there is nothing to tear down for
		// them.
		if (start != null) {
			start.pause().stop().destroy();
		}
		// Rewrites the unlocked account and the original notice after every test, because the
		// locked-account and changed-notice tests leave their versions in the shared store.
		Registered.write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		Registered.write(store, "accounts/Acme/notices/N1.properties", "Title=Welcome\nupdateDate=2024-03-04\n");
	}

	@Test
	public void registeredStartSyncsFormsLookupsAndNoticesThenOpensTheMainMenu() throws Exception {
		start = Registered.start();
		// The intent the start screen fires once its sync is done; its target shows the sync ended
		// on the main menu rather than on an error.
		Intent main = Registered.nextStarted(start.get());
		assertEquals(NavBarStyleMainActivity.class.getName(), main.getComponent().getClassName());

		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		try {
			// The synced form is found by its project, form and key values, as the server store
			// holds them.
			Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "K1");
			assertEquals("Inspection", form.getString(form.getColumnIndex("form_name")));
			// The form file written to disk carries the device's mobile key, the same M1 whose
			// file sits under devices/ in the store.
			assertTrue(Files.readString(new File(form.getString(form.getColumnIndex("path"))).toPath())
					.contains("<mobilekey>M1</mobilekey>"));
			form.close();
			// The lookup sync shows up as a table of its own in the local database.
			assertTrue(fda.isTableExists("CUST"));
			// Passing false asks for notices not yet dismissed; the title is read at the cursor's
			// current row, as titles() also does without moving first.
			Cursor notice = fda.getNotices(false);
			assertEquals("Welcome", notice.getString(notice.getColumnIndex("title")));
			notice.close();
		} finally {
			fda.closeReadOnly();
		}

		NavBarStyleMainActivity menu = Registered.mainMenu(main).get();
		assertEquals("Form", menu.getTabHost().getCurrentTabTag());
		// The menu opens on its Form tab, whose hosted activity is the project and form chooser.
		assertTrue(menu.getLocalActivityManager().getCurrentActivity() instanceof ProjectFormChooserList);
	}

	@Test
	public void aLockedAccountStopsTheStartWithTheAccountMessage() throws Exception {
		// Only the added locked flag differs from the default account that close() restores.
		Registered.write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nlocked=true\n");
		start = Registered.start();
		AlertDialog dialog = Registered.shownDialog();
		assertTrue(dialog.isShowing());
		assertEquals(start.get().getString(R.string.account_changed), shadowOf(dialog).getMessage().toString());
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		// Nothing may be launched after the account message; an intent without a component counts
		// as no next screen.
		assertTrue(next == null || next.getComponent() == null);
	}

	@Test
	public void aDismissedNoticeStaysDismissedUntilTheServerChangesIt() throws Exception {
		start = Registered.start();
		Registered.nextStarted(start.get());
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.open();
		Cursor shown = fda.getNotices(false);
		// Marks the one shown notice as dismissed, so the restart below can show whether the flag
		// survives a second sync.
		fda.updateNotice(shown.getInt(shown.getColumnIndex("_id")), true);
		shown.close();
		fda.close();

		restart();
		// The server's notice is unchanged, so after a fresh sync it stays among the dismissed
		// ones only.
		assertEquals("[]", titles(false));
		assertEquals("[Welcome]", titles(true));

		// A new title and a later updateDate make the server's notice differ, and the next sync
		// brings it back as not dismissed.
		Registered.write(store, "accounts/Acme/notices/N1.properties", "Title=Welcome back\nupdateDate=2024-05-01\n");
		restart();
		assertEquals("[Welcome back]", titles(false));
		assertEquals("[]", titles(true));
	}

	// Tears down the running start screen and launches a new one, waiting for its main-menu intent
	// so the whole sync runs again before the assertions.
	private void restart() throws Exception {
		start.pause().stop().destroy();
		start = Registered.start();
		Registered.nextStarted(start.get());
	}

	// Joins the titles of dismissed or not-dismissed notices as a list string, for example
	// "[Welcome]", or "[]" when there are none.
	private static String titles(boolean dismissed) {
		List<String> titles = new ArrayList<String>();
		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		Cursor c = fda.getNotices(dismissed);
		for (; !c.isAfterLast(); c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		fda.closeReadOnly();
		return titles.toString();
	}

	@Test
	public void theServiceNoticeScreenShowsTheServersNoticeAndHandsBack() throws Exception {
		ActivityController<ServiceNoticeUpdateActivity> notice = Robolectric.buildActivity(ServiceNoticeUpdateActivity.class).setup();
		AlertDialog dialog = Registered.shownDialog();
		// The first dialog item holds the notice as JSON text, so the check looks for its Title
		// entry.
		assertTrue(shadowOf(dialog).getItems()[0].toString().contains("\"Title\":\"Welcome\""));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run so the screen can finish and set its result.
		ShadowLooper.idleMainLooper();
		assertTrue(notice.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(notice.get()).getResultCode());
		// The screen hands back with RESULT_OK and action "next_back" in its result intent.
		assertEquals("next_back", shadowOf(notice.get()).getResultIntent().getStringExtra("action"));
		notice.pause().stop().destroy();
	}

	@Test
	public void theUpdateScreenLeavesNoClosedCursorForARestartToRequery() throws Exception {
		ActivityController<StartUpActivity> update = Robolectric.buildActivity(StartUpActivity.class).setup();
		Registered.shownDialog();
		// Every managed cursor must still be open, since a restart requeries them and a closed one
		// cannot be requeried.
		for (Cursor c : shadowOf(update.get()).getManagedCursors()) {
			assertFalse(c.isClosed());
		}
		update.pause().stop().destroy();
	}

	@Test
	public void theServiceNoticeScreenLeavesNoClosedCursorForARestartToRequery() throws Exception {
		ActivityController<ServiceNoticeUpdateActivity> notice = Robolectric.buildActivity(ServiceNoticeUpdateActivity.class).setup();
		Registered.shownDialog();
		for (Cursor c : shadowOf(notice.get()).getManagedCursors()) {
			assertFalse(c.isClosed());
		}
		notice.pause().stop().destroy();
	}

	@Test
	public void aRetriedNoticeFetchShowsTheServersNotice() throws Exception {
		ActivityController<StartUpActivity> update = Robolectric.buildActivity(StartUpActivity.class).setup();
		AlertDialog done = Registered.shownDialog();
		File device = new File(store, "devices/M1.properties");
		// Moving the device's file out of devices/ makes the next notice fetch fail, which the
		// screen reports with the connection-timeout message.
		File away = new File(store, "M1.properties");
		assertTrue(device.renameTo(away));
		try {
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AlertDialog failed = nextDialog();
			assertEquals(update.get().getString(R.string.connection_timeout_msg), shadowOf(failed).getMessage().toString());
			// The file goes back before the retry, so the second fetch can succeed.
			assertTrue(away.renameTo(device));
			// The negative button of the failure dialog is the one that retries the fetch.
			failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AlertDialog shown = nextDialog();
			// The retry must show a new dialog, not leave the failure dialog in place.
			assertNotSame(failed, shown);
			assertTrue(shadowOf(shown).getItems()[0].toString().contains("\"Title\":\"Welcome\""));
		} finally {
			// Puts the device file back even when an assertion fails; if it was already moved
			// back, renameTo just returns false.
			away.renameTo(device);
			update.pause().stop().destroy();
		}
	}

	/** The dialog that follows a tapped button, once its progress dialog is gone. */
	private static AlertDialog nextDialog() throws InterruptedException {
		// Runs the click's posted work first, then waits until the latest alert dialog is no
		// longer a progress dialog and returns that dialog.
		ShadowLooper.idleMainLooper();
		Registered.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
