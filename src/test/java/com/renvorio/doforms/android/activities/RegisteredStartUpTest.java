package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Server;

/** The launcher start of a registered device: form, lookup and notice sync, then the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class RegisteredStartUpTest {
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;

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
	public void connect() throws Exception {
		Registered.connect();
	}

	@After
	public void close() throws Exception {
		start.pause().stop().destroy();
		Registered.write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
	}

	@Test
	public void registeredStartSyncsFormsLookupsAndNoticesThenOpensTheMainMenu() throws Exception {
		start = Registered.start();
		Intent main = Registered.nextStarted(start.get());
		assertEquals(NavBarStyleMainActivity.class.getName(), main.getComponent().getClassName());

		FileDbAdapter fda = new FileDbAdapter(RuntimeEnvironment.getApplication());
		fda.openReadOnly();
		try {
			Cursor form = fda.fetchFormByProjectFormKey("Field", "F1", "K1");
			assertEquals("Inspection", form.getString(form.getColumnIndex("form_name")));
			assertTrue(Files.readString(new File(form.getString(form.getColumnIndex("path"))).toPath())
					.contains("<mobilekey>M1</mobilekey>"));
			form.close();
			assertTrue(fda.isTableExists("CUST"));
			Cursor notice = fda.getNotices(false);
			assertEquals("Welcome", notice.getString(notice.getColumnIndex("title")));
			notice.close();
		} finally {
			fda.closeReadOnly();
		}

		NavBarStyleMainActivity menu = Registered.mainMenu(main).get();
		assertEquals("Form", menu.getTabHost().getCurrentTabTag());
		assertTrue(menu.getLocalActivityManager().getCurrentActivity() instanceof ProjectFormChooserList);
	}

	@Test
	public void aLockedAccountStopsTheStartWithTheAccountMessage() throws Exception {
		Registered.write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nlocked=true\n");
		start = Registered.start();
		Registered.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(start.get().getString(R.string.account_changed), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(start.get()).getNextStartedActivity().getComponent());
	}
}
