/*
 * Tests the CommonUtils dispatch downloads against a shared DispatchFixture server.
 * downloadDispatchData and downloadDispatchEntries return counts that are checked as 0 or 1. The
 * fixture's job status and the local dispatch table are then read back to see what changed. The
 * fixture starts once per class and is cleared and reconnected before each test. The helper stored
 * reads one column of the local row for a job key.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.renvorio.doforms.android.DispatchFixture;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dispatch downloads the poll and the job list run. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsDispatchTest {
	/**
	 * Shared by both tests; connect clears it so each test starts with nothing published.
	 */
	private static DispatchFixture sServer;
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * The instance from getInstance, used for every call in the test.
	 */
	private final CommonUtils mUtils = CommonUtils.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new DispatchFixture();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void connect() throws Exception {
		sServer.clear();
		DispatchFixture.connect(mApp);
	}

	@Test
	public void noJobsOn404AndAJobWaitsUntilItsFormIsOnTheMobile() throws Exception {
		// Nothing is published yet, so both downloads report 0.
		assertEquals(0, mUtils.downloadDispatchData());
		assertEquals(0, mUtils.downloadDispatchEntries("test", null));

		sServer.form("F2", "Delivery");
		sServer.job("SMS2", "F2", "Drop 4", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		// Downloaded before reconnecting, the job is skipped: 0 is returned and its server status
		// stays empty.
		assertEquals(0, mUtils.downloadDispatchData());
		assertEquals("", sServer.job("SMS2").getProperty("dispatchStatus", ""));

		// Connecting again after the form was published lets the same download take the job. The
		// server marks it Received while the local status column stays empty.
		DispatchFixture.connect(mApp);
		assertEquals(1, mUtils.downloadDispatchData());
		assertEquals("Received", sServer.job("SMS2").getProperty("dispatchStatus"));
		assertEquals("", stored("SMS2", FileDbAdapter.KEY_STATUS));
	}

	@Test
	public void aListedJobWhoseRecordCannotBeHadStaysToBeDownloaded() throws Exception {
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		// The job is stored locally as Received, with the record URL as its file path.
		assertEquals(1, mUtils.downloadDispatchEntries("test", null));
		assertEquals("Received", stored("SMS1", FileDbAdapter.KEY_STATUS));
		assertTrue(stored("SMS1", FileDbAdapter.KEY_FILEPATH).startsWith("https://records-server.example/record?id=SMS1"));

		sServer.clear();
		// After the server is cleared, a download aimed at the stored row id takes nothing.
		assertEquals(0, mUtils.downloadDispatchEntries("test", stored("SMS1", "_id")));

		// The row keeps Received and the dispatch queue stays empty, so the job is neither dropped
		// nor queued.
		assertEquals("Received", stored("SMS1", FileDbAdapter.KEY_STATUS));
		assertTrue(mUtils.getDispatchQueue().isEmpty());
	}

	/**
	 * Returns the named column of the row with this job key, or null when no row exists. The
	 * cursor and the read-only handle are closed in finally even if the lookup throws.
	 */
	private String stored(String smsKey, String column) {
		FileDbAdapter db = new FileDbAdapter(mApp);
		db.openReadOnly();
		Cursor c = db.fetchDispatchBySmsKey(smsKey);
		try {
			return c.getCount() == 0 ? null : c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
			db.closeReadOnly();
		}
	}
}
