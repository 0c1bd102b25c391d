/*
 * Robolectric tests of the Geotab login screen opened from the settings, against a server started
 * once on port 443 over a temporary store listing two fleet users. Before each test, Geotab
 * add-ins are turned on, the settings screen is built, and its log in/out preference is clicked,
 * which queues GeotabAuthActivity for a result. login fills in the user, the password and the
 * database fleet, then presses the button. A good login is awaited until the screen finishes,
 * while a refused one shows a toast and leaves the screen open and the device logged out.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GeotabUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.preferences.ServerPreferencesTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class GeotabAuthActivityTest {
	private static File store;
	private static Server backend;
	private Application app;
	private ServerPreferences settings;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		File users = new File(store, "geotab/users.properties");
		users.getParentFile().mkdirs();
		// Users are keyed as database/user. driver2's password has non-ASCII letters, and
		// Files.writeString writes them as UTF-8.
		Files.writeString(users.toPath(), "fleet/driver1=s3cret\nfleet/driver2=gr\u00fc\u00dfe\n");
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void openLoginFromSettings() {
		app = RuntimeEnvironment.getApplication();
		CustomLayoutUtils.getInstance().setCustomBoolean(app, CustomLayoutUtils.GEOTAB_ADD_INS, "true");
		settings = Robolectric.buildActivity(ServerPreferences.class).setup().get();
		ServerPreferencesTest.click(settings, settings.findPreference(ServerPreferences.KEY_GEOTAB_LOG_IN_OUT));
	}

	@Test
	public void aGeotabLoginIsCheckedByTheServerAndShownInTheSettings() throws Exception {
		ActivityController<GeotabAuthActivity> login = login("driver1", "s3cret");
		waitUntilFinished(login.get());
		// RESULT_OK, an authenticated state and stored credentials naming the fleet database show
		// that the server accepted the login.
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		assertTrue(GeotabUtils.getInstance().isAuthenticated(app));
		assertEquals("fleet", new JSONObject(GeotabUtils.getInstance().getGeotabAuth(app)).getJSONObject("credentials")
				.getString("database"));

		// Hands the login's result back to the settings screen, which then shows the user as
		// summary and retitles the preference to log out.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("driver1", settings.findPreference(ServerPreferences.KEY_GEOTAB_USER).getSummary());
		assertEquals(settings.getString(R.string.geotab_pref_log_out),
				settings.findPreference(ServerPreferences.KEY_GEOTAB_LOG_IN_OUT).getTitle());
	}

	@Test
	public void aPasswordWithAccentsReachesTheServerAsTyped() throws Exception {
		ActivityController<GeotabAuthActivity> login = login("driver2", "gr\u00fc\u00dfe");
		waitUntilFinished(login.get());
		assertTrue(GeotabUtils.getInstance().isAuthenticated(app));
	}

	@Test
	public void aWrongPasswordShowsTheServerMessageAndStaysLoggedOut() throws Exception {
		ActivityController<GeotabAuthActivity> login = login("driver1", "guess");
		// Up to 2400 turns of 50 ms, about two minutes, waiting for a toast; idling the main
		// looper on each turn lets posted work run.
		for (int i = 0; i < 2400 && ShadowToast.getLatestToast() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals("Incorrect login credentials", toastText());
		assertFalse(login.get().isFinishing());
		assertFalse(GeotabUtils.getInstance().isAuthenticated(app));
	}

	@Test
	public void anEmptyUserNameIsAskedForBeforeAnyRequest() {
		ActivityController<GeotabAuthActivity> login = login("", "s3cret");
		// One idle is enough, because the empty name is refused before any request, with the
		// required-field message naming the user-name label.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.geotab_required_error_msg, app.getString(R.string.geotab_user_name)),
				toastText());
		assertFalse(login.get().isFinishing());
	}

	private ActivityController<GeotabAuthActivity> login(String user, String password) {
		// peek leaves the intent queued, so the settings screen can still take it as its result in
		// the first test.
		Intent next = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(GeotabAuthActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<GeotabAuthActivity> login = Robolectric.buildActivity(GeotabAuthActivity.class, next).setup();
		((EditText) login.get().findViewById(R.id.geotab_user_name)).setText(user);
		((EditText) login.get().findViewById(R.id.geotab_password)).setText(password);
		((EditText) login.get().findViewById(R.id.geotab_database)).setText("fleet");
		// The database field is always fleet, the part before the slash in users.properties.
		login.get().findViewById(R.id.geotab_login_button).performClick();
		return login;
	}

	private static String toastText() {
		// Reads the text from the toast's own view through R.id.message.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	private static void waitUntilFinished(Activity activity) throws InterruptedException {
		// The same cap as for the toast: 2400 turns of 50 ms, after which the screen must be
		// finishing.
		for (int i = 0; i < 2400 && !activity.isFinishing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(activity.isFinishing());
	}
}
