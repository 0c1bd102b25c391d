/*
 * Checks the location permission flows that CommonUtils starts. One test walks
 * RequestLocationActivity: foreground location is granted first, background location second, and
 * TrackingService may start only after both. The other shows captureLocation asking through
 * RequestLocationPermissionActivity once while a request is open. It may ask again only after that
 * request is answered, here by a denial. grant() marks permissions held and then delivers the
 * result as granted.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestLocationActivityTest {

	@Test
	public void trackingStartsOnlyOnceForegroundAndThenBackgroundLocationAreGranted() {
		// A bare Activity stands for the caller; no permissions are held yet.
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// With none held the check returns false and starts the request screen from the caller.
		assertFalse(CommonUtils.getInstance().checkRunTimePermission(menu));
		Intent ask = shadowOf(menu).getNextStartedActivity();
		assertEquals(RequestLocationActivity.class.getName(), ask.getComponent().getClassName());

		RequestLocationActivity screen = Robolectric.buildActivity(RequestLocationActivity.class, ask).setup().get();
		// turn_on asks for fine and coarse location together, before background location.
		screen.findViewById(R.id.turn_on).performClick();
		PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
				first.requestedPermissions);
		grant(screen, first);
		// Foreground location alone starts no service.
		assertNull(shadowOf(screen).getNextStartedService());

		// The grant triggers a second, separate request for background location only.
		PermissionsRequest second = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, second.requestedPermissions);
		grant(screen, second);
		assertEquals(TrackingService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
		// Once tracking starts, the screen closes.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFixWantedWithoutPermissionAsksOnceUntilTheRequestIsAnswered() {
		Application app = RuntimeEnvironment.getApplication();
		// Clears the shared request-open flag, since the CommonUtils singleton outlives each test.
		CommonUtils.getInstance().bRequestPermission = false; // as in a fresh process
		CommonUtils.setGlobalContext(app); // as the main menu sets it
		assertNull(CommonUtils.getInstance().captureLocation(1, 50));
		// The second call within the same open request must not start another screen, as the null
		// at 779 shows.
		assertNull(CommonUtils.getInstance().captureLocation(1, 50));
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(RequestLocationPermissionActivity.class.getName(), ask.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());

		RequestLocationPermissionActivity screen = Robolectric.buildActivity(RequestLocationPermissionActivity.class, ask).setup().get();
		PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// A fresh int array is zero-filled, which equals PERMISSION_GRANTED, so every slot is set
		// to denied.
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertTrue(screen.isFinishing());
		// The answered request clears the flag, so the next fix asks again.
		assertNull(CommonUtils.getInstance().captureLocation(1, 50));
		assertEquals(RequestLocationPermissionActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Reset again so later tests start with no request open.
		CommonUtils.getInstance().bRequestPermission = false;
	}

	private static void grant(Activity screen, PermissionsRequest request) {
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		// A zeroed array marks every permission as PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
	}
}
