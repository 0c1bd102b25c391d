/*
 * Exercises GeofenceMonitorService end to end. A temporary server store holds an account whose
 * settings turn geofencing on, with one fence of radius 100 around LAT, LON, and a device M1
 * linked to that account. Before each test the app gets location permissions, a tracking interval
 * and the mobile record, and the server's CSV for M1 is deleted. connect then fetches the account
 * settings, which must start the service, and the test runs the service from that intent. feed
 * delivers a simulated GPS fix. rows waits until the server's CSV holds a given number of rows.
 * count reads the local event tables, so tests can check that nothing was left unsent.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class GeofenceMonitorServiceTest {
	/**
	 * Fence centre; the settings written in startServer place the fence at these same coordinates.
	 */
	private static final double LAT = 40.0, LON = -75.0;
	private static File store;
	private static Server backend;
	private Application app;
	private ServiceController<GeofenceMonitorService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nsetup.geofence=true\n"
				+ "setup.Geofence={\"Key\":\"G1\",\"Name\":\"Depot\",\"Address\":\"1 Main St\",\"Radius\":100,"
				+ "\"Latitude\":40.0,\"Longitude\":-75.0}\n");
		write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_TRACKING, "60").commit();
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateMobile("5551234", "1234", "Bob", "M1");
		fda.close();
		new File(store, "geofences/M1.csv").delete();
		// rows waits while this static flag is true, so a value left over from an earlier test
		// would keep it waiting until it times out.
		GeofenceMonitorService.isSendingGeofenceData = false; // as in a fresh process

		// the account's settings arrive with the connect reply and start the monitoring
		connect();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeofenceMonitorService.class.getName(), started.getComponent().getClassName());
		// The service is built from the exact intent the connect reply started, so it receives the
		// same extras the app put there.
		service = Robolectric.buildService(GeofenceMonitorService.class, started).create().startCommand(0, 1);
	}

	/** The connect reply brings the account's settings, as the set-up screens do. */
	private void connect() throws Exception {
		// The request carries mobile number, PIN, OS name and device id as JSON. The reply's JSON
		// is handed to CustomLayoutUtils, and its update call brings the account settings into the
		// app.
		HttpConnUtil connect = new HttpConnUtil("https://account-server.example/clientMobileSetup");
		connect.addJsonPart(new JSONStringer().object().key("mobileNumber").value("5551234").key("mobilePin").value("1234")
				.key("mobileOsName").value("ANDROID").key("deviceId").value("dev-1").endObject().toString());
		connect.excecute();
		CustomLayoutUtils.getInstance().setJsonRes(new JSONObject(connect.getOuputStr()));
		CustomLayoutUtils.getInstance().updateCustomLayoutItems(app);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void enteringTheGeofenceRecordsAnEventAndSendsIt() throws Exception {
		// 0.0005 degrees of latitude is about 56 m (about 111 km per degree), which is inside the
		// 100 m radius.
		feed(fix(LAT + 0.0005, LON, 20));
		List<String> rows = rows(1);
		assertTrue(rows.get(0).startsWith("G1,M1,"));
		assertTrue(rows.get(0).contains(",Depot,1 Main St,40.0005,-75.0,"));
		assertTrue(rows.get(0).endsWith(",enter,"));
		// After a successful send the local event list is empty, while enter_geofence keeps one
		// row for the fence the device is now inside.
		assertEquals(0, count("geofence_event"));
		assertEquals(1, count("enter_geofence"));
	}

	@Test
	public void aFixInsideAgainRecordsNothingAndLeavingRecordsAnExit() throws Exception {
		feed(fix(LAT, LON, 20));
		rows(1);
		// 0.0003 degrees is about 33 m, still inside, so no new row is expected and rows(2) below
		// counts only the enter and the exit.
		feed(fix(LAT + 0.0003, LON, 20));
		feed(fix(LAT + 0.0027, LON, 20)); // 300 m away
		List<String> rows = rows(2);
		assertTrue(rows.get(1).startsWith("G1,M1,"));
		assertTrue(rows.get(1).endsWith(",exit,"));
		// Leaving the fence removes it from enter_geofence.
		assertEquals(0, count("enter_geofence"));
	}

	@Test
	public void aFenceWhoseNameHasAnAmpersandIsSentToo() throws Exception {
		File account = new File(store, "accounts/Acme/account.properties");
		String before = Files.readString(account.toPath());
		try {
			// the office renames the fence, and the next connect brings the new name
			Files.writeString(account.toPath(), before.replace("\"Depot\"", "\"Depot & Yard\""));
			connect();
			feed(fix(LAT + 0.0005, LON, 20));
			// The name reaches the server's CSV with the ampersand as typed, and nothing is left
			// queued locally.
			assertTrue(rows(1).get(0).contains(",Depot & Yard,1 Main St,"));
			assertEquals(0, count("geofence_event"));
		} finally {
			Files.writeString(account.toPath(), before);
		}
	}

	@Test
	public void aFixLessAccurateThanTheRadiusIsIgnored() throws Exception {
		// 150 m accuracy is wider than the 100 m radius, so the fix is dropped: no local events,
		// and no CSV is created on the server.
		feed(fix(LAT, LON, 150));
		assertEquals(0, count("geofence_event"));
		assertEquals(0, count("enter_geofence"));
		assertFalse(new File(store, "geofences/M1.csv").exists());
	}

	private static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private void feed(Location l) {
		// Advancing five seconds first runs any work the service queued for that span before the
		// fix is delivered; idling afterwards runs the service's handling of the fix.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	private int count(String table) {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		try {
			// Any name other than enter_geofence reads the event list, so geofence_event only
			// selects that branch.
			Cursor c = "enter_geofence".equals(table) ? fda.getEnterGeofence() : fda.getGeofenceEventList(null);
			int n = c.getCount();
			c.close();
			return n;
		} finally {
			fda.closeReadOnly();
		}
	}

	/** The geofence rows the server stored for M1, once there are n of them (the send task finished). */
	private static List<String> rows(int n) throws Exception {
		File csv = new File(store, "geofences/M1.csv");
		// 2400 passes at 50 ms each gives up after about two minutes. Each pass idles the main
		// looper so the service's callbacks can run.
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			List<String> lines = csv.exists() ? Files.readAllLines(csv.toPath()) : new ArrayList<String>();
			// n + 1 because the file's first line is skipped by subList; the flag check makes sure
			// the send task has finished before the rows are read.
			if (lines.size() == n + 1 && !GeofenceMonitorService.isSendingGeofenceData) {
				return lines.subList(1, lines.size());
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the server has no " + n + " geofence rows");
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(store, path);
		// Parent folders such as those under accounts are created on demand.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
