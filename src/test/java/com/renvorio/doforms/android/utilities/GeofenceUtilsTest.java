/*
 * Tests the offline path of GeofenceUtils.uploadStatusToGps against a local Server. With no
 * network, a status is queued in the local database and SendStatusToGpsService is started. Once
 * online, the retry upload sends the queued row, which the server appends to a per-device CSV
 * file. The server starts once on a temporary store holding one device file. setUp stores the same
 * mobile number and pin locally.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvorio.doforms.android.services.SendStatusToGpsService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class GeofenceUtilsTest {
	private static File store;
	private static Server backend;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Folder the server reads devices from and writes statuses into.
		store = Files.createTempDirectory("store").toFile();
		File device = new File(store, "devices/M1.properties");
		device.getParentFile().mkdirs();
		// Device M1 with account, number and pin; setUp saves the same number and pin in
		// FileDbAdapter.
		Files.writeString(device.toPath(), "account=Acme\nmobileNumber=5551234\npin=1234\n");
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		// Saved before each test so the upload is made as device M1.
		fda.updateMobile("5551234", "1234", "Bob", "M1");
		fda.close();
	}

	@Test
	public void aStatusQueuedOfflineIsResentByTheRetryServiceAndTheServerStoresIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to restore later; it may be null, which the restore below handles.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Removing the active network makes the first upload fail and queue.
		shadowOf(cm).setActiveNetworkInfo(null);
		GeofenceUtils.StatusToGpsData status = new GeofenceUtils.StatusToGpsData();
		status.mobileUnitKey = "M1";
		status.dispatchKey = "R1";
		status.typeVal = "1";
		status.status = "Arrived";
		status.date = "2024-03-04T09:00:00.000";
		status.offset = "-300";
		status.latitude = "40.0";
		status.longitude = "-75.0";
		status.altitude = "10";
		status.accuracy = "9";
		status.geofenceKey = "G1";
		// A name containing "&" checks that it arrives unchanged in the stored CSV.
		status.geofenceName = "Smith & Sons";
		// Offline, the upload returns false, leaves exactly one queued row and records a start of
		// the retry service.
		assertFalse(GeofenceUtils.getInstance().uploadStatusToGps(app, status));
		assertEquals(1, queued());
		Intent retry = shadowOf(app).getNextStartedService();
		assertEquals(SendStatusToGpsService.class.getName(), retry.getComponent().getClassName());

		// Restores the original network, or a connected Wi-Fi one when there was none.
		shadowOf(cm).setActiveNetworkInfo(online != null ? online : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Creates and starts the service with the recorded intent, so it is running when the
		// upload succeeds.
		ServiceController<SendStatusToGpsService> service = Robolectric.buildService(SendStatusToGpsService.class, retry).create()
				.startCommand(0, 1);
		// what the service's retry timer runs
		assertTrue(GeofenceUtils.getInstance().uploadStatusToGps(service.get(), null));
		// The server writes a header line, then one line per status in field order.
		List<String> rows = Files.readAllLines(new File(store, "statuses/M1.csv").toPath());
		assertEquals("mobileUnitKey,dispatchKey,typeVal,status,date,offset,latitude,longitude,altitude,accuracy,geofenceKey,geofenceName",
				rows.get(0));
		assertEquals("M1,R1,1,Arrived,2024-03-04T09:00:00.000,-300,40.0,-75.0,10,9,G1,Smith & Sons", rows.get(1));
		// After the successful upload the queue is empty and the service has been stopped.
		assertEquals(0, queued());
		assertEquals(SendStatusToGpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}

	/**
	 * Counts queued status rows, closing the read-only handle in finally.
	 */
	private int queued() {
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.openReadOnly();
		try {
			Cursor c = fda.getAllStatusToGps();
			int n = c.getCount();
			c.close();
			return n;
		} finally {
			fda.closeReadOnly();
		}
	}
}
