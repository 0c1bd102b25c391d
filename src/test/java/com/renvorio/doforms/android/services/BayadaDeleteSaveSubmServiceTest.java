/*
 * Checks that the clean-up service keeps saved submissions when the device settings server gives a
 * delete interval of 0. Creating the service fetches the interval and stores it in shared
 * preferences; the test waits for that store before starting the clean-up command, then checks the
 * saved file still exists.
 */
package com.renvorio.doforms.android.services;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvorio.doforms.android.RecordsFixture;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The partner's clean-up of saved submissions, after the hours the device settings server gives. */
@RunWith(RobolectricTestRunner.class)
public class BayadaDeleteSaveSubmServiceTest {
	/**
	 * One records server for the whole class, stopped after its last test.
	 */
	private static RecordsFixture server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void savedSubmissionsStayWhenTheServerGivesNoDeleteInterval() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, false);
		// an administrator's device (RoleID 1 in the device register's settings) sees every caregiver's records
		app.getSharedPreferences("CommonUtilsPrefs", Context.MODE_PRIVATE).edit().putString("device_settings", "{\"RoleID\":\"1\"}").commit();
		// The device settings answer whose delete interval is 0.
		server.write("static/api/DeviceSettingApi", "[{\"autoDelSubmissionClientTerminal\":\"0\"}]");
		// Saves an incomplete submission on disk and returns its file path, checked at the end.
		String path = RecordsFixture.save(app, "Saved_1", "instance", "incomplete", "", "East");
		SharedPreferences interval = app.getSharedPreferences(BayadaDeleteSaveSubmService.BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, Context.MODE_PRIVATE);

		ServiceController<BayadaDeleteSaveSubmService> service = Robolectric.buildService(BayadaDeleteSaveSubmService.class).create();
		try {
			// The interval is stored under a key equal to the preferences name; waiting for "0"
			// makes sure the fetch finished before the clean-up runs.
			RecordsFixture.await(() -> "0".equals(interval.getString(BayadaDeleteSaveSubmService.BAYADA_DELETE_SAVED_SUBM_PREFS_NAME, null)));
			service.startCommand(0, 1);
		} finally {
			service.destroy();
		}
		// With interval 0, the clean-up leaves the saved file in place.
		assertTrue(new File(path).exists());
	}
}
