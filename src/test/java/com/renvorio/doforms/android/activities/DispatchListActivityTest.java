/*
 * Robolectric tests of the dispatch job list. One test follows a job from the server's poll to the
 * Jobs tab and into its form; the other rejects a job downloaded directly. A DispatchFixture
 * server is shared by the class, and before every test it is cleared and the device reconnected.
 * After each test, the polling service and the set-up and menu screens are torn down when they
 * were built.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static com.renvorio.doforms.android.DispatchFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class DispatchListActivityTest {
	private static DispatchFixture sServer;
	private ServiceController<DispatchDataService> mPolling;
	// The set-up and menu controllers are set only by the polled-job test, and always together.
	private ActivityController<StartUpSignUpActivity> mStart;
	private ActivityController<NavBarStyleMainActivity> mMenu;
	// The Robolectric application of the running test, read as each test instance is built.
	private final Context mApp = RuntimeEnvironment.getApplication();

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

	@After
	public void close() {
		if (mPolling != null) {
			mPolling.destroy();
		}
		if (mStart != null) {
			// A non-null mStart is taken to mean mMenu exists too, since both are set in that
			// order; the menu is torn down before the start screen that led to it.
			mMenu.pause().stop().destroy();
			mStart.pause().stop().destroy();
		}
	}

	@Test
	public void aPolledJobShowsUnderJobsAndOpeningItMarksItViewed() throws Exception {
		sServer.job("SMS1", "Job 12", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(ServerPreferences.KEY_DISPATCH, "1").commit();
		mStart = Registered.start();
		mMenu = Registered.mainMenu(Registered.nextStarted(mStart.get()));
		NavBarStyleMainActivity menu = mMenu.get();
		Intent service;
		// Skips queued service starts until the DispatchDataService one. If none is queued,
		// service becomes null and getComponent throws.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!DispatchDataService.class.getName().equals(service.getComponent().getClassName()));
		// startCommand(0, 1): no flags and start id 1, so the service begins polling at the
		// one-second interval set above.
		mPolling = Robolectric.buildService(DispatchDataService.class, service).create().startCommand(0, 1);

		// Jobs (1) appears on the menu once the poll has fetched the job, which the server then
		// shows as Received.
		await(() -> find(menu.getWindow().getDecorView(), "Jobs (1)") != null);
		assertEquals("Received", sServer.job("SMS1").getProperty("dispatchStatus"));
		menu.getWindow().getDecorView().findViewWithTag("Jobs").performClick();
		TabActivity jobs = (TabActivity) menu.getLocalActivityManager().getCurrentActivity();
		DispatchListActivity list = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(list.getWindow().getDecorView(), "Job 12") != null);

		// the first tap downloads the job's record, the next one opens it
		list.getListView().getChildAt(0).performClick();
		// An empty status on the first row marks the record as downloaded, and only after that
		// does the second tap open the job.
		await(() -> "".equals(row(list).getStatus()));
		list.getListView().getChildAt(0).performClick();
		await(() -> "Viewed".equals(sServer.job("SMS1").getProperty("dispatchStatus")));
		// the status location's permission screen, started from the status task's thread, may come first
		Intent form = shadowOf(list).getNextStartedActivity();
		// Only the form entry intent is expected to carry an action, so every started intent
		// without one is passed over.
		while (form.getAction() == null) {
			form = shadowOf(list).getNextStartedActivity();
		}
		// The form opened must be the row's own instance, and the form file it names must exist on
		// disk.
		assertEquals(row(list).getInstancePath(), form.getStringExtra("instancepath"));
		assertTrue(new File(form.getStringExtra("formpath")).exists());
	}

	@Test
	public void rejectingAJobTellsTheServerAndRemovesIt() throws Exception {
		sServer.job("SMS2", "Job 13", "2024-03-04T09:00:00", "2024-03-04T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		// Here the job is downloaded directly instead of polled, so the list built next shows it
		// in the first row without any waiting.
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());
		DispatchListActivity list = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
		// The instance's folder is kept so the test can check that rejecting deletes it.
		File folder = new File(row(list).getInstancePath()).getParentFile();

		((CheckBox) list.getListView().getChildAt(0).findViewById(R.id.twolinecheckbox)).performClick();
		// Reject acts on the checked rows, so the first row's checkbox is ticked before the button
		// is pressed.
		list.findViewById(R.id.reject_sort_button).performClick();

		await(() -> "Rejected".equals(sServer.job("SMS2").getProperty("dispatchStatus")));
		await(() -> list.getListView().getCount() == 0);
		assertFalse(folder.exists());
	}

	private static FormInstance row(DispatchListActivity list) {
		// The first list item as a FormInstance; each test here has exactly one job listed.
		return (FormInstance) list.getListView().getItemAtPosition(0);
	}
}
