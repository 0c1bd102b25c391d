/*
 * Covers creating a free account, either through the one-page personal-info form after "try it" or
 * through the step-by-step e-mail, password and primary-use screens of the set-up options. It also
 * covers refusals: mismatched or invalid e-mails, an already registered e-mail, a device that
 * already made an account, and a taken website name. Each test gets a temporary store holding
 * account Acme and one Construction template, against which the server checks duplicates and lists
 * industries. Results are read back from the properties files in the store and from the mobile key
 * CommonUtils keeps.
 */
package com.renvorio.doforms.android.activities.signup;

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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.DismissingRemoveDialog;
import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.activities.SetupOptionsActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.fragments.SignupPersonalInfo;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** Sign-up for a free account from the fresh-install start; the server knows account Acme and has the forms of one industry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DismissingRemoveDialog.class)
public class SignupProcessActivityTest {
	private File store;
	private Server backend;
	private StartUpSignUpActivity start;
	private SetupOptionsActivity options;
	private SignupProcessActivity process;

	@Before
	public void startServer() throws Exception {
		// A new temporary folder for each test, so created accounts never carry over.
		store = Files.createTempDirectory("store").toFile();
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n");
		// The only template industry; the step-by-step industry spinner is expected to hold 2
		// items.
		write(store, "templates/Construction/Start/K1.xml", Registered.FORM);
		backend = Server.start(store, 443);
	}

	@After
	public void stopServer() {
		Screens.closeAll();
		backend.stop();
	}

	/** Language page, then "try it" on the menu, which first asks the server whether the device had a trial. */
	private void tryIt() {
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		process = open(SignupProcessActivity.class);
		// Next leaves the language page; get_trial then asks the server before the form appears.
		page(process).findViewById(R.id.next).performClick();
		page(process).findViewById(R.id.get_trial).performClick();
	}

	private View personalInfo() {
		tryIt();
		// The form appears only after the server's answer; the terms checkbox is what marks the
		// personal-info page.
		waitFor("personal info", () -> page(process) != null && page(process).findViewById(R.id.TermConditions) != null);
		return page(process);
	}

	private static void fill(View form, String email) {
		text(form, R.id.first_name, "Ann");
		text(form, R.id.last_name, "Lee");
		text(form, R.id.phone, "5550001111");
		text(form, R.id.email, email);
		text(form, R.id.password, "secret1");
		text(form, R.id.pwd2, "secret1");
		text(form, R.id.company, "Bright Builds");
		text(form, R.id.address, "1 Main St");
		((Spinner) form.findViewById(R.id.industry)).setSelection(2);
		((Spinner) form.findViewById(R.id.company_size)).setSelection(1);
		((Spinner) form.findViewById(R.id.JobFunction)).setSelection(1);
		// Lets the spinner selection listeners run before the terms box is checked.
		ShadowLooper.idleMainLooper();
		((CheckBox) form.findViewById(R.id.TermConditions)).setChecked(true);
	}

