package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GeofenceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Resends the status-to-GPS rows that GeofenceUtils could not send: the queue is sent again every
 * minute; once an upload goes through, GeofenceUtils clears the queue and stops this service.
 */
public class SendStatusToGpsService extends Service {

	private static final String TAG = "SendStatusToGpsService";
	private static final long RETRY_PERIOD = 60 * 1000;

	/** Read by GeofenceUtils so that it starts the service only once. */
	public static boolean serviceRunning = false;

	private Timer mTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// Set before the timer starts, so GeofenceUtils does not start a second instance while
		// this one is still retrying.
		serviceRunning = true;
		mTimer = new Timer();
		// The first retry runs one RETRY_PERIOD after creation, not at once, and then every 60 000
		// ms. The Timer thread runs the upload, so it never blocks the main thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "retry");
				GeofenceUtils.getInstance().uploadStatusToGps(SendStatusToGpsService.this, null);
			}
		}, RETRY_PERIOD, RETRY_PERIOD);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with startForegroundService, so it must show its notification at once
		startForeground(2, CommonUtils.getInstance().generateServiceNotification(this, ""));
		// START_STICKY makes the system recreate the service after it kills it, so retries go on
		// until GeofenceUtils stops the service.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		serviceRunning = false;
		// Cancelling stops later runs only; a retry already in progress runs to its end.
		mTimer.cancel();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
