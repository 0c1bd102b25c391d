/*
 * Tests the location-tracking service under Robolectric against a local server that stores each
 * uploaded row in a CSV file for each device. A temporary store is seeded once for the class with
 * one account and one device, and the server starts on it. Before each test, setUp clears the
 * on-device tracking folder and the server's CSV and registers a mobile key. Each test then starts
 * the service through the app's own start helper, feeds simulated GPS fixes with feed, and polls
 * rows until the server holds the expected number of rows. tearDown joins the upload threads
 * before it destroys the service.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.renvorio.doforms.android.activities.GPSMonitor;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
	/**
	 * A degree of latitude is about 111 km, so the later offsets of 0.0054 and 0.0009 move a fix
	 * about 600 m and about 100 m north.
	 */
	private static final double LAT = 40.0, LON = -75.0;
	/**
	 * Shared by every test; it holds the seeded account and device files and the server's
	 * gps/M1.csv, which setUp deletes before each test.
	 */
	private static File store;
	private static Server backend;
	private Application app;
	/**
	 * Set by startService and left null in a test that never starts the service, which is why
	 * tearDown checks it.
	 */
	private ServiceController<TrackingService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		// The device file ties mobile key M1 to the account through the same mobile number and pin
		// that register() writes into the local database.
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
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
		// Location permissions are granted so the service can request updates from the shadow
		// LocationManager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The broadcast is sticky, so any later read of ACTION_BATTERY_CHANGED gets level 80 of
		// scale 100.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Re-registers M1 each time because the refused-upload test replaces the key with M9.
		register("M1");
		// The local queue and the server's rows are both emptied, so row counts in every test
		// start from zero.
		FileUtils.deleteFolder(GlobalConstants.GPS_TRACKING_PATH);
		new File(store, "gps/M1.csv").delete();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			// Upload threads are joined and their posted work run while the service still exists.
			joinUploads();
			service.destroy();
		}
	}

	@Test
	public void trackingTurnedOnInSettingsSendsTheFedFixesAndTheServerStoresTheRows() throws Exception {
		ActivityController<TrackingSettings> settings = Robolectric.buildActivity(TrackingSettings.class).setup();
		((Spinner) settings.get().findViewById(R.id.tracking_option)).setSelection(1);
		// Lets the selection listener run before Next is clicked.
		ShadowLooper.idleMainLooper();
		settings.get().findViewById(R.id.next).performClick();
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app).getString(ServerPreferences.KEY_TRACKING, "0"));
		boolean on = false;
		// Passes if any broadcast sent so far carries the tracking-event extra set to true.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			on |= i.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", false);
		}
		assertTrue(on);

		// The returned start time lets the first fix be stamped 10 s after the service started.
		long start = startService();
		feed(fix(LAT, LON, 20, 0, start + 10000));
		List<Map<String, String>> rows = rows(1);
		assertEquals("APP START", rows.get(0).get("Status"));
		assertEquals(LAT, Double.parseDouble(rows.get(0).get("Latitude")), 1e-9);

		// 600 m on at driving speed: movement starts and is sent at once
		feed(fix(LAT + 0.0054, LON, 10, 15, System.currentTimeMillis()));
		rows = rows(2);
		assertEquals("STARTED MOVING", rows.get(1).get("Status"));
		assertEquals(LAT + 0.0054, Double.parseDouble(rows.get(1).get("Latitude")), 1e-9);
		// The 0.0054 degree step is about 600 m, so a reported distance above 550 m shows the
		// whole move was measured.
		assertTrue(Float.parseFloat(rows.get(1).get("Distance")) > 550);

		ActivityController<GPSMonitor> monitor = Robolectric.buildActivity(GPSMonitor.class).setup();
		// The monitor's sent list shows the same two rows the server stored.
		assertEquals(2, ((ListView) monitor.get().findViewById(R.id.sent_container)).getAdapter().getCount());
		monitor.pause().stop().destroy();
	}

	@Test
	public void aStopWithinTheMinimumDistanceIsReportedAtTheLastSentPoint() throws Exception {
		// An interval of 60 with no schedule, so no tracking window applies.
		tracking("60", null);
		// the device already knows where it is
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LON, 20, 0, System.currentTimeMillis()));
		long start = startService();
		feed(fix(LAT, LON, 20, 0, start + 10000));
		rows(1);
		// 100 m away (under 150 m), then no fix for 3 minutes
		feed(fix(LAT + 0.0009, LON, 20, 0, System.currentTimeMillis()));
		// Runs the main looper 180 s ahead with no new fix.
		ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
		Map<String, String> stop = rows(2).get(1);
		assertEquals("STOPPED", stop.get("Status"));
		// The stop is placed at the first sent point, not at the unsent 100 m fix, and its
		// distance is 0.
		assertEquals(LAT, Double.parseDouble(stop.get("Latitude")), 1e-9);
		assertEquals(0f, Float.parseFloat(stop.get("Distance")), 0f);
	}

	@Test
	public void aRefusedUploadWithCode922DropsTheQueuedRows() throws Exception {
		register("M9"); // a mobile key the server does not know answers 922
		tracking("60", null);
		// An encrypted row is queued before the service starts, so the first upload carries it as
		// well.
		File queued = new File(GlobalConstants.GPS_TRACKING_PATH + "xml_submissionGPS.xml");
		FileUtils.createFolder(GlobalConstants.GPS_TRACKING_PATH);
		Files.write(queued.toPath(), EncryptionUtils.getInstance().encrypt("<row><Status>OLD/NC</Status></row>\n".getBytes()));
		long start = startService();
		feed(fix(LAT, LON, 20, 0, start + 10000));
		joinUploads();
		// After the refused upload, nothing is left in the pending folder.
		assertEquals(0, new File(GlobalConstants.GPS_TRACKING_PATH + "/pending").list().length);
		String kept = new String(EncryptionUtils.getInstance().decrypt(Files.readAllBytes(queued.toPath())));
		// The old queued row is gone, while the new APP START row stays in the queue with the /NC
		// suffix.
		assertFalse(kept.contains("OLD/NC"));
		assertTrue(kept.contains("<Status>APP START/NC</Status>"));
	}

	@Test
	public void aSleepWindowNowKeepsTrackingOffWhileATrackWindowNowTracks() throws Exception {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so yesterday wraps: when today is 1, yesterday is
		// 7.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), yesterday = today == 1 ? 7 : today - 1;
		// Each schedule entry is day,start,end,flag, separated by ';'. Today's whole-day window
		// carries flag 1, and with it the service registers no location listener and stops itself.
		tracking("60", today + ",00:00,24:00,1;" + yesterday + ",00:00,24:00,0");
		startService();
		ShadowLooper.idleMainLooper();
		assertTrue(listeners().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// The first service is destroyed here because startService overwrites the field, and
		// tearDown would only see the second one.
		service.destroy();

		// The flags are swapped, so today's window carries 0 and the service keeps its listener.
		tracking("60", yesterday + ",00:00,24:00,1;" + today + ",00:00,24:00,0");
		startService();
		assertFalse(listeners().isEmpty());
	}

	private long startService() {
		long start = System.currentTimeMillis();
		Intent intent = CommonUtils.getInstance().startForegroundTrackingService(app, null);
		// Checks that the helper itself started the service with the intent it returned before the
		// controller builds the service from that intent.
		assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		service = Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
		return start;
	}

	private void tracking(String interval, String schedule) {
		// A null schedule passed to putString removes the key, as the SharedPreferences editor
		// defines.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_TRACKING, interval)
				.putString(ServerPreferences.KEY_TRACKING_SCHEDULE, schedule).commit();
	}

	private void register(String mobileKey) {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// The number and pin match the device file seeded on the server; only the mobile key
		// varies between tests.
		fda.updateMobile("5551234", "1234", "Bob", mobileKey);
		fda.close();
	}

	private List<?> listeners() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	private static Location fix(double lat, double lon, float accuracy, float speed, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setSpeed(speed);
		l.setTime(time);
		// The elapsed-realtime stamp is the current clock, so the fix is fresh by elapsed time
		// whatever wall time it carries.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** A fix from the GPS provider; 20 s later a first fix that missed the service's window is sent anyway. */
	private void feed(Location l) {
		// Each feed moves the main looper 25 s in all: 5 s before the fix and 20 s after it.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
	}

	/** Waits for the service's upload threads, then lets the main looper run what they posted. */
	private static void joinUploads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Each thread named UploadingLocation is joined for up to 120 000 ms.
			if ("UploadingLocation".equals(t.getName())) t.join(120000);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The rows the server stored for M1, once there are n of them. */
	private static List<Map<String, String>> rows(int n) throws Exception {
		File csv = new File(store, "gps/M1.csv");
		// With 50 ms sleeps, 2400 tries wait at least 120 s, plus the time spent joining uploads.
		for (int i = 0; i < 2400; i++) {
			joinUploads();
			List<String> lines = csv.exists() ? Files.readAllLines(csv.toPath()) : new ArrayList<String>();
			// The file has a header line plus one line per row, so for n = 2 exactly 3 lines are
			// expected, and any extra line fails at once.
			if (lines.size() > n + 1) throw new AssertionError("more rows than expected: " + lines);
			if (lines.size() == n + 1) {
				List<String> head = Arrays.asList(lines.get(0).split(","));
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (String line : lines.subList(1, lines.size())) {
					// A limit of -1 keeps trailing empty cells, so every header column has a cell.
					String[] cells = line.split(",", -1);
					Map<String, String> row = new HashMap<String, String>();
					for (int c = 0; c < head.size(); c++) row.put(head.get(c), cells[c]);
					rows.add(row);
				}
				// The newest expected row must carry a Status column.
				assertNotNull(rows.get(n - 1).get("Status"));
				return rows;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the server has no " + n + " rows");
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(store, path);
		// Creates parent folders, such as accounts/Acme, before writing.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
