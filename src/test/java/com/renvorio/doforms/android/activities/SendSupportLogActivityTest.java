package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.DatePicker;
import android.widget.EditText;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DismissingRemoveDialog.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class SendSupportLogActivityTest {
	private static File store;
	private static Server backend;
	private Application app;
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
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FileUtils.deleteFolder(GlobalConstants.LOGCAT_PATH);
	}

	@After
	public void removeLogs() {
		if (menu != null) {
			menu.pause().stop().destroy();
			start.pause().stop().destroy();
		}
		new File(GlobalConstants.APP_PATH + "error.txt").delete();
		FileUtils.deleteFolder(GlobalConstants.LOGCAT_PATH);
	}

	@Test
	public void theLogsOfTheDayAreZippedAndSentFromTheSettings() throws Exception {
		Registered.connect();
		start = Registered.start();
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		// what the app's LogCat keeps on a device (the host has no logcat program), and an older log
		String appName = app.getString(R.string.app_name);
		write(new File(GlobalConstants.APP_PATH + "error.txt"), "boom");
		write(new File(GlobalConstants.LOGCAT_PATH + appName + "_logcat.log"), "today");
		File old = new File(GlobalConstants.LOGCAT_PATH + appName + "_old_logcat.log");
		write(old, "last week");
		old.setLastModified(System.currentTimeMillis() - 7 * 86400000L);

		Screens.tab(menu.get(), app.getString(R.string.nav_bar_setting)).performClick();
		ShadowLooper.idleMainLooper();
		ServerPreferences settings = (ServerPreferences) menu.get().getLocalActivityManager().getCurrentActivity();
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_SENDSUPPORTLOG));
		SendSupportLogActivity screen = Screens.open(SendSupportLogActivity.class);
		Calendar today = Calendar.getInstance();
		((DatePicker) screen.findViewById(R.id.date_occurred)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH));
		((EditText) screen.findViewById(R.id.short_description_edit)).setText("Crashed on save");

		// a wrong address: the app's message, and the progress dialog goes
		((EditText) screen.findViewById(R.id.contact_email_edit)).setText("bob@");
		screen.findViewById(R.id.sendsupportlog_button).performClick();
		Screens.waitFor("the message", () -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.email_invalid), Screens.toastText());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		((EditText) screen.findViewById(R.id.contact_email_edit)).setText("bob@acme.example");
		screen.findViewById(R.id.sendsupportlog_button).performClick();
		File[] logs = waitForSent();
		assertEquals(1, logs.length);
		Properties info = new Properties();
		info.load(new FileInputStream(new File(logs[0], "info.properties")));
		assertEquals("M1", info.getProperty("id"));
		assertEquals("5551234", info.getProperty("mobilenumber"));
		assertEquals("Customer", info.getProperty("type"));
		assertEquals("bob@acme.example", info.getProperty("email"));
		assertEquals("Crashed on save", info.getProperty("desc"));
		File zip = logs[0].listFiles((d, n) -> n.endsWith(".zip"))[0];
		String names = entries(zip).toString();
		assertTrue(names, names.contains("[error_") || names.contains(", error_"));
		assertTrue(names, names.contains("copy_of_" + appName + "_logcat_"));
		assertFalse(names, names.contains("_old"));
		// the copies are removed again; the progress dialog has made way for the result
		assertEquals(2, new File(GlobalConstants.LOGCAT_PATH).list().length);
		assertTrue(Screens.dialogText().contains(app.getString(R.string.sendsupportlog_successful)));
	}

	/** Runs the main looper until the server has the log and the screen has removed its zip. */
	private static File[] waitForSent() throws InterruptedException {
		File logs = new File(store, "logs");
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			String[] zips = new File(GlobalConstants.LOGCAT_PATH).list((d, n) -> n.endsWith(".zip"));
			if (logs.exists() && logs.list().length > 0 && zips != null && zips.length == 0) return logs.listFiles();
			Thread.sleep(50);
		}
		throw new AssertionError("not sent");
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
		}
		return names;
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
