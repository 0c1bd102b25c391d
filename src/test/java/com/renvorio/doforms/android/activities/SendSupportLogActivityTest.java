package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.EditText;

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
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class SendSupportLogActivityTest {
	private static File store;
	private static Server backend;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateMobile("5551234", "1234", "Bob", "M1");
		fda.close();
		FileUtils.deleteFolder(GlobalConstants.LOGCAT_PATH);
	}

	@After
	public void removeLogs() {
		new File(GlobalConstants.APP_PATH + "error.txt").delete();
		FileUtils.deleteFolder(GlobalConstants.LOGCAT_PATH);
	}

	@Test
	public void theLogsOfTheDayAreZippedAndSentFromTheSettings() throws Exception {
		String appName = app.getString(R.string.app_name);
		write(new File(GlobalConstants.APP_PATH + "error.txt"), "boom");
		write(new File(GlobalConstants.LOGCAT_PATH + appName + "_logcat.log"), "today");
		File old = new File(GlobalConstants.LOGCAT_PATH + appName + "_old.log");
		write(old, "last week");
		old.setLastModified(System.currentTimeMillis() - 7 * 86400000L);

		ServerPreferences settings = Robolectric.buildActivity(ServerPreferences.class).setup().get();
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_SENDSUPPORTLOG));
		Intent next = shadowOf(settings).getNextStartedActivity();
		SendSupportLogActivity screen = Robolectric.buildActivity(SendSupportLogActivity.class, next).setup().get();
		Calendar today = Calendar.getInstance();
		((DatePicker) screen.findViewById(R.id.date_occurred)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH));
		((EditText) screen.findViewById(R.id.contact_email_edit)).setText("bob@acme.example");
		((EditText) screen.findViewById(R.id.short_description_edit)).setText("Crashed on save");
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
		// the copies are removed again
		assertEquals(2, new File(GlobalConstants.LOGCAT_PATH).list().length);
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