	private static void text(View form, int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	private Properties stored(String path) throws IOException {
		Properties p = new Properties();
		// try-with-resources closes the reader; an IOException reaches the test and fails it.
		try (Reader r = Files.newBufferedReader(new File(store, path).toPath())) {
			p.load(r);
		}
		return p;
	}

	@Test
	public void aFreeSignUpCreatesAnUnpaidAccountAndOpensTheMainMenu() throws Exception {
		View form = personalInfo();
		fill(form, "ann@bright.example");
		// A valid form starts SignupReviewSubmitActivity, which submits to the server.
		form.findViewById(R.id.next).performClick();

		SignupReviewSubmitActivity submit = open(SignupReviewSubmitActivity.class);
		back(submit, process);
		back(process, options);
		back(options, start);
		waitFor("main menu", () -> started(NavBarStyleMainActivity.class));

		// The account folder is the company "Bright Builds" with the space removed.
		Properties account = stored("accounts/BrightBuilds/account.properties");
		assertEquals("ann@bright.example", account.getProperty("email"));
		assertEquals("Construction", account.getProperty("industry"));
		assertEquals("false", account.getProperty("paid"));
		String key = CommonUtils.getInstance().getMobileKey(start);
		// The new device's unit must belong to the new account.
		assertEquals("BrightBuilds", stored("devices/" + key + ".properties").getProperty("account"));
	}

	@Test
	public void theStepByStepSignUpOfTheSetUpOptionsWaitsForTheNewAccountsForms() throws Exception {
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		// The step-by-step path: each step returns to the options screen, which opens the next
		// step.
		options.findViewById(R.id.signup_free_account).performClick();
		SignupEmailActivity email = open(SignupEmailActivity.class);
		text(email.getWindow().getDecorView(), R.id.reg_form_email, "ann@bright.example");
		text(email.getWindow().getDecorView(), R.id.reg_form_email_confirm, "ann@bright.example");
		email.findViewById(R.id.next_button).performClick();
		back(email, options);
		SignupPasswordActivity password = open(SignupPasswordActivity.class);
		text(password.getWindow().getDecorView(), R.id.reg_form_password, "secret1");
		text(password.getWindow().getDecorView(), R.id.reg_form_password_confirm, "secret1");
		password.findViewById(R.id.next_button).performClick();
		back(password, options);
		SignupPrimaryUseActivity use = open(SignupPrimaryUseActivity.class);
		Spinner industry = use.findViewById(R.id.reg_form_primary_use_spinner);
		// The industries come from the server; 2 items means the one template industry plus one
		// more entry.
		waitFor("industries", () -> industry.getCount() == 2);
		industry.setSelection(1);
		ShadowLooper.idleMainLooper();
		use.findViewById(R.id.next_button).performClick();
		back(open(SignupReviewSubmitActivity.class), use);
		back(use, options);
		back(options, start);
		waitFor("main menu", () -> started(NavBarStyleMainActivity.class));

		// With no company given, the account is expected under "ann", the part of the e-mail
		// before "@".
		assertEquals("Construction", stored("accounts/ann/account.properties").getProperty("industry"));
		assertEquals("false", stored("accounts/ann/account.properties").getProperty("paid"));
		assertEquals("ann", stored("devices/" + CommonUtils.getInstance().getMobileKey(start) + ".properties").getProperty("account"));
	}

	@Test
	public void differentAddressesInTheEmailStepAreRefused() {
		start = Screens.launch();
		options = open(SetupOptionsActivity.class);
		options.findViewById(R.id.signup_free_account).performClick();
		SignupEmailActivity email = open(SignupEmailActivity.class);
		text(email.getWindow().getDecorView(), R.id.reg_form_email, "ann@bright.example");
		text(email.getWindow().getDecorView(), R.id.reg_form_email_confirm, "ann@brite.example");
		email.findViewById(R.id.next_button).performClick();

		// Different addresses give the email_not_match toast and the step stays open.
		assertEquals(email.getString(R.string.email_not_match), Screens.toastText());
		assertFalse(email.isFinishing());
	}

	@Test
	public void anEmailAlreadyRegisteredIsRefused() {
		View form = personalInfo();
		fill(form, "boss@acme.example");
		form.findViewById(R.id.next).performClick();
		SignupReviewSubmitActivity submit = open(SignupReviewSubmitActivity.class);

		// A registered e-mail gives the duplicate dialog on the submit screen, and no mobile key
		// is stored.
		assertTrue(dialogText().contains(submit.getString(R.string.signup_err_email_duplicate)));
		assertFalse(submit.isFinishing());
		assertNull(CommonUtils.getInstance().getMobileKey(submit));
	}

	@Test
	public void everyFieldTheTermsAndAValidEmailAreNeededToSend() {
		View form = personalInfo();
		// "ann@bright" has no dot in its domain. fill checks the terms box, which is then
		// unchecked to test the button.
		fill(form, "ann@bright");
		((CheckBox) form.findViewById(R.id.TermConditions)).setChecked(false);
		// Next stays disabled without the terms and is enabled once they are checked, though the
		// e-mail is invalid; the address is checked only on click.
		assertFalse(form.findViewById(R.id.next).isEnabled());

		((CheckBox) form.findViewById(R.id.TermConditions)).setChecked(true);
		assertTrue(form.findViewById(R.id.next).isEnabled());
		form.findViewById(R.id.next).performClick();

		assertTrue(dialogText().contains(form.getContext().getString(R.string.email_invalid)));
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.email).getParent();
		// The e-mail field's title is the sibling just before the field; it must turn red.
		TextView title = (TextView) fields.getChildAt(fields.indexOfChild(form.findViewById(R.id.email)) - 1);
		assertEquals(form.getContext().getString(R.string.signup_email), title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertFalse(started(SignupReviewSubmitActivity.class));
	}

	@Test
	public void aDeviceThatAlreadyMadeAnAccountGetsNoSecondTrial() throws Exception {
		// An account whose createdByDevice is this device's ID makes the server refuse a second
		// trial.
		write(store, "accounts/Old/account.properties",
				"email=old@old.example\ncreatedByDevice=" + CommonUtils.getInstance().getDeviceID(RuntimeEnvironment.getApplication()) + "\n");
		tryIt();

		assertTrue(dialogText().contains(process.getString(R.string.signup_err_device_duplicate)));
		// The personal-info form must not appear after the refusal.
		assertFalse(page(process) != null && page(process).findViewById(R.id.TermConditions) != null);
	}

	@Test
	public void aTakenWebsiteNameIsRefusedAndAFreeOneKept() {
		// Built directly with the name "acme", which is expected to clash with account Acme.
		SignupWebsiteNameActivity website = Robolectric.buildActivity(SignupWebsiteNameActivity.class,
				new Intent().putExtra("websitename", "acme")).setup().get();
		website.findViewById(R.id.next_button).performClick();
		assertTrue(dialogText().contains(website.getString(R.string.test_website_exist)));
		assertFalse(website.isFinishing());

		((TextView) website.findViewById(R.id.reg_form_website)).setText("Bright");
		website.findViewById(R.id.next_button).performClick();
		// The screen finishes only after the server accepts the name. It then returns the action
		// next_back and the kept name.
		waitFor("kept", website::isFinishing);
		assertEquals("next_back", shadowOf(website).getResultIntent().getStringExtra("action"));
		assertEquals("Bright", shadowOf(website).getResultIntent().getStringExtra("websitename"));
	}
}
