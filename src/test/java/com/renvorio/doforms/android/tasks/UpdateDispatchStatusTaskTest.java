/*
 * Tests that UpdateDispatchStatusTask reports each dispatch status change it sends to a local
 * DispatchFixture server. One fixture serves the whole class: it starts once, stops after the last
 * test, and is cleared before each test. Each test then connects the app to it, publishes one job
 * and downloads it with immediate download on. A new task is wired to a Screen listener each time.
 * The tests call doInBackground directly on the test thread and assert on the list it returns.
 */
package com.renvorio.doforms.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.activities.DispatchRecallActivity;
import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateDispatchStatusTaskTest {
	/**
	 * Shared by every test; receiveAJob clears it first so jobs from an earlier test do not carry
	 * over.
	 */
	private static DispatchFixture sServer;
	private final Context mApp = RuntimeEnvironment.getApplication();
	private UpdateDispatchStatusTask mTask;

	/** The screen waiting for the answers; the task reads the database through it. */
	static class Screen extends ContextWrapper implements UpdateStatusDispatchListener {
		/**
		 * Holds the list last given to updateStatusComplete and stays null until then; the tests
		 * read doInBackground's return value instead.
		 */
		ArrayList<String[]> mResult;

		Screen(Context base) {
			super(base);
		}

		public void updateStatusComplete(ArrayList<String[]> result) {
			mResult = result;
		}

		/**
		 * Progress is ignored because only the final result is asserted.
		 */
		public void progressUpdate(int index, int total) {
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new DispatchFixture();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void receiveAJob() throws Exception {
		sServer.clear();
		DispatchFixture.connect(mApp);
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		// Immediate download is turned on before downloadDispatchData, which must return 1 for the
		// single job published above.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());
		mTask = new UpdateDispatchStatusTask();
		// Endpoint the task is told to post status updates to.
		mTask.setDispatchServer("https://dispatch-server.example/updateDispatchStatus");
		// A new Screen wrapping the application each test, so no result from an earlier test is
		// still held.
		mTask.setUpdateStatusListener(new Screen(mApp));
	}

	@Test
	public void eachStatusTheServerTakesIsReportedSuccessfulAndAJobItDeletedAsDeleted() {
		// Each argument packs fields separated by "::": record path, job key, new status, record
		// name and a last field. The first names the job published in setup; the second names a
		// job the server was never given.
		ArrayList<String[]> result = mTask.doInBackground("/x/Job 12.xml::SMS1::Completed::Job 12::M1",
				"/x/Job 9.xml::SMS9::Completed::Job 9::M1");

		// Rows come back in argument order with the outcome at index 1. The server-side status
		// confirms the update really reached the job.
		assertEquals("Successful", result.get(0)[1]);
		assertEquals("Completed", sServer.job("SMS1").getProperty("dispatchStatus"));
		// For the unknown job, index 1 is the deleted-record action and index 2 the message shown
		// for it.
		assertEquals(UpdateDispatchStatusTask.ACTION_RECORD_DELETED, result.get(1)[1]);
		assertEquals("Server: Record has been deleted in server", result.get(1)[2]);
	}

	@Test
	public void aRecalledJobIsQueuedForAcknowledgementInsteadOfUpdated() throws Exception {
		// The server marks the job recalled, naming who recalled it, before the task runs.
		sServer.recall("SMS1", "Jane");

		ArrayList<String[]> result = mTask.doInBackground("/x/Job 12.xml::SMS1::Completed::Job 12::M1");

		// A recalled job yields no result row, and its server status stays Received, the value it
		// got when downloaded in setup.
		assertTrue(result.isEmpty());
		assertEquals("Received", sServer.job("SMS1").getProperty("dispatchStatus"));
		// The recall is stored as JSON under the job key. The recaller comes from the server, and
		// the record name from the task argument.
		JSONObject recall = new JSONObject(mApp.getSharedPreferences("DISPATCH_RECALL_PREFS_NAME", 0).getString("SMS1", "{}"));
		assertEquals("Jane", recall.getString("recalledBy"));
		assertEquals("Job 12", recall.getString("recordName"));
		// The task then starts DispatchRecallActivity, which the shadow application records.
		assertEquals(DispatchRecallActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
