/*
 * Drives the Send tab's pending list against a records server fixture, end to end. A record saved
 * as pending shows as one row. Select all then Send now starts InstanceUploaderActivity. That
 * uploader is run until it finishes, and the server must then hold the record as complete. Its
 * result is handed back to the list, which must then be empty after a restart.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.powereqmobile.android.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Send tab's pending list: records waiting for a retry, sent now by the user. */
@RunWith(RobolectricTestRunner.class)
public class PendingInstanceChooserListTest {
	/**
	 * Shared by every test of the class; started once before them and stopped once after.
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
	public void aPendingRecordIsSentNowAndLeavesTheList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RecordsFixture.connect(app, false);
		// Saves one record in the pending state, so the list built next has exactly one row.
		RecordsFixture.save(app, "Inspection_1", "pending", "complete", "", "South");

		// setup() runs create, start, postCreate and resume, so the list is filled before it is
		// read.
		ActivityController<PendingInstanceChooserList> screen = Robolectric.buildActivity(PendingInstanceChooserList.class).setup();
		PendingInstanceChooserList list = screen.get();
		assertEquals(1, list.getListView().getCount());
		// The stop-sending button carries the pending_stop_sending caption on this screen.
		assertEquals(list.getString(R.string.pending_stop_sending), ((Button) list.findViewById(R.id.stop_sending_button)).getText().toString());
		list.findViewById(R.id.select_all_button).performClick();
		list.findViewById(R.id.send_now_button).performClick();
		// The send intent is taken before pausing, because the list only records it; nothing is
		// launched by Robolectric.
		Intent send = shadowOf(list).getNextStartedActivity();
		// Paused and stopped as on a device, where the uploader covers the list.
		screen.pause().stop();
		assertEquals(InstanceUploaderActivity.class.getName(), send.getComponent().getClassName());
		// Granted before the uploader is built, so a permission check during its setup finds it
		// held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class, send).setup().get();
		// Waits until the uploader finishes on its own, which ends the upload.
		RecordsFixture.await(uploader::isFinishing);

		assertEquals(1, server.records().length);
		// The record reaches the server with its status property complete, not pending.
		assertEquals("complete", server.record(server.records()[0].getName()).getProperty("status"));
		// The uploader's result is fed back by hand, as the framework would do on return.
		shadowOf(list).receiveResult(send, shadowOf(uploader).getResultCode(), shadowOf(uploader).getResultIntent());
		// Restart and resume reload the list, which the sent record must have left.
		screen.restart().resume();
		assertEquals(0, list.getListView().getCount());
	}
}
