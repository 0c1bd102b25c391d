package com.renvorio.doforms.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.SetupOptionsActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.adapters.SignupProcessAdapter;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test steps a person takes through the app's screens: start it, open what a screen starts, hand a result back. */
public final class Screens {
	/**
	 * Newest first, so closeAll ends the screen opened last before earlier ones.
	 */
	private static final List<ActivityController<?>> SHOWN = new ArrayList<>();

	private Screens() {
	}

	/** The launcher started as Android starts it, its storage permission allowed. */
	public static StartUpSignUpActivity launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		StartUpSignUpActivity start = show(StartUpSignUpActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
		// The launcher must ask for a permission; otherwise request is null here.
		shadowOf(start.getApplication()).grantPermissions(request.requestedPermissions);
		// All zeros means granted for every permission.
		start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		ShadowLooper.idleMainLooper();
		return start;
	}

	/** A new device connected through the set-up screens by mobile number and PIN; gives the main menu the start then opens. */
	public static NavBarStyleMainActivity connect(String number, String pin) {
		StartUpSignUpActivity start = launch();
		SetupOptionsActivity options = open(SetupOptionsActivity.class);
		SignupProcessActivity process = open(SignupProcessActivity.class);
		// The page is looked up again after each click, because clicks move the pager to another
		// page.
		page(process).findViewById(R.id.next).performClick();
		page(process).findViewById(R.id.connect_account).performClick();
		page(process).findViewById(R.id.mobile_pin).performClick();
		((EditText) page(process).findViewById(R.id.phone)).setText(number);
		((EditText) page(process).findViewById(R.id.pin)).setText(pin);
		page(process).findViewById(R.id.next).performClick();
		// Results go back innermost first: each screen's result reaches its parent before that
		// parent finishes.
		back(open(TestAccountActivity.class), process);
		back(process, options);
		back(options, start);
		return open(NavBarStyleMainActivity.class);
	}

	/** Waits until a screen of the class is the one started last, then opens it. */
	public static <T extends Activity> T open(Class<T> expected) {
		// peek leaves the intent in place; getNextStartedActivity below consumes it, so the next
		// open sees the following start.
		waitFor(expected.getSimpleName() + " started", () -> started(expected));
		T shown = show(expected, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		return shown;
	}

	/** Whether the screen started last is of the class. */
	public static boolean started(Class<? extends Activity> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
	}

	private static <T extends Activity> T show(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		SHOWN.add(0, controller);
		return controller.setup().get();
	}

	/** Ends every screen a test opened, as leaving the app does (the launcher and lock screens keep static flags). */
	public static void closeAll() {
		for (ActivityController<?> c : SHOWN) {
			try {
				// A pause that throws still lets stop and destroy run.
				c.pause();
			} catch (RuntimeException e) {
				// a finished screen's onPause may look for a focused field its window no longer has
			}
			c.stop().destroy();
		}
		SHOWN.clear();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	public static void back(Activity child, Activity parent) {
		waitFor(child.getClass().getSimpleName() + " finished", child::isFinishing);
		// The child's own intent is passed as the request, so the parent gets back the request
		// code it started the child with.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, its clock too, until the condition holds (background tasks reach the server). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A deadline of 120 s of wall time. The looper clock moves 100 ms each round.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out: " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The view of the page the sign-up pager shows. */
	public static View page(Activity process) {
		ViewPager pager = process.findViewById(R.id.pager);
		// getView is null if the fragment's view has not been created yet.
		return ((SignupProcessAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	/** Waits for a dialog other than a progress one and gives its texts (a message shown in a web view as its HTML). */
	public static String dialogText() {
		// Progress dialogs are passed over; they show while the app is working.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder text = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View v, StringBuilder text) {
		// A web view's message is its last loadDataWithBaseURL data, as raw HTML.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
			text.append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).append('\n');
		} else if (v instanceof TextView) {
			// EditText is a TextView, so typed text is included. The ViewGroup case comes after
			// the TextView case.
			text.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
		}
	}

	/** The texts a view shows, one a line. */
	public static String screenText(View v) {
		StringBuilder text = new StringBuilder();
		collect(v, text);
		return text.toString();
	}

	/** The main menu's tab button whose caption starts with caption. */
	public static NavBarButton tab(NavBarStyleMainActivity menu, String caption) {
		TabWidget tabs = menu.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			NavBarButton tab = (NavBarButton) tabs.getChildTabViewAt(i);
			// A prefix match; the first tab in tab order wins.
			if (tab.getCaption().startsWith(caption)) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + caption);
	}

	/** The text of the toast shown last (the app shows its own toast view). */
	public static String toastText() {
		StringBuilder text = new StringBuilder();
		collect(ShadowToast.getLatestToast().getView(), text);
		return text.toString().trim();
	}

	/** Writes a file of the server's store. */
	public static void write(File store, String path, String text) throws Exception {
		File f = new File(store, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
