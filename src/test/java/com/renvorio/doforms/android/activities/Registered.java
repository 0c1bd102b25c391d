package com.renvorio.doforms.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A device already connected to account Acme of the server replacement: the store holds the
 * account, its device, a form with a lookup and a notice; connect() stores the connect answer as
 * TestAccountTask and TestAccountActivity do, and start() launches the app as Android does.
 */
public final class Registered {
	/**
	 * Inspection: its site is bound to lookup CUST, which store() writes.
	 */
	public static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
			+ "<h:head><h:title>Inspection</h:title><model><instance><data id=\"F1\" version=\"3\">"
			+ "<start/><end/><mobilekey/><projectkey/><site/></data></instance>"
			+ "<bind nodeset=\"/data/site\" type=\"string\" lookupTable=\"CUST\"/></model></h:head>"
			+ "<h:body><input ref=\"/data/site\"><label>Site</label></input></h:body></h:html>";

	private Registered() {
	}

	/** A fresh store; accountSettings are extra lines of the account's properties. */
	public static File store(String accountSettings) throws Exception {
		// A new temporary folder on every call; nothing here deletes it.
		File store = Files.createTempDirectory("store").toFile();
		// accountSettings follow the password line, so they must be whole lines ending in a
		// newline, such as "locked=true\n".
		write(store, "accounts/Acme/account.properties", "email=boss@acme.example\npassword=secret\n" + accountSettings);
		// Device M1 with the number and PIN that connect() sends.
		write(store, "devices/M1.properties", "account=Acme\nmobileNumber=5551234\npin=1234\n");
		write(store, "accounts/Acme/forms/Field/K1.xml", FORM);
		write(store, "accounts/Acme/lookups/CUST.csv", "ID,NAME\n1,North\n2,South\n");
		write(store, "accounts/Acme/notices/N1.properties", "Title=Welcome\nBody=Read me\nExpired=2099-01-01\nupdateDate=2024-03-04\n");
		return store;
	}

	public static void write(File store, String path, String text) throws Exception {
		File f = new File(store, path);
		// Parent folders are created so nested paths work; an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** Connects by phone number and PIN and keeps the answer (mobile row, account settings). */
	public static void connect() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		HttpConnUtil c = new HttpConnUtil("https://account-server.example/clientMobileSetup");
		// The same request body the connect screen sends.
		c.addJsonPart(new JSONStringer().object().key("mobileNumber").value("5551234").key("mobilePin").value("1234")
				.key("mobileNickname").value("Bob").key("mobileOsName").value("ANDROID").key("deviceId").value("dev-1")
				.endObject().toString());
		c.excecute();
		JSONObject answer = new JSONObject(c.getOuputStr());
		CommonUtils.getInstance().updateBrandingOptions(ctx, answer);
		CustomLayoutUtils.getInstance().setJsonRes(answer);
		CustomLayoutUtils.getInstance().updateCustomLayoutItems(ctx);
		FileDbAdapter fda = new FileDbAdapter(ctx);
		fda.open();
		// The answer's keys are read capitalised; getString throws when one is missing, which
		// fails the test.
		fda.updateMobile(answer.getString("MobileNumber"), answer.getString("Pin"), "Bob", answer.getString("MobileKey"));
		fda.close();
	}

	/** The launcher start; a permission request is answered as a user who allows it. */
	public static ActivityController<StartUpSignUpActivity> start() {
		ActivityController<StartUpSignUpActivity> start = Robolectric.buildActivity(StartUpSignUpActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Activity activity = start.get();
		// Only the latest request is answered; a new int array is all zeros, and 0 is
		// PERMISSION_GRANTED.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
		}
		return start;
	}

	/** Runs the main looper while background tasks work, until an activity of the app is started. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		// At 50 ms of sleep per round, 2400 rounds wait at least 120 s before failing.
		for (int i = 0; i < 2400; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Intents with no component are skipped and consumed.
			if (next != null && next.getComponent() != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	/** Runs the main looper, its clock going on with the time, until the condition holds. */
	public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each round moves the looper clock 50 ms and sleeps 50 ms so background threads progress.
		// After 2400 rounds it returns without error, so callers check the condition themselves.
		for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The dialog shown once the progress dialogs are gone. */
	public static android.app.AlertDialog shownDialog() throws InterruptedException {
		// ProgressDialog is an AlertDialog subclass, so it is excluded by type.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The main menu a start opened, after its delayed tab selection. */
	public static ActivityController<NavBarStyleMainActivity> mainMenu(Intent intent) {
		ActivityController<NavBarStyleMainActivity> menu = Robolectric.buildActivity(NavBarStyleMainActivity.class, intent).setup();
		// Three seconds of looper time let the delayed tab selection run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return menu;
	}
}
