/*
 * Walks the demo sign-up from the fresh-install start through the set-up options and demo welcome
 * screens, against a server whose store holds a single Construction template form. The server is
 * shared by both tests, and Screens.closeAll runs after each. One test chooses the industry and
 * checks the demo account the server created for the device; the other presses Next without
 * choosing and checks that the screen stays open.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.Screens.back;
import static com.renvorio.doforms.android.Screens.open;
import static com.renvorio.doforms.android.Screens.started;
import static com.renvorio.doforms.android.Screens.toastText;
import static com.renvorio.doforms.android.Screens.waitFor;
import static com.renvorio.doforms.android.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** The server offers demo accounts of one industry (its template forms). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class DemoWelcomeActivityTest {
	private static File store;
	private static Server backend;
	private StartUpSignUpActivity start;
	private SetupOptionsActivity options;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		// With one template industry the spinner holds two entries, and selecting position 1 leads
		// to a Construction account.
		write(store, "templates/Construction/Site/K1.xml", Registered.FORM);
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@After
	public void leave() {
		Screens.closeAll();
	}

	/** From the fresh-install start, "Try the demo" on the set-up options, then "Start the demo". */
	private DemoWelcomeActivity industries() {
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		options.findViewById(R.id.no_signup_try_free).performClick();
		DemoWelcomeActivity demo = open(DemoWelcomeActivity.class);
		demo.findViewById(R.id.demo_start).performClick();
		// The industry selection is awaited until it becomes visible.
		waitFor("industries", () -> demo.findViewById(R.id.industry_selection).getVisibility() == View.VISIBLE);
		return demo;
	}

	@Test
	public void aDemoAccountOfTheChosenIndustryConnectsAndOpensTheMainMenu() throws Exception {
		DemoWelcomeActivity demo = industries();
		Spinner industry = demo.findViewById(R.id.reg_form_primary_use_spinner);
		assertEquals(2, industry.getCount());
		industry.setSelection(1);
		// Lets the spinner's selection be processed before Next is pressed.
		ShadowLooper.idleMainLooper();
		demo.findViewById(R.id.next).performClick();

		TestAccountActivity test = open(TestAccountActivity.class);
		// Backing out test, demo and options in turn returns to the start screen, which then opens
		// the main menu.
		back(test, demo);
		back(demo, options);
		back(options, start);
		waitFor("main menu", () -> started(NavBarStyleMainActivity.class));

		assertTrue(DemoWelcomeActivity.isDemoAccount(start));
		// The device file is named by the mobile key stored on the phone, and its account property
		// names the account folder to read.
		Properties device = stored("devices/" + CommonUtils.getInstance().getMobileKey(start) + ".properties");
		Properties account = stored("accounts/" + device.getProperty("account") + "/account.properties");
		assertEquals("true", account.getProperty("demo"));
		assertEquals("Construction", account.getProperty("industry"));
		// A new demo account is stored as unpaid.
		assertEquals("false", account.getProperty("paid"));
	}

	/**
	 * Loads a properties file from the server's store; a missing file makes the reader throw and
	 * fails the test.
	 */
	private static Properties stored(String path) throws Exception {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(new File(store, path).toPath())) {
			p.load(r);
		}
		return p;
	}

	@Test
	public void anIndustryMustBeChosen() {
		DemoWelcomeActivity demo = industries();
		// Next is pressed with no industry chosen.
		demo.findViewById(R.id.next).performClick();

		assertEquals(demo.getString(R.string.primary_use_required), toastText());
		assertFalse(demo.isFinishing());
		assertFalse(started(TestAccountActivity.class));
	}
}
