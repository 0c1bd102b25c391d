/*
 * Drives the support-log flow end to end under Robolectric. One server is started for the whole
 * class over a store folder that holds one registered device. The test connects through the set-up
 * screens, opens the Settings tab and its send-support-log entry, fills the form and presses send
 * twice. The first press uses a malformed address and must stop at a toast. The second must leave
 * exactly one upload folder in the store, whose info.properties and zip the test reads back.
 * waitForSent polls for that upload and entries unpacks the zip.
 */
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DismissingRemoveDialog.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class SendSupportLogActivityTest {
	// Static because JUnit requires @BeforeClass and @AfterClass methods to be static, so the
	// store and server are shared by every test in the class.
	private static File store;
	private static Server backend;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		store = Registered.store("");
		// Device M1 is the unit the connect step logs into; the number and PIN here must match
		// what Screens.connect types.
		Registered.write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\n"); // the set-up screen takes 10 digits
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		// Runs once, after the last test of the class.
		backend.stop();
	}

	@After
	public void leave() {
		// Closes every screen the test opened so later tests start without leftover activities.
		Screens.closeAll();
	}

	/** A new device connected through the set-up screens: the connect wipes the app's folders, the log capture's file too. */
	@Test
	public void theAppsLogOfTheDayIsZippedAndSentFromTheSettingsAfterConnecting() throws Exception {
		// Taken before connecting and compared as plain text with the zipped log later. That
		// comparison works because both strings begin with zero-padded month, day and time fields.
		String connecting = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()); // logcat's "time" format
		NavBarStyleMainActivity menu = Screens.connect("5551234567", "1234");
		// Lets the work the connect posted run for up to 3 seconds of main-looper time.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// the app's own capture (logcat stand-in on the test run's PATH) writes its file again
		String appName = app.getString(R.string.app_name);
		File live = new File(GlobalConstants.LOGCAT_PATH + appName + "_logcat.log");
		// The connect wipes the app's folders, so this waits until the capture has re-created its
		// file with content before the log is sent.
		Screens.waitFor("the app's log", () -> live.length() > 0);
		// beside it, the app's error file goes in; a log of last week stays out
		Files.writeString(new File(GlobalConstants.APP_PATH + "error.txt").toPath(), "boom");
		File old = new File(GlobalConstants.LOGCAT_PATH + appName + "_old_logcat.log");
		Files.writeString(old.toPath(), "last week");
		// Backdated by 7 × 86,400,000 ms, which is 604,800,000 ms or one week. The date chosen
		// below is today, so this file must not reach the zip, and the zip must hold exactly two
		// entries.
		old.setLastModified(System.currentTimeMillis() - 7 * 86400000L);

		Screens.tab(menu, app.getString(R.string.nav_bar_setting)).performClick();
		ShadowLooper.idleMainLooper();
		// The Settings tab hosts ServerPreferences as the local activity manager's current
		// activity; the cast fails if another tab is current.
		ServerPreferences settings = (ServerPreferences) menu.getLocalActivityManager().getCurrentActivity();
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_SENDSUPPORTLOG));
		SendSupportLogActivity screen = Screens.open(SendSupportLogActivity.class);
		// The date picker is set to today so the day's capture file matches the chosen date.
		Calendar today = Calendar.getInstance();
		((DatePicker) screen.findViewById(R.id.date_occurred)).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH));
		((EditText) screen.findViewById(R.id.short_description_edit)).setText("Crashed on save");

		// a wrong address: the app's message, and the progress dialog goes
		((EditText) screen.findViewById(R.id.contact_email_edit)).setText("bob@");
		// The first send uses "bob@". It must end in the email_invalid toast, with the progress
		// dialog no longer showing.
		screen.findViewById(R.id.sendsupportlog_button).performClick();
		Screens.waitFor("the message", () -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.email_invalid), Screens.toastText());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		((EditText) screen.findViewById(R.id.contact_email_edit)).setText("bob@acme.example");
		screen.findViewById(R.id.sendsupportlog_button).performClick();
		// Returns once the server has written an upload folder and the screen has deleted its
		// local zip.
		File[] logs = waitForSent();
		assertEquals(1, logs.length);
		Properties info = new Properties();
		info.load(new FileInputStream(new File(logs[0], "info.properties")));
		assertEquals("M1", info.getProperty("id"));
		assertEquals("5551234567", info.getProperty("mobilenumber"));
		assertEquals("Customer", info.getProperty("type"));
		assertEquals("bob@acme.example", info.getProperty("email"));
		assertEquals("Crashed on save", info.getProperty("desc"));
		// Takes the first .zip in the upload folder. entries sorts names, so index 0 is the
		// "copy_of_..." log and index 1 is error.txt, because "c" sorts before "e".
		Map<String, String> zipped = entries(logs[0].listFiles((d, n) -> n.endsWith(".zip"))[0]);
		assertEquals(zipped.keySet().toString(), 2, zipped.size());
		String name = zipped.keySet().toArray(new String[2])[0], log = zipped.get(name);
		assertTrue(name, name.startsWith("copy_of_" + appName + "_logcat_"));
		assertEquals("boom", zipped.get(zipped.keySet().toArray(new String[2])[1]));
		// log lines the capture wrote after the connect
		assertTrue(log, log.contains(" I/") && log.compareTo(connecting) > 0);
		// the copies are removed again; the progress dialog has made way for the result
		assertEquals("[" + live.getName() + ", " + old.getName() + "]", Arrays.toString(new TreeSet<>(Arrays.asList(new File(GlobalConstants.LOGCAT_PATH).list())).toArray()));
		// Screens.dialogText reads the dialog shown after sending; it must carry the success text.
		assertTrue(Screens.dialogText().contains(app.getString(R.string.sendsupportlog_successful)));
	}

	/** Runs the main looper until the server has the log and the screen has removed its zip. */
	private static File[] waitForSent() throws InterruptedException {
		// The folder in the store where the server puts each upload.
		File logs = new File(store, "logs");
		// 2400 rounds with a 50 ms sleep each give about 120 seconds before the test fails.
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			String[] zips = new File(GlobalConstants.LOGCAT_PATH).list((d, n) -> n.endsWith(".zip"));
			// A null listing, when the logcat folder is missing, counts as not done. Both
			// conditions must hold at once: an upload on the server and no zip left on the device.
			if (logs.exists() && logs.list().length > 0 && zips != null && zips.length == 0) return logs.listFiles();
			Thread.sleep(50);
		}
		throw new AssertionError("not sent");
	}

	/** Each entry's name and text. */
	private static Map<String, String> entries(File zip) throws Exception {
		// A TreeMap keeps names sorted, so callers can pick entries by their sorted position.
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// readAllBytes on a ZipInputStream reads only up to the end of the current entry.
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
