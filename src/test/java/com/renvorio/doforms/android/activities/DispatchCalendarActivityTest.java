package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.DispatchFixture.await;
import static com.renvorio.doforms.android.DispatchFixture.find;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.DispatchFixture;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class DispatchCalendarActivityTest {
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
	public void theCalendarCountsTheJobOnItsDayAndTheDayOpensItsAgenda() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DispatchFixture.connect(app);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15);
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
		sServer.job("SMS1", "Job 12", date + "T09:00:00", date + "T10:00:00");
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(ServerPreferences.KEY_IMMEDIATELY_DOWNLOAD_DISPATCH, true).commit();
		assertEquals(1, CommonUtils.getInstance().downloadDispatchData());

		DispatchTabbedActivity jobs = Robolectric.buildActivity(DispatchTabbedActivity.class).setup().get();
		jobs.getTabHost().setCurrentTabByTag("calendar_tab");
		DispatchCalendarActivity calendar = (DispatchCalendarActivity) jobs.getLocalActivityManager().getCurrentActivity();
		String cell = day.get(Calendar.DAY_OF_MONTH) + "\n1";
		await(() -> find(calendar.getWindow().getDecorView(), cell) != null);

		find(calendar.getWindow().getDecorView(), cell).performClick();
		assertEquals("agenda_tab", jobs.getTabHost().getCurrentTabTag());
		DispatchListActivity agenda = (DispatchListActivity) jobs.getLocalActivityManager().getCurrentActivity();
		await(() -> find(agenda.getWindow().getDecorView(), "Job 12") != null);
	}
}
