/*
 * Robolectric tests of the dispatch recall flow. Before each test, a job is downloaded from the
 * shared DispatchFixture server, the server recalls it in Jane's name, and one recall poll queues
 * it. Each test then opens the notice through showAcknowlegdeMessage, checks that the dialog names
 * Jane, and accepts it. Whether the job is the record being edited decides the outcome: an idle
 * job is deleted with its file, while an edited one is kept and marked dispatch_recalled.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;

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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DispatchRecallActivityTest {
	private static DispatchFixture sServer;
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * The instance path of SMS1, read right after download, so the file can be checked after the
	 * recall.
	 */
	private String mJob;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new DispatchFixture();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/** A received job the server then recalls; the next poll queues the recall. */
	@Before
	public void recallAReceivedJob() throws Exception {
		sServer.clear();
		DispatchFixture.connect(mApp);
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());
		mJob = stored("path");
		sServer.recall("SMS1", "Jane");
		// The first recall poll queues one recall; a second returning 0 shows the same recall is
		// not queued twice.
		assertEquals(1, CommonUtils.getInstance().downloadRecallDispatchData());
		assertEquals(0, CommonUtils.getInstance().downloadRecallDispatchData());
	}

	@Test
	public void anAcknowledgedRecallRemovesTheJob() throws Exception {
		DispatchRecallActivity recall = acknowledge();

		await(() -> "true".equals(sServer.job("SMS1").getProperty("recallAcknowledged")));
		await(recall::isFinishing);
		// stored returns null once no dispatch row has the SMS1 key.
		assertEquals(null, stored("path"));
		assertFalse(new File(mJob).exists());
		assertTrue(CommonUtils.getInstance().getNotFailedDispatchRecallRecords(mApp).isEmpty());
	}

	@Test
	public void theJobOpenInTheFormIsKeptAndMarkedRecalled() throws Exception {
		// Marking SMS1 as the record being edited makes the acknowledged recall keep the row and
		// its file, with status dispatch_recalled.
		CommonUtils.getInstance().setCurrentEditRecordKey(mApp, "SMS1");
		DispatchRecallActivity recall = acknowledge();

		await(recall::isFinishing);
		assertEquals("dispatch_recalled", stored("status"));
		assertTrue(new File(mJob).exists());
	}

	/** The notice the main menu opens for a queued recall, acknowledged. */
	private DispatchRecallActivity acknowledge() {
		CommonUtils.getInstance().showAcknowlegdeMessage(mApp);
		// The notice started by showAcknowlegdeMessage is the next activity started on the
		// application; its intent is built into a DispatchRecallActivity.
		Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		DispatchRecallActivity recall = Robolectric.buildActivity(DispatchRecallActivity.class, notice).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must name Jane, who recalled the job; its positive button acknowledges the
		// recall.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Jane"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return recall;
	}

	private String stored(String column) {
		FileDbAdapter db = new FileDbAdapter(mApp);
		db.openReadOnly();
		Cursor c = db.fetchDispatchBySmsKey("SMS1");
		try {
			// Returns the given column of the SMS1 dispatch row, or null when no row matches; the
			// cursor and the read-only database are closed even when the read fails.
			return c.getCount() == 0 ? null : c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
			db.closeReadOnly();
		}
	}
}
