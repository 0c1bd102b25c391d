/*
 * Checks the two background senders against a RecordsFixture server. SendPendingDataService must
 * send a record saved as pending once the service is created. SendCompletedDataService must send a
 * completed record on its timer. Each test counts the server's records first, saves one record
 * through the fixture, sets the matching interval preference and creates the service. It then
 * waits until the record's file is gone and expects exactly one more record on the server.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.RecordsFixture;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The senders that run without the user: pending records retried, completed records sent on a timer. */
@RunWith(RobolectricTestRunner.class)
public class SendDataServicesTest {
	private static RecordsFixture server;
	private Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, false);
	}

	@Test
	public void pendingRecordsAreSentWhenTheRetryServiceStarts() throws Exception {
		int before = server.records().length;
		// save returns the path of the record's file, and that file disappearing is the sign that
		// the send finished.
		String path = RecordsFixture.save(app, "Pending_1", "pending", "complete", "", "East");
		// The retry interval is committed before the service is created, so the service starts
		// with it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_RETRY_INTERVAl, "5").commit();

		ServiceController<SendPendingDataService> service = Robolectric.buildService(SendPendingDataService.class).create();
		try {
			// Both the static sending flag and the file are checked, so the wait ends only after
			// the service's send pass is over.
			RecordsFixture.await(() -> !SendPendingDataService.isSendingPendingRecords && !new File(path).exists());
		} finally {
			// Destroyed in finally so a failed wait does not leave the service running into the
			// next test.
			service.destroy();
		}
		assertEquals(before + 1, server.records().length);
	}

	@Test
	public void completedRecordsAreSentOnTheTimer() throws Exception {
		int before = server.records().length;
		String path = RecordsFixture.save(app, "Complete_1", "instance", "complete", "", "West");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_SEND_COMPLETED_DATA, "1").commit();
		// on mobile data (a Wi-Fi link without speed is passed over)
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

		ServiceController<SendCompletedDataService> service = Robolectric.buildService(SendCompletedDataService.class).create();
		try {
			RecordsFixture.await(() -> !new File(path).exists());
		} finally {
			service.destroy();
		}
		assertEquals(before + 1, server.records().length);
		// The record's whole folder is removed, not only its file.
		assertFalse(new File(path).getParentFile().exists());
	}
}
