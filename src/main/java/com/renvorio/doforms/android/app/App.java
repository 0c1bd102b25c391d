package com.renvorio.doforms.android.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendLogService;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.LogCat;

import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * The application: keeps the application context for code that has none at hand, and starts
 * the app-wide helpers (log capture, scanner profile, geofence monitoring, log sending).
 */
public class App extends Application {

	/**
	 * Set in onCreate and null before it.
	 */
	private static Context sContext;
	private LogCat mLogcat;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context, so keeping it in a static does not hold on to an activity.
		sContext = getApplicationContext();
		EncryptionUtils.init(this);
	}

	public static Context getContext() {
		return sContext;
	}

	public void startLogcat() {
		// One LogCat is created and then reused on every call.
		if (mLogcat == null) {
			mLogcat = new LogCat(GlobalConstants.APP_PATH + "/app.log", "App");
		}
		mLogcat.start();
	}

	/** Copies the scanner profile only when it differs from the last one imported. */
	public void copyProfileToDataWedge() {
		ZebraActivity.copyProfileToDataWedge(this, true);
	}

	public void startStopGeofenceService() {
		Intent intent = new Intent(this, GeofenceMonitorService.class);
		// Each call makes the service match the current setting. stopService on a service that is
		// not running does nothing.
		if (CustomLayoutUtils.getInstance().isGeofenceEnale(this)) {
			startService(intent);
		} else {
			stopService(intent);
		}
	}

	public Intent getSendLogServiceIntent() {
		// Only builds the intent; the caller starts the service.
		return new Intent(this, SendLogService.class);
	}
}
