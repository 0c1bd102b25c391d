package com.renvorio.doforms.android.activities;

import static com.renvorio.doforms.android.Screens.back;
import static com.renvorio.doforms.android.Screens.dialogText;
import static com.renvorio.doforms.android.Screens.open;
import static com.renvorio.doforms.android.Screens.page;
import static com.renvorio.doforms.android.Screens.waitFor;
import static com.renvorio.doforms.android.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class TestAccountActivityTest {
	private static Server backend;
	private StartUpSignUpActivity start;
	private SetupOptionsActivity options;
	private SignupProcessActivity process;

	@BeforeClass
	public static void startServer() throws Exception {
		File store = Files.createTempDirectory("store").toFile();
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234567\npin=1234\n");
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

	/** From the fresh-install start: language, "connect my account", "mobile number and PIN", submit. */
	private TestAccountActivity connect(String number, String pin) {
		start = Screens.launch();
		options = open(start, SetupOptionsActivity.class);
		process = open(options, SignupProcessActivity.class);
		page(process).findViewById(R.id.next).performClick();
		page(process).findViewById(R.id.connect_account).performClick();
		page(process).findViewById(R.id.mobile_pin).performClick();
		((EditText) page(process).findViewById(R.id.phone)).setText(number);
		((EditText) page(process).findViewById(R.id.pin)).setText(pin);
		page(process).findViewById(R.id.next).performClick();
		return open(process, TestAccountActivity.class);
	}

	@Test
	public void connectingByPhoneNumberAndPinStoresTheMobileAndOpensTheMainMenu() {
		TestAccountActivity test = connect("5551234567", "1234");
		waitFor("connected", test::isFinishing);
		back(test, process);
		back(process, options);
		back(options, start);
		waitFor("main menu", () -> shadowOf(start).peekNextStartedActivity() != null);

		Intent menu = shadowOf(start).getNextStartedActivity();
		assertEquals(NavBarStyleMainActivity.class.getName(), menu.getComponent().getClassName());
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
}
