/*
 * Runs the app in Robolectric from its launcher entry with the local server running. It resolves
 * the launcher activity, opens it, then opens each activity the shown one starts until none is
 * started. Finally it prints the last screen's visible texts and writes a PNG of its decor view.
 */
package com.renvorio.doforms.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import com.renvorio.doforms.android.activities.RealTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (no assertions): Robolectric creates the manifest's Application,
 * then this starts the MAIN/LAUNCHER activity as Android does (tab bars as on a device, through the
 * RealTabs shadows the job tests use), prints the texts on the screen
 * and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class Launch {

	@Test
	public void start() throws Exception {
		// the server replacement (stubs/server), reached through the hosts file and trust store of the argLine
		server.Server backend = server.Server.start(new java.io.File("target/server/store"), 443);
		try {
			launch();
		} finally {
			// Stopping in finally means the server does not outlive a launch that throws.
			backend.stop();
		}
	}

	private void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The resolved class name both targets the intent and is loaded by reflection for
		// buildActivity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// Storage is reported as mounted and a camera declared before any activity is created, so
		// start-up checks see them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		Activity shown = open(cls, main);
		Intent next = shadowOf(shown).getNextStartedActivity();
		// Only explicit intents with a component are followed; an implicit intent or none ends the
		// chain at the current screen.
		while (next != null && next.getComponent() != null) {
			System.out.println("started: " + next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> nc = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			shown = open(nc, next);
			next = shadowOf(shown).getNextStartedActivity();
		}
		System.out.println("screen: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw render
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}

	/** Starts an activity; a permission request it makes is answered as a user who allows it. */
	private static Activity open(Class<? extends Activity> cls, Intent intent) {
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// This is null when the activity asked for no permission, and open then returns at once.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("permissions allowed: " + String.join(", ", request.requestedPermissions));
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			// A new int array holds zeros, and 0 equals PackageManager.PERMISSION_GRANTED, so
			// every permission reads as granted.
			int[] results = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	private static void printTexts(View v) {
		// A view that is not VISIBLE is skipped with its whole subtree; a TextView is printed only
		// when its text is non-empty and part of it lies on screen.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}
}
