/*
 * Runs DispatchDataService against a DispatchFixture server holding one job and checks the whole
 * poll. The server must mark the job Received, the app must receive a broadcast counting one new
 * job, and the job must be stored locally with its form name and an XML file. The fixture is
 * started once for the class and stopped after it. DispatchFixture.connect prepares the app before
 * the job is added.
 */
package com.renvorio.doforms.android.services;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.DispatchFixture;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DispatchDataServiceTest {
	private static DispatchFixture sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new DispatchFixture();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void pollingStoresTheServersJobReportsItReceivedAndTellsTheApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DispatchFixture.connect(app);
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		// Both preferences are committed before the service is built, so its first start already
		// sees dispatch enabled and immediate download on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerPreferences.KEY_DISPATCH, "1")
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		ServiceController<DispatchDataService> polling = Robolectric.buildService(DispatchDataService.class).create().startCommand(0, 1);
		// The waits sit inside try so the service is destroyed even when an await fails, and its
		// polling does not go on into later tests.
		try {
			await(() -> "Received".equals(sServer.job("SMS1").getProperty("dispatchStatus")));
			await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		} finally {
			polling.destroy();
		}

		Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(DispatchDataService.BROADCAST_ACTION, told.getAction());
		// 0 is the default when the extra is missing, so a broadcast without a count fails here
		// too.
		assertEquals(1, told.getIntExtra(DispatchDataService.KEY_COUNT, 0));
		FileDbAdapter db = new FileDbAdapter(app);
		db.openReadOnly();
		Cursor job = db.fetchDispatchBySmsKey("SMS1");
		try {
			assertEquals("Job 12", job.getString(job.getColumnIndex(FileDbAdapter.KEY_FORMNAME)));
			String xml = job.getString(job.getColumnIndex(FileDbAdapter.KEY_FILEPATH));
			// The stored job file must contain the device's mobile key M1, and a second file at
			// the same path with org appended must exist beside it.
			assertTrue(new String(java.nio.file.Files.readAllBytes(new File(xml).toPath())).contains("<mobilekey>M1</mobilekey>"));
			assertTrue(new File(xml + "org").exists());
		} finally {
			// Cursor and read-only handle are closed even when an assertion above fails.
			job.close();
			db.closeReadOnly();
		}
	}
}
