/*
 * Robolectric tests that drive the dispatch jobs screens against one DispatchFixture server shared
 * by the whole class. Each test writes jobs to the fixture and pulls them to the device, either
 * through the polling DispatchDataService that the main menu starts or through a direct
 * downloadDispatchData call. The jobs are then checked on the All, Agenda and Calendar tabs of
 * DispatchTabbedActivity. The fixture is created once before the class and stopped after it, while
 * close empties it after each test, so each test starts with no jobs. Calendar cells are found by
 * their text: the day of month, a newline, then the job count.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static com.renvorio.doforms.android.DispatchFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class DispatchCalendarActivityTest {
	// Shared by all tests: created in startServer, cleared in close after every test, and stopped
	// once in stopServer.
	private static DispatchFixture sServer;
	// Set only when a test builds the polling service itself; close destroys it so its controller
	// does not outlive the test.
	private ServiceController<DispatchDataService> mPolling;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new DispatchFixture();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@After
	public void close() throws Exception {
		// Screens are closed before the server is cleared, and the polling service last, so no
		// screen of this test is left open for the next.
		Screens.closeAll();
		sServer.clear();
		// Null for tests that download jobs directly and never build the service.
		if (mPolling != null) {
			mPolling.destroy();
		}
	}

	/** A device connected through the set-up screens to an account with dispatch_plus, two jobs for it on two days. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aDispatchPlusDeviceListsItsJobsUnderAllAgendaAndCalendarAndOpensOneFilledIn() throws Exception {
		// The account file turns on dispatch_plus, and the device file ties device M1 to the
		// mobile number and PIN that Screens.connect types below.
		sServer.write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nflavor=dispatch\nsetup.dispatch_plus=true\n");
		sServer.write("devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\n");
		Calendar today = Calendar.getInstance(), other = Calendar.getInstance();
		// The other day is the 15th, or the 16th when today is the 15th, so both jobs fall in the
		// same month on different days: on the 3rd Job 13 lands on the 15th, and on the 15th it
		// lands on the 16th.
		other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15);
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Each job runs from 09:00 to 10:00 on its day, written as yyyy-MM-dd plus a T time, in US
		// locale so the digits do not depend on the device language.
		sServer.job("SMS1", "Job 12", ymd.format(today.getTime()) + "T09:00:00", ymd.format(today.getTime()) + "T10:00:00");
		sServer.job("SMS2", "Job 13", ymd.format(other.getTime()) + "T09:00:00", ymd.format(other.getTime()) + "T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerPreferences.KEY_DISPATCH, "1").commit(); // jobs polled each second

		NavBarStyleMainActivity menu = Screens.connect("5551234567", "1234");
		// Three seconds of main-looper time give the menu room to start its services before the
		// started-service queue is read.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Drains every queued service start; only the DispatchDataService intent is built, created
		// and given a start command (no flags, start id 1), so polling really runs in the test.
		for (Intent s; (s = shadowOf(menu.getApplication()).getNextStartedService()) != null;) {
			if (s.getComponent().getClassName().equals(DispatchDataService.class.getName())) {
				mPolling = Robolectric.buildService(DispatchDataService.class, s).create().startCommand(0, 1);
			}
		}
		// Jobs (2) on the menu means both jobs were fetched, and the server has by then marked
		// each as Received.
		await(() -> find(menu.getWindow().getDecorView(), "Jobs (2)") != null);
		assertEquals("Received", sServer.job("SMS1").getProperty("dispatchStatus"));
		assertEquals("Received", sServer.job("SMS2").getProperty("dispatchStatus"));

		menu.getWindow().getDecorView().findViewWithTag("Jobs").performClick();
		// The menu embeds DispatchTabbedActivity as its current activity, and that screen in turn
		// embeds one list or calendar activity per tab.
		DispatchTabbedActivity jobs = (DispatchTabbedActivity) menu.getLocalActivityManager().getCurrentActivity();
		TabWidget tabs = jobs.getTabWidget();
		// Three tabs, in the order All, Agenda, Calendar; each caption must be found inside its
		// own tab view.
		assertEquals(3, tabs.getTabCount());
		String[] captions = { jobs.getString(R.string.dispatch_all_tab), jobs.getString(R.string.dispatch_agenda_tab),
				jobs.getString(R.string.dispatch_calendar_tab) };
		for (int i = 0; i < 3; i++) {
			assertNotNull(captions[i], find(tabs.getChildTabViewAt(i), captions[i]));
		}
		// All lists both jobs, whatever their day.
		DispatchListActivity all = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(all.getWindow().getDecorView(), "Job 12") != null && find(all.getWindow().getDecorView(), "Job 13") != null);
		tabs.getChildTabViewAt(1).performClick();
		DispatchListActivity agenda = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		// Agenda shows today's Job 12 only; Job 13, on the other day, must be absent.
		await(() -> find(agenda.getWindow().getDecorView(), "Job 12") != null);
		assertNull(find(agenda.getWindow().getDecorView(), "Job 13"));
		tabs.getChildTabViewAt(2).performClick();
		DispatchCalendarActivity calendar = (DispatchCalendarActivity) jobs.getLocalActivityManager().getCurrentActivity();
		// A cell reads the day, a newline, then the job count. For example, "15\n1" is one job on
		// the 15th; each of the two days holds exactly one job.
		String cell = today.get(Calendar.DAY_OF_MONTH) + "\n1", otherCell = other.get(Calendar.DAY_OF_MONTH) + "\n1";
		await(() -> find(calendar.getWindow().getDecorView(), cell) != null && find(calendar.getWindow().getDecorView(), otherCell) != null);
		// A tap on the other day's cell swaps the tab's activity for a list of that day, which
		// must show Job 13.
		find(calendar.getWindow().getDecorView(), otherCell).performClick();
		DispatchListActivity otherDay = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(otherDay.getWindow().getDecorView(), "Job 13") != null);

		// opening a job: its record comes down on the first tap; the second opens its form and asks for the location
		jobs.getTabWidget().getChildTabViewAt(0).performClick();
		// The list is read again from the local activity manager, because the tab switch replaced
		// the current activity.
		DispatchListActivity list = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(list.getWindow().getDecorView(), "Job 12") != null);
		row(list, "Job 12").performClick();
		// An empty status on Job 12's item marks its record as downloaded; the item is reached
		// through the row's position in the list view.
		await(() -> "".equals(((FormInstance) list.getListView().getItemAtPosition(list.getListView().getPositionForView(row(list, "Job 12"))))
				.getStatus()));
		row(list, "Job 12").performClick();
		// Started activities are keyed by class name, or by action when the intent names no
		// component, as the form entry intent does.
		Map<String, Intent> started = new HashMap<String, Intent>();
		// Each pass drains newly started activities into the map, and the wait ends once both the
		// permission screen and the form entry have been seen, in either order.
		await(() -> {
			for (Intent i; (i = shadowOf(menu.getApplication()).getNextStartedActivity()) != null;) {
				started.put(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName(), i);
			}
			return started.containsKey(RequestLocationPermissionActivity.class.getName()) && started.containsKey(CommonConsts.INTENT_FORM_ENTRY);
		});
		// The permission screen is built from its own intent. Its last request is granted on the
		// shadow and answered with a zero-filled array, and zero is PERMISSION_GRANTED for every
		// permission.
		RequestLocationPermissionActivity ask = Robolectric.buildActivity(RequestLocationPermissionActivity.class,
				started.get(RequestLocationPermissionActivity.class.getName())).setup().get();
		PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
		shadowOf(ask.getApplication()).grantPermissions(request.requestedPermissions);
		ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		Intent open = started.get(CommonConsts.INTENT_FORM_ENTRY);
		// The form entry intent carries only an action, so its activity class is resolved through
		// the package manager and the screen is built by reflection.
		String screen = menu.getPackageManager().resolveActivity(open, 0).activityInfo.name;
		Activity form = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), open).setup().get();
		View shown = form.getWindow().getDecorView();
		await(() -> find(shown, form.getString(R.string.next)) != null);
		// Next is pressed until a text field appears; that first field must already hold North
		// from the job's record.
		while (FormEntryWidgetsTest.find(shown, EditText.class) == null) {
			find(shown, form.getString(R.string.next)).performClick();
		}
		assertEquals("North", FormEntryWidgetsTest.find(shown, EditText.class).getText().toString());
		// Opening the form marks SMS1 Viewed on the server, while SMS2, never opened, stays
		// Received.
		await(() -> "Viewed".equals(sServer.job("SMS1").getProperty("dispatchStatus")));
		assertEquals("Received", sServer.job("SMS2").getProperty("dispatchStatus"));
	}

	/** The row of the list showing this text. */
	private static View row(DispatchListActivity list, String text) {
		// Climbs from the view showing the text until its parent is the list view itself, which
		// yields the row that takes the click. If the text is not on screen, v is null and
		// v.getParent() throws.
		View v = find(list.getWindow().getDecorView(), text);
		while (v.getParent() != list.getListView()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** A connected device with Job 12 downloaded on this day, its jobs screen on the Calendar tab. */
	private static DispatchTabbedActivity calendarWithJob12On(Calendar day) throws Exception {
		// Connects the device through the fixture without the set-up screens, then puts Job 12
		// from 09:00 to 10:00 on the given day.
		Context app = RuntimeEnvironment.getApplication();
		DispatchFixture.connect(app);
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
		sServer.job("SMS1", "Job 12", date + "T09:00:00", date + "T10:00:00");
		// With KEY_IMMEDIATELY_DOWNLOAD_DISPATCH on, the direct download must report 1, for the
		// single job.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());

		// The tab screen is built on its own rather than through the menu, then switched to the
		// tab tagged calendar_tab so that its current activity is the calendar.
		DispatchTabbedActivity jobs = Robolectric.buildActivity(DispatchTabbedActivity.class).setup().get();
		jobs.getTabHost().setCurrentTabByTag("calendar_tab");
		return jobs;
	}

	@Test
	public void theCalendarCountsTheJobOnItsDayAndTheDayOpensItsAgenda() throws Exception {
		Calendar day = Calendar.getInstance();
		// The same rule as in the first test: the 15th, or the 16th when today is the 15th.
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15);
		DispatchTabbedActivity jobs = calendarWithJob12On(day);
		DispatchCalendarActivity calendar = (DispatchCalendarActivity) jobs.getLocalActivityManager().getCurrentActivity();
		String cell = day.get(Calendar.DAY_OF_MONTH) + "\n1";
		await(() -> find(calendar.getWindow().getDecorView(), cell) != null);

		find(calendar.getWindow().getDecorView(), cell).performClick();
		// A tap on a day cell moves the tab host to agenda_tab, whose list then shows that day's
		// Job 12.
		assertEquals("agenda_tab", jobs.getTabHost().getCurrentTabTag());
		DispatchListActivity agenda = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(agenda.getWindow().getDecorView(), "Job 12") != null);
	}

	@Test
	public void aJobOfTheMonthShownKeepsItsCountWhenTheJobsChange() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Calendar day = Calendar.getInstance();
		// Setting day 15 before adding the month keeps add from clamping at month end: from the
		// 31st, the date becomes the 15th of next month and not a shorter month's last day.
		day.set(Calendar.DAY_OF_MONTH, 15);
		day.add(Calendar.MONTH, 1);
		DispatchTabbedActivity jobs = calendarWithJob12On(day);
		DispatchCalendarActivity calendar = (DispatchCalendarActivity) jobs.getLocalActivityManager().getCurrentActivity();
		// The job lies in next month, so one press of > must bring its cell "15\n1" into view.
		find(calendar.getWindow().getDecorView(), ">").performClick();
		await(() -> find(calendar.getWindow().getDecorView(), "15\n1") != null);

		// the dispatch list changed, as the polling service tells it
		app.sendBroadcast(new Intent("com.renvorio.doforms.android.services.displayevent"));
		// Idling lets the broadcast receiver run. The cell must still read "15\n1" afterwards, so
		// the refresh keeps the month that was being shown.
		ShadowLooper.idleMainLooper();
		assertNotNull(find(calendar.getWindow().getDecorView(), "15\n1"));
	}
}
