package com.renvorio.doforms.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions of the fences GeofenceMonitorService registers. The service
 * itself decides enter and exit from a fix, its fence list and the stored enter state, so the
 * fix that triggered the transition is handed on like any other location update.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GeofenceBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// fromIntent gives null for an intent without geofencing data; in that case, or on an
		// error, there is nothing to forward.
		if (event == null || event.hasError()) {
			Log.e(TAG, "onReceive: no geofencing event");
			return;
		}
		// A null triggering location is dropped by sendLocation.
		LocationUpdatesBroadcastReceiver.sendLocation(context, event.getTriggeringLocation());
	}
}
