/*
 * Checks the first launch of the app. With mounted storage and a camera reported,
 * StartUpSignUpActivity requests WRITE_EXTERNAL_STORAGE. Once that is granted, it starts
 * SetupOptionsActivity, which starts SignupProcessActivity, whose first page shows a non-empty
 * language radio group. Robolectric only records started intents, so each hop reads the intent and
 * builds that activity by hand.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.powereqmobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartUpSignUpActivityTest {

	@Test
	public void freshInstallStartsWithTheSetupOptions() {
		// Storage state and camera feature are set before the activity is created, so they are in
		// place while it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ActivityController<StartUpSignUpActivity> start = Robolectric.buildActivity(StartUpSignUpActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		try {
			StartUpSignUpActivity activity = start.get();
			// The first permission of the last request must be WRITE_EXTERNAL_STORAGE.
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertNotNull(request);
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			// new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
			// requested permission reports as granted.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
			// Runs the work posted after the permission result so the next activity start is
			// recorded.
			ShadowLooper.idleMainLooper();

			Intent setup = shadowOf(activity).getNextStartedActivity();
			assertEquals(SetupOptionsActivity.class.getName(), setup.getComponent().getClassName());
			SetupOptionsActivity options = Robolectric.buildActivity(SetupOptionsActivity.class, setup).setup().get();
			Intent process = shadowOf(options).getNextStartedActivity();
			assertEquals(SignupProcessActivity.class.getName(), process.getComponent().getClassName());
			SignupProcessActivity first = Robolectric.buildActivity(SignupProcessActivity.class, process).setup().get();
			ShadowLooper.idleMainLooper();
			RadioGroup languages = first.findViewById(R.id.lang_container);
			assertTrue(languages.isShown() && languages.getChildCount() > 0);
		} finally {
			// Tears the start screen down even when an assertion fails.
			start.pause().stop().destroy();
		}
	}
}
