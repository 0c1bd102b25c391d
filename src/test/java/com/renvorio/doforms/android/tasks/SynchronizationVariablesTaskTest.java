/*
 * Tests keeping user variables the same on the device and on a RecordsFixture server. VARIABLES
 * seeds two editable, synced text variables, V1 and V2, on the server. Before each test, the
 * account and device files are rewritten and the device connects. The first test drives the My
 * Info tab: it edits V1 and sends it up, while a newer V2 held in the device file comes down. The
 * second test changes V1 locally and uploads a saved record, after which the server holds the new
 * value and nothing is left marked unsynced.
 */
package com.renvorio.doforms.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renvorio.doforms.android.RecordsFixture;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.RealTabs;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** User variables kept the same on the mobile and the server: changed ones go up, newer server values come down. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationVariablesTaskTest {
	/**
	 * Both variables have Edit and Sync set to "true"; their seeded values are T-1 and Depot-1.
	 */
	private static final String VARIABLES = "[{\"Caption\":\"Truck\",\"Hint\":\"\",\"DataName\":\"truck\",\"Type\":\"text\",\"ID\":\"V1\","
			+ "\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"T-1\"},{\"Caption\":\"Depot\",\"Hint\":\"\",\"DataName\":"
			+ "\"depot\",\"Type\":\"text\",\"ID\":\"V2\",\"Ask\":\"false\",\"Edit\":\"true\",\"Sync\":\"true\",\"Value\":\"Depot-1\"}]";
	private static RecordsFixture server;
	private Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RecordsFixture();
		server.write("accounts/Acme/variables.json", VARIABLES);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The device connects to Acme (variables on, the values seeded on the server); the connect answer carries the variables. */
	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Rewritten before each connect with the variables flag on, under the key as written, so
		// that each test starts from the same account and device files.
		server.write("accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nsetup.varaiables=true\n");
		server.write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		Registered.connect();
	}

	@Test
	@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
	public void myInfoShowsTheSeededValuesAnEditGoesUpAndTheOfficesNewerValueComesDown() throws Exception {
		// Overrides the device file so the server holds Depot-9 for V2, at version 3.
		server.write("devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\nvar.V2=Depot-9\nvarVersion.V2=3\n");
		ActivityController<StartUpSignUpActivity> start = Registered.start();
		ActivityController<NavBarStyleMainActivity> menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		View myInfo = menu.get().getTabHost().getTabWidget().findViewWithTag("MyInfo");
		assertEquals(View.VISIBLE, myInfo.getVisibility());
		myInfo.performClick();
		List<View> views = new ArrayList<View>();
		// Fields are gathered from the current tab's window: V1, V2, then the buttons.
		collect(menu.get().getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), views);
		assertEquals("T-1", ((EditText) views.get(0)).getText().toString());
		assertEquals("Depot-1", ((EditText) views.get(1)).getText().toString());
		((EditText) views.get(0)).setText("T-7");
		// The last view collected is the Done button.
		views.get(views.size() - 1).performClick();

		// Polls the server's device file until the edited V1 arrives.
		RecordsFixture.await(() -> "T-7".equals(device("var.V1")));
		// Polls the device until it holds the server's value of V2.
		RecordsFixture.await(() -> "Depot-9".equals(CustomLayoutUtils.getInstance().getUserVariableValue(app, "V2")));
		assertEquals("Depot-9", device("var.V2"));
		start.pause().stop().destroy();
	}

	@Test
	public void afterASendTheChangedVariablesAreSyncedAndNoLongerMarkedChanged() throws Exception {
		// The local change leaves V1 on the list of variables not yet synchronized until a send
		// completes.
		CustomLayoutUtils.getInstance().updateUserVariable(app, "V1", "T-8");
		ArrayList<String> instances = new ArrayList<String>();
		instances.add(RecordsFixture.save(app, "Inspection_1", "instance", "complete", "", "North"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The uploader receives the saved record's entry in the instances extra and is awaited
		// until it finishes.
		InstanceUploaderActivity uploader = Robolectric.buildActivity(InstanceUploaderActivity.class,
				new Intent(app, InstanceUploaderActivity.class).putExtra("instances", instances)).setup().get();
		RecordsFixture.await(uploader::isFinishing);

		assertEquals("T-8", device("var.V1"));
		// After the send, no variable is left marked as not synchronized.
		assertTrue(CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(app).isEmpty());
	}

	private static String device(String key) {
		// Reads a property from the device file the server keeps.
		return server.device().getProperty(key);
	}

	/** The fields and the Done button of the screen, in order. */
	private static void collect(View view, List<View> views) {
		// Fields and buttons are leaves, and other groups are walked depth-first, so views come in
		// layout order.
		if (view instanceof EditText || view instanceof Button) {
			views.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}
}
