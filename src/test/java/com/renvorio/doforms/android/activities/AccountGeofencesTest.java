/*
 * Drives one device through connect, tracking settings and five simulated GPS fixes, then reads
 * the server's geofence CSV for M1 to check that each entry into and exit from the account's two
 * geofences arrived in order. The server and its temporary store live only inside the single test
 * and are stopped in the finally block with the monitor service and all screens. Order matters:
 * the monitor is built from the service intent the connect started, tracking is switched on
 * through the Settings tab before any fix, and each fix's row is awaited at the server before the
 * next fix.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.Screens.waitFor;
import static com.renvorio.doforms.android.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TabWidget;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DismissingRemoveDialog.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class AccountGeofencesTest {
	/** The account's mobile geofence G1 and customer geofence C1 (1.1 km north), both 120 m; the device enters and leaves each. */
	@Test
	public void fixesEnteringAndLeavingTheAccountsGeofencesReachTheServer() throws Exception {
		File store = Files.createTempDirectory("store").toFile();
		// G1 sits at latitude 40.0 and C1 at 40.01, both at longitude -75.0; 0.01 degree of
		// latitude is about 1.1 km.
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nsetup.geofence=true\n"
				+ "setup.Geofence={\"Key\":\"G1\",\"Name\":\"Depot\",\"Address\":\"1 Main St\",\"Radius\":120,\"Latitude\":40.0,\"Longitude\":-75.0}\n"
				+ "setup.GeofenceCustomer=[{\"Key\":\"C1\",\"Name\":\"Smith Sons\",\"Address\":\"9 Oak Rd\",\"Radius\":120,"
				+ "\"Latitude\":40.01,\"Longitude\":-75.0}]\n");
		write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		// M1 is the mobile key that names the geofences CSV read by rows().
		write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\n");
		Server backend = Server.start(store, 443);
		ServiceController<GeofenceMonitorService> monitor = null;
		try {
			NavBarStyleMainActivity menu = Screens.connect("5551234567", "1234");
			// Drains every service start recorded so far; only the GeofenceMonitorService intent
			// builds the service, and if none is found monitor stays null and the finally block
			// skips destroy.
			for (Intent s; (s = shadowOf(menu.getApplication()).getNextStartedService()) != null;) {
				if (s.getComponent().getClassName().equals(GeofenceMonitorService.class.getName())) {
					monitor = Robolectric.buildService(GeofenceMonitorService.class, s).create().startCommand(0, 1);
				}
			}
			// the connect started the geofence monitor; Settings tab > Tracking > the first interval, location allowed when asked
			TabWidget tabs = menu.getTabHost().getTabWidget();
			// The Settings tab is found by caption rather than by position.
			for (int i = 0; i < tabs.getTabCount(); i++) {
				if (((NavBarButton) tabs.getChildTabViewAt(i)).getCaption().equals(menu.getString(R.string.nav_bar_setting))) {
					tabs.getChildTabViewAt(i).performClick();
				}
			}
			ShadowLooper.idleMainLooper();
			ServerPreferences settings = (ServerPreferences) menu.getLocalActivityManager().getCurrentActivity();
			ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_TRACKING));
			// Clicks list position 1 in the tracking dialog.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
			ShadowLooper.idleMainLooper();
			shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION);

			// Lower bound for the reported times, checked below with 1 s of slack.
			long begin = System.currentTimeMillis();
			// Offsets of 0.0027 degree are about 300 m, outside the 120 m radius; 0.0005 degree is
			// about 56 m, inside: 40.0005 is inside G1 and 40.0105 inside C1.
			double[] north = { 40.0027, 40.0005, 40.0027, 40.0105, 40.0127 }; // outside, in G1, out, in C1, out
			for (int i = 0; i < north.length; i++) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(north[i]);
				fix.setLongitude(-75.0);
				fix.setAccuracy(20);
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // past the fastest interval of the location request
				shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
				// Copy of i for the lambda: after fix i the server must hold exactly i rows, none
				// after the first fix, which is outside both geofences, and one more after each
				// crossing.
				int sent = i;
				// Also waits until the service is no longer sending, so the next fix is not
				// simulated mid-upload.
				waitFor(sent + " geofence rows", () -> rows(store).size() == sent && !GeofenceMonitorService.isSendingGeofenceData);
			}
			List<String> rows = rows(store);
			String[] expected = { "G1,M1,Depot,enter", "G1,M1,Depot,exit", "C1,M1,Smith Sons,enter", "C1,M1,Smith Sons,exit" };
			for (int i = 0; i < expected.length; i++) {
				String[] cells = rows.get(i).split(",");
				// Columns 0, 1, 3 and 11 hold geofence key, mobile key, name and event; the other
				// columns are not compared.
				assertEquals(expected[i], cells[0] + "," + cells[1] + "," + cells[3] + "," + cells[11]);
				// Column 2 is an offset date-time that must fall between the start of the fixes,
				// less 1 s, and now.
				long at = OffsetDateTime.parse(cells[2]).toInstant().toEpochMilli();
				assertTrue(cells[2], at >= begin - 1000 && at <= System.currentTimeMillis());
			}
		} finally {
			if (monitor != null) monitor.destroy();
			Screens.closeAll();
			backend.stop();
		}
	}

	/** The server's geofence rows for M1, without the header. */
	private static List<String> rows(File store) {
		try {
			File csv = new File(store, "geofences/M1.csv");
			// A missing file counts as one header line, so subList(1, 1) is empty and the wait for
			// zero rows after the first fix can pass.
			List<String> lines = csv.exists() ? Files.readAllLines(csv.toPath()) : List.of("");
			return lines.subList(1, lines.size());
		} catch (java.io.IOException e) {
			// Wrapped unchecked so rows() can be called inside the waitFor lambda.
			throw new RuntimeException(e);
		}
	}
}
