/*
 * Checks the push path for a recall. The app first downloads one job from the DispatchFixture
 * server, and the server then marks that job as recalled. A push start of MyFirebaseMessageService
 * naming the job's request id must store a recall record for it and open DispatchRecallActivity.
 * The fixture is shared by the class. The download goes directly through CommonUtils so the job
 * exists locally before the recall arrives.
 */
package com.renvorio.doforms.android.services;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.activities.DispatchRecallActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessageServiceTest {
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
	public void aStatusRequestAnsweredWithARecallQueuesItAndAsksTheUser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DispatchFixture.connect(app);
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		// One job was queued on the server, so the download is expected to report 1.
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());
		sServer.recall("SMS1", "Jane");

		// The intent carries from and reqID extras the way a push start would, with reqID matching
		// the downloaded job's key.
		Robolectric.buildService(MyFirebaseMessageService.class, new Intent().putExtra("from", "push").putExtra("reqID", "SMS1"))
				.create().startCommand(0, 1);

		await(() -> CommonUtils.getInstance().getNotFailedDispatchRecallRecords(app).containsKey("SMS1"));
		// The recall record keeps the name the server gave as the one who recalled the job.
		assertEquals("Jane", CommonUtils.getInstance().getNotFailedDispatchRecallRecords(app).get("SMS1").getRecallBy());
		// The wait uses peek so the started intent is still queued for getNextStartedActivity
		// below.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(DispatchRecallActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
