package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the batched fused-location fixes that TrackingService and GeofenceMonitorService
 * request with a PendingIntent, and hands the latest fix of each batch to the app as an
 * ACTION_LOCATION_UPDATE broadcast carrying it in the "LOCATION" extra the services read.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "LocationUpdatesReceiver";

	public static final String ACTION_PROCESS_UPDATES = "com.renvorio.doforms.android.broadcastreceiver.LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES";
	public static final String ACTION_LOCATION_UPDATE = "com.renvorio.doforms.android.broadcastreceiver.LOCATION_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other intents, and intents without a location result, are ignored.
		if (intent == null || !ACTION_PROCESS_UPDATES.equals(intent.getAction()) || !LocationResult.hasResult(intent)) {
			return;
		}
		// Only the last fix of a batch is forwarded; earlier ones are dropped.
		Location location = LocationResult.extractResult(intent).getLastLocation();
		Log.d(TAG, "onReceive " + location);
		sendLocation(context, location);
	}

	/** Broadcasts a fix inside the app only. */
	static void sendLocation(Context context, Location location) {
		// A null fix is dropped.
		if (location == null) {
			return;
		}
		Intent update = new Intent(ACTION_LOCATION_UPDATE);
		// Limits delivery to this app's receivers.
		update.setPackage(context.getPackageName());
		// The key must match the "LOCATION" extra the services read.
		update.putExtra("LOCATION", location);
		context.sendBroadcast(update);
	}
}
