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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class TestAccountActivityTest {
	private File store;
	private Server backend;
	private StartUpSignUpActivity start;
	private SetupOptionsActivity options;
	private SignupProcessActivity process;

	/** Account Acme: unit M1 (phone and PIN, on another phone) and the free unit M2; partner account Chain: unit M3. */
	@Before
	public void startServer() throws Exception {
		store = Files.createTempDirectory("store").toFile();
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\ndeviceId=other-phone\n");
		write(store, "devices/M2.properties", "account=Acme\nmobileNumber=5557654321\npin=4321\n");
		write(store, "accounts/Chain/account.properties", "email=hq@chain.example\npassword=pw\npartner=true\npartnerStates=CA=California;NY=New York\n");
		write(store, "devices/M3.properties", "account=Chain\nmobileNumber=5550003333\npin=3333\n");
		backend = Server.start(store, 443);
	}

	@After
	public void leave() {
		Screens.closeAll();
		backend.stop();
	}

	/** From the fresh-install start: the language page, then "connect my account". */
	private void connectAccount() {
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		process = open(SignupProcessActivity.class);
		page(process).findViewById(R.id.next).performClick();
		page(process).findViewById(R.id.connect_account).performClick();
	}

	/** "Mobile number and PIN", both typed, submit. */
	private TestAccountActivity connect(String number, String pin) {
		connectAccount();
		page(process).findViewById(R.id.mobile_pin).performClick();
		((EditText) page(process).findViewById(R.id.phone)).setText(number);
		((EditText) page(process).findViewById(R.id.pin)).setText(pin);
		page(process).findViewById(R.id.next).performClick();
		return open(TestAccountActivity.class);
	}

	@Test
	public void connectingByPhoneNumberAndPinStoresTheMobileAndOpensTheMainMenu() {
		TestAccountActivity test = connect("5551234567", "1234");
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

		assertTrue(process.isFinishing());
		assertEquals("M2", CommonUtils.getInstance().getMobileKey(test));
	}

	@Test
	public void aPartnerAccountTakesThePartnerDetailsBeforeConnecting() throws Exception {
		back(connect("5550003333", "3333"), process);
		View partner = page(process);
		Spinner state = partner.findViewById(R.id.state);
		assertEquals(3, state.getCount());
		((EditText) partner.findViewById(R.id.first_name)).setText("Ann");
		((EditText) partner.findViewById(R.id.last_name)).setText("Lee");
		((EditText) partner.findViewById(R.id.phone)).setText("5550009999");
		((EditText) partner.findViewById(R.id.email)).setText("ann@chain.example");
		state.setSelection(2);
		ShadowLooper.idleMainLooper();
		partner.findViewById(R.id.next).performClick();
		back(open(TestAccountActivity.class), process);

		assertTrue(process.isFinishing());
		assertEquals("M3", CommonUtils.getInstance().getMobileKey(process));
		Properties unit = new Properties();
		try (Reader r = Files.newBufferedReader(new File(store, "devices/M3.properties").toPath())) {
			unit.load(r);
		}
		assertEquals("ann@chain.example", unit.getProperty("email"));
		assertEquals("NY", unit.getProperty("workGroup"));
	}
}
