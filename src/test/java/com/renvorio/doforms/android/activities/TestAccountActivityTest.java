/*
 * Covers connecting a device to an existing account from the fresh-install set-up. The paths are
 * mobile number and PIN, account e-mail and password, a partner account that first collects
 * partner details, and accounts whose settings or variables shape the main menu. Each test gets a
 * new temporary store and server. connectAccount and connect walk the sign-up pages up to
 * TestAccountActivity. back(...) then returns each screen's result to the screen that opened it.
 * Results are read from CommonUtils on the device and from the unit's properties file in the
 * store.
 */
package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.Screens.back;
import static com.renvorio.doforms.android.Screens.dialogText;
import static com.renvorio.doforms.android.Screens.open;
import static com.renvorio.doforms.android.Screens.page;
import static com.renvorio.doforms.android.Screens.started;
import static com.renvorio.doforms.android.Screens.waitFor;
import static com.renvorio.doforms.android.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabWidget;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.shippo.ShippoUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class TestAccountActivityTest {
	/**
	 * A new temporary folder for each test, so files one test writes never reach another.
	 */
	private File store;
	private Server backend;
	private StartUpSignUpActivity start;
	private SetupOptionsActivity options;
	private SignupProcessActivity process;
	/**
	 * Set only when a test builds the job-polling service; leave destroys it then.
	 */
	private ServiceController<DispatchDataService> polling;

	/** Account Acme: unit M1 (phone and PIN, on another phone) and the free unit M2; partner account Chain: unit M3. */
	@Before
	public void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		// M1 already carries a deviceId, yet connecting by its number and PIN is still expected to
		// give M1.
		write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\ndeviceId=other-phone\n");
		write(store, "devices/M2.properties", "account=Acme\nmobileNumber=5557654321\npin=4321\n");
		// Two states, each as key=label and separated by ";". The partner page's state spinner is
		// expected to hold 3 items: these two plus one more.
		write(store, "accounts/Chain/account.properties", "email=hq@chain.example\npassword=pw\npartner=true\npartnerStates=CA=California;NY=New York\n");
		write(store, "devices/M3.properties", "account=Chain\nmobileNumber=5550003333\npin=3333\n");
		backend = Server.start(store, 443);
	}

	@After
	public void leave() {
		Screens.closeAll();
		if (polling != null) {
			// Only when the service was built, since most tests never start it.
			polling.destroy();
		}
		backend.stop();
	}

	/** From the fresh-install start: the language page, then "connect my account". */
	private void connectAccount() {
		// The launch starts from a fresh install; each open picks up the next screen the previous
		// one started.
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		process = open(SignupProcessActivity.class);
		// Next leaves the language page; connect_account then chooses to connect an existing
		// account.
		page(process).findViewById(R.id.next).performClick();
		page(process).findViewById(R.id.connect_account).performClick();
	}

	/** "Mobile number and PIN", both typed, submit. */
	private TestAccountActivity connect(String number, String pin) {
		connectAccount();
		// Chooses the number-and-PIN method before the fields are filled.
		page(process).findViewById(R.id.mobile_pin).performClick();
		((EditText) page(process).findViewById(R.id.phone)).setText(number);
		((EditText) page(process).findViewById(R.id.pin)).setText(pin);
		page(process).findViewById(R.id.next).performClick();
		// Submitting starts TestAccountActivity, which does the check against the server.
		return open(TestAccountActivity.class);
	}

	@Test
	public void connectingByPhoneNumberAndPinStoresTheMobileAndOpensTheMainMenu() {
		TestAccountActivity test = connect("5551234567", "1234");
		// Each back hands a screen's result to the one that opened it, down to the start screen,
		// which is then expected to open the main menu.
		back(test, process);
		back(process, options);
		back(options, start);
		waitFor("main menu", () -> started(NavBarStyleMainActivity.class));

		assertEquals("M1", CommonUtils.getInstance().getMobileKey(start));
		assertEquals("5551234567", CommonUtils.getInstance().getMobileID(start));
	}

	@Test
	public void aWrongPinIsRefusedWithTheMismatchMessageAndNothingIsStored() {
		TestAccountActivity test = connect("5551234567", "9999");
		// On a mismatch the check screen stays open, shows the error dialog and stores no mobile
		// key.
		assertTrue(dialogText().contains(test.getString(R.string.signup_err_mismatch_num_pin)));
		assertFalse(test.isFinishing());
		assertNull(CommonUtils.getInstance().getMobileKey(test));
	}

	@Test
	public void connectingByEmailTakesAFreeMobileUnitOfTheAccount() {
		connectAccount();
		page(process).findViewById(R.id.email_pass).performClick();
		((EditText) page(process).findViewById(R.id.email)).setText("boss@acme.example");
		((EditText) page(process).findViewById(R.id.password)).setText("secret");
		page(process).findViewById(R.id.next).performClick();
		TestAccountActivity test = open(TestAccountActivity.class);
		back(test, process);

		// M1 is bound to a deviceId and M2 is not, so the e-mail connect is expected to take M2
		// and finish the sign-up process.
		assertTrue(process.isFinishing());
		assertEquals("M2", CommonUtils.getInstance().getMobileKey(test));
	}

	@Test
	public void aPartnerAccountTakesThePartnerDetailsBeforeConnecting() throws Exception {
		// Connecting unit M3 of the partner account brings the process back to a partner page
		// instead of finishing it.
		back(connect("5550003333", "3333"), process);
		View partner = page(process);
		Spinner state = partner.findViewById(R.id.state);
		// 3 items means the two partner states plus one more entry.
		assertEquals(3, state.getCount());
		((EditText) partner.findViewById(R.id.first_name)).setText("Ann");
		((EditText) partner.findViewById(R.id.last_name)).setText("Lee");
		((EditText) partner.findViewById(R.id.phone)).setText("5550009999");
		((EditText) partner.findViewById(R.id.email)).setText("ann@chain.example");
		// Position 2 is "New York", which is stored as its key "NY" in workGroup.
		state.setSelection(2);
		// Lets the selection listener run before next is pressed.
		ShadowLooper.idleMainLooper();
		partner.findViewById(R.id.next).performClick();
		// The partner details go through a second TestAccountActivity round, which finishes the
		// process.
		back(open(TestAccountActivity.class), process);

		assertTrue(process.isFinishing());
		assertEquals("M3", CommonUtils.getInstance().getMobileKey(process));
		assertEquals("ann@chain.example", unit("M3").getProperty("email"));
		assertEquals("NY", unit("M3").getProperty("workGroup"));
	}

	/** The server's store of a mobile unit. */
	private Properties unit(String key) {
		Properties unit = new Properties();
		// Reads the file fresh on every call, so waitFor polling sees what the server writes
		// later.
		try (Reader r = Files.newBufferedReader(new File(store, "devices/" + key + ".properties").toPath())) {
			unit.load(r);
		} catch (IOException e) {
			// Wrapped as unchecked so the method can be called inside waitFor lambdas.
			throw new UncheckedIOException(e);
		}
		return unit;
	}

	/** An account whose variable must be asked: My Info asks it, then the start goes on as without variables. */
	@Test
	@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
	public void aNewDeviceAnswersTheAccountsVariablesAndTheStartGoesOn() throws Exception {
		// Overwrites Acme's account to turn on its variables flag.
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nsetup.varaiables=true\n");
		// One variable V1, captioned Depot, that must be asked. Its answer is expected on the
		// server under var.V1.
		write(store, "accounts/Acme/variables.json", "[{\"Caption\":\"Depot\",\"Hint\":\"\",\"DataName\":\"depot\",\"Type\":\"text\","
				+ "\"ID\":\"V1\",\"Ask\":\"true\",\"Edit\":\"true\",\"Sync\":\"true\"}]");
		// One form, so the forms tab caption later gains " (1)".
		write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		back(connect("5551234567", "1234"), process);
		NavBarStyleMainActivity asking = open(NavBarStyleMainActivity.class);
		// Once connected, the main menu is expected to put My Info in front first.
		waitFor("My Info", () -> asking.getLocalActivityManager().getCurrentActivity() instanceof MyInfoActivity);
		// the one question: its caption, field and button in a scroll view
		ViewGroup content = asking.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.content);
		// Found by position: the content's first child is the scroll view, and its first child the
		// question. The last two children of the question are the field and the button.
		ViewGroup question = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		EditText answer = (EditText) question.getChildAt(question.getChildCount() - 2);
		Button done = (Button) question.getChildAt(question.getChildCount() - 1);
		// Pressing done with an empty answer must show the user_variables_required toast naming
		// Depot and keep the menu open.
		done.performClick();
		assertEquals(asking.getString(R.string.user_variables_required, "Depot"), ShadowToast.getTextOfLatestToast());
		assertFalse(asking.isFinishing());
		answer.setText("North");
		done.performClick();
		// Once answered, the screens unwind to the start screen, which opens a fresh main menu.
		back(asking, process);
		back(process, options);
		back(options, start);
		NavBarStyleMainActivity menu = open(NavBarStyleMainActivity.class);

		// The forms tab caption reads "(1)" once form K1 has arrived.
		waitFor("forms", () -> Screens.tab(menu, menu.getString(R.string.nav_bar_form)).getCaption().equals(menu.getString(R.string.nav_bar_form) + " (1)"));
		// After the answer, My Info is an ordinary visible tab instead of the single screen.
		assertFalse(menu.isShowMyInfoInSingleMode());
		assertEquals(View.VISIBLE, menu.getTabHost().getTabWidget().findViewWithTag("MyInfo").getVisibility());
		// The answer is synced to M1's unit file as var.V1.
		waitFor("the answer on the server", () -> "North".equals(unit("M1").getProperty("var.V1")));
	}

	/** Account settings a first connect takes: PIN lock, tab order and captions, Jobs scheduler, Geotab, geofence, shipping key. */
	@Test
	@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
	public void aNewDeviceTakesItsAccountsSettings() throws Exception {
		// The icon order puts jobs first, renames that tab to Work and hides the review tab. The
		// account also carries a shipping token, a map key, PIN asking, an add-ins flag and a
		// geofence.
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\nflavor=dispatch\n"
				+ "shippoAccessToken=shippo_test_1\nsetup.CustomerKey=C1\nsetup.googleMapKey4Android=MAPKEY\nsetup.isAskForPin=true\n"
				+ "setup.mb_mbb_icon_order=mb_mmb_job_icon,mb_mmb_forms_icon,mb_mmb_review_icon,mb_mmb_settings_icon\n"
				+ "setup.mb_mmb_job_icon_text=Work\nsetup.show_review_btn=false\nsetup.dispatch_plus=true\nsetup.geotabAddIns=true\n"
				+ "setup.geofence=true\nsetup.Geofence={\"Key\":\"G1\",\"Name\":\"Depot\",\"Address\":\"1 Main St\",\"Radius\":120,"
				+ "\"Latitude\":40.0,\"Longitude\":-75.0}\n");
		write(store, "accounts/Acme/forms/Field/K1.xml", Registered.FORM);
		write(store, "accounts/Acme/records/J1/data.xml", "<data id=\"F1\"><site>North</site></data>");
		// Job J1 is dispatched to M1, so the jobs tab should count one job.
		write(store, "accounts/Acme/records/J1/record.properties", "dispatchTo=M1\nrecordName=Job 1\n");
		// commit writes synchronously, so the interval is in place before the connect reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerPreferences.KEY_DISPATCH, "1").commit(); // jobs polled each second
		NavBarStyleMainActivity menu = Screens.connect("5551234567", "1234");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

		List<String> shown = new ArrayList<String>();
		TabWidget tabs = menu.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (tabs.getChildTabViewAt(i).getVisibility() == View.VISIBLE) {
				// The regex drops a count suffix, so "Work (1)" is recorded as "Work".
				shown.add(((NavBarButton) tabs.getChildTabViewAt(i)).getCaption().replaceAll(" \\(\\d+\\)", ""));
			}
		}
		// Three visible tabs in icon order; the hidden review tab is left out.
		assertEquals("[Work, " + menu.getString(R.string.nav_bar_form) + ", " + menu.getString(R.string.nav_bar_setting) + "]", shown.toString());
		// the services the app started; the job polling runs as Android runs it
		List<String> services = new ArrayList<String>();
		// Each getNextStartedService call removes one recorded intent, so the loop drains the
		// queue. Robolectric doesn't run services itself, so the polling service is created and
		// started by hand.
		for (Intent s; (s = shadowOf(menu.getApplication()).getNextStartedService()) != null; services.add(s.getComponent().getClassName())) {
			if (s.getComponent().getClassName().equals(DispatchDataService.class.getName())) {
				// Flags 0 and start id 1 for the single start command.
				polling = Robolectric.buildService(DispatchDataService.class, s).create().startCommand(0, 1);
			}
		}
		assertTrue(services.toString(), services.contains(GeofenceMonitorService.class.getName()));
		// The jobs tab shows "Work (1)" once J1 has been polled.
		waitFor("the job", () -> ((NavBarButton) tabs.getChildTabViewAt(0)).getCaption().equals("Work (1)"));
		tabs.getChildTabViewAt(0).performClick();
		assertTrue(menu.getLocalActivityManager().getCurrentActivity() instanceof DispatchTabbedActivity);
		// Index 3 counts every tab view, hidden ones too: jobs, forms, hidden review, then
		// settings.
		tabs.getChildTabViewAt(3).performClick();
		ServerPreferences settings = (ServerPreferences) menu.getLocalActivityManager().getCurrentActivity();
		assertNotNull(settings.findPreference(ServerPreferences.KEY_GEOTAB_SETTINGS));
		// The shipping token and map key from the account settings must be stored on the device.
		assertEquals("shippo_test_1", ShippoUtils.getAuthorizationCode(menu));
		assertEquals("MAPKEY", CustomLayoutUtils.getInstance().getGoogleMapKey(menu));

		// the next start asks for the PIN
		Screens.closeAll();
		// Clears the recorded starts so only the next start's intents are looked at.
		shadowOf(menu.getApplication()).clearNextStartedActivities();
		ActivityController<StartUpSignUpActivity> next = Registered.start();
		// open must find doFormsEmptyFragment among the new start's activities.
		open(doFormsEmptyFragment.class);
		next.pause().stop().destroy();
	}
}
