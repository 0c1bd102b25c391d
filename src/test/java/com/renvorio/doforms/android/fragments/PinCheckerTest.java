/*
 * Drives the PIN lock screen against a local Server whose account settings ask for the PIN, allow
 * two tries and set an activity timeout. Before each test the device is connected, and after each
 * test every screen is closed. enter types a PIN, taps next, runs the main looper and returns the
 * status view. One test follows a launch into the lock and back out to a normal start. The other
 * leaves an edit screen idle for a minute and then uses up both tries.
 */
package com.renvorio.doforms.android.fragments;

import static com.renvorio.doforms.android.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.Screens;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.doFormsEmptyFragment;
import com.renvorio.powereqmobile.android.R;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** A device connected to an account whose settings ask for the PIN, lock after a minute idle, two tries allowed. */
@RunWith(RobolectricTestRunner.class)
public class PinCheckerTest {
	private static Server backend;

	@BeforeClass
	public static void startServer() throws Exception {
		// Registered.store builds the server's data from these settings. The server listens on
		// port 443, is shared by both tests and is stopped once after them.
		backend = Server.start(Registered.store("setup.isAskForPin=true\nsetup.errorRetryTimes=2\nsetup.activityTimeoutAfter=1\n"), 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@Before
	public void connect() throws Exception {
		Registered.connect();
	}

	@After
	public void leave() {
		Screens.closeAll();
	}

	private static TextView enter(doFormsEmptyFragment lock, String pin) {
		((TextView) lock.findViewById(R.id.pin)).setText(pin);
		lock.findViewById(R.id.next).performClick();
		// Idling runs whatever the click queued on the main looper, so the status text and enabled
		// states reflect the finished check when they are read.
		ShadowLooper.idleMainLooper();
		return lock.findViewById(R.id.status);
	}

	@Test
	public void theStartAsksForThePinAndTheRightOneStartsTheAppAgain() {
		StartUpSignUpActivity start = Screens.launch();
		// With the PIN required, the launcher finishes itself at once and the lock screen is
		// opened in its place.
		assertTrue(start.isFinishing());
		doFormsEmptyFragment lock = open(doFormsEmptyFragment.class);

		enter(lock, "1234");

		assertTrue(lock.isFinishing());
		// peek leaves the intent in the queue; a correct PIN must have closed the lock and
		// restarted the launcher with ACTION_MAIN.
		Intent restart = shadowOf(lock).peekNextStartedActivity();
		assertEquals(StartUpSignUpActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, restart.getAction());
	}

	@Test
	public void wrongPinsAreRefusedAndReachingTheLimitLocksTheInput() {
		PhoneNumberEditActivity settings = Robolectric.buildActivity(PhoneNumberEditActivity.class,
				new Intent().putExtra("phonenumber", "5551234")).setup().get();
		// Moving the main looper's clock on by one minute gives the idle time that brings the lock
		// up over the open screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // left idle
		doFormsEmptyFragment lock = open(doFormsEmptyFragment.class);

		// First wrong PIN: the status is shown, the field stays enabled and the screen stays open.
		TextView status = enter(lock, "9999");
		assertFalse(lock.isFinishing());
		assertEquals(View.VISIBLE, status.getVisibility());
		assertTrue(lock.findViewById(R.id.pin).isEnabled());

		// The second wrong PIN reaches the two allowed tries, so the field and the button are both
		// disabled and the status shows a 15:00 wait.
		status = enter(lock, "8888");
		assertFalse(lock.isFinishing());
		assertFalse(lock.findViewById(R.id.pin).isEnabled());
		assertFalse(lock.findViewById(R.id.next).isEnabled());
		assertTrue(status.getText().toString().contains("You may try again in 15:00"));
	}
}
