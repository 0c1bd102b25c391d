/*
 * Tests the ServerPreferences settings screen and the MobileSettings rules that feed it. Before
 * each test a mobile record is written to the file database so the phone number and PIN summaries
 * have values. Tests open the screen under Robolectric, apply settings pushed as JSON, and read
 * the stored values back from the default shared preferences.
 */
package org.raltalor.collect.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerPreferencesTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		FileDbAdapter fda = new FileDbAdapter(app);
		fda.open();
		fda.updateMobile("5551234", "1234", "Bob", "M1");
		fda.close();
	}

	@Test
	public void theSettingsScreenShowsItsPreferencesAndAChangedSettingIsReadBack() {
		ServerPreferences screen = open().get();
		assertEquals("5551234", screen.findPreference(ServerPreferences.KEY_PHONENUMBER).getSummary().toString());
		// The PIN is not shown; its summary is masked as four asterisks.
		assertEquals("****", screen.findPreference(ServerPreferences.KEY_PIN).getSummary().toString());
		assertTrue(screen.findPreference(ServerPreferences.KEY_TRACKING_ACC) instanceof NumberPickerPreference);
		assertTrue(screen.findPreference(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl) instanceof EditTextIntegerPreference);
		assertNotNull(screen.findPreference(ServerPreferences.KEY_SENDSUPPORTLOG));
		// The check-for-updates flag starts true, and clicking the skip preference through the
		// list flips it to false.
		assertTrue(MobileSettings.isCheckForUpdatesOnStartup(app));

		click(screen, screen.findPreference(ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP));
		assertFalse(MobileSettings.isCheckForUpdatesOnStartup(app));
	}

	@Test
	public void anAdminLockedCategoryDisablesItsSettings() throws Exception {
		// With BEHAVIOR_ALLOW_USER false, the tracking-accuracy and retry-interval preferences are
		// disabled while portrait mode stays editable, so the lock applies only to some settings.
		MobileSettings.applyMobileSettingsChanged(new JSONObject().put(MobileSettings.BEHAVIOR_ALLOW_USER, false), app);
		ServerPreferences screen = open().get();
		assertFalse(screen.findPreference(ServerPreferences.KEY_TRACKING_ACC).isEnabled());
		assertFalse(screen.findPreference(ServerPreferences.KEY_RETRY_INTERVAl).isEnabled());
		assertTrue(screen.findPreference(ServerPreferences.KEY_PORTRAIT_MODE).isEnabled());
	}

	@Test
	public void aServerSettingIsAppliedOnlyWithANewerVersion() throws Exception {
		// Each setting is paired with a key of the same name plus Ver. A value is applied only
		// when that version is newer than the one last applied.
		JSONObject push = new JSONObject().put(MobileSettings.BEHAVIOR_ALLOW_USER, true)
				.put(MobileSettings.BEHAVIOR_TRACKING, "180").put(MobileSettings.BEHAVIOR_TRACKING + "Ver", 2)
				.put(MobileSettings.BEHAVIOR_ACCURACY, "200").put(MobileSettings.BEHAVIOR_ACCURACY + "Ver", 2)
				.put(MobileSettings.BEHAVIOR_SPEED_UNIT, "km/h").put(MobileSettings.BEHAVIOR_SPEED_UNIT + "Ver", 2)
				.put(MobileSettings.BEHAVIOR_TRACKING_2_START, "08:00").put(MobileSettings.BEHAVIOR_TRACKING_2_START + "Ver", 2);
		MobileSettings.applyMobileSettingsChanged(push, app);
		// Tracking is kept as a string and accuracy as an int, and a speed unit of km/h is stored
		// as 0.
		assertEquals("180", prefs.getString(ServerPreferences.KEY_TRACKING, "0"));
		assertEquals(200, prefs.getInt(ServerPreferences.KEY_TRACKING_ACC, 0));
		assertEquals(0, prefs.getInt(ServerPreferences.KEY_SPEED_UNIT, 1));
		// A second tracking window starting at 08:00, sent with no end, appears in the schedule
		// string as 2,08:00,24:00,0.
		assertTrue(prefs.getString(ServerPreferences.KEY_TRACKING_SCHEDULE, "").contains("2,08:00,24:00,0"));
		// Applying a tracking change also sends a broadcast whose tracking-event extra is true.
		Intent event = shadowOf(app).getBroadcastIntents().get(0);
		assertTrue(event.getBooleanExtra("com.renvorio.doforms.android.services.trackingevent", false));

		// the same version again, and a change without a version, are skipped
		MobileSettings.applyMobileSettingsChanged(push.put(MobileSettings.BEHAVIOR_TRACKING, "0"), app);
		MobileSettings.applyMobileSettingsChanged(new JSONObject().put(MobileSettings.BEHAVIOR_ALLOW_USER, true)
				.put(MobileSettings.BEHAVIOR_ACCURACY, "300"), app);
		assertEquals("180", prefs.getString(ServerPreferences.KEY_TRACKING, "0"));
		assertEquals(200, prefs.getInt(ServerPreferences.KEY_TRACKING_ACC, 0));

		// Raising the tracking version to 3 lets through the value 0 that version 2 blocked.
		MobileSettings.applyMobileSettingsChanged(push.put(MobileSettings.BEHAVIOR_TRACKING + "Ver", 3), app);
		assertEquals("0", prefs.getString(ServerPreferences.KEY_TRACKING, "1"));
	}

	@Test
	public void theIntegerAndNumberPickerSettingsKeepWholeNumbers() {
		// The accuracy is first stored as the string 250. Opening the screen rewrites it as the
		// int 250; otherwise getInt would throw ClassCastException on a string.
		prefs.edit().putString(ServerPreferences.KEY_TRACKING_ACC, "250").commit();
		ServerPreferences screen = open().get();
		assertEquals(250, prefs.getInt(ServerPreferences.KEY_TRACKING_ACC, 0));

		EditTextIntegerPreference minutes = (EditTextIntegerPreference) screen.findPreference(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl);
		minutes.setText("15");
		assertEquals("15", prefs.getString(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl, null));
		// A value of 0 is stored and shown as an empty string.
		minutes.setText("0");
		assertEquals("", prefs.getString(ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl, null));
		assertEquals("", minutes.getText());
	}

	private ActivityController<ServerPreferences> open() {
		return Robolectric.buildActivity(ServerPreferences.class).setup();
	}

	/** A tap on the preference's row in the settings list. */
	public static void click(ServerPreferences screen, Preference pref) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("not on the screen: " + pref.getKey());
	}
}
