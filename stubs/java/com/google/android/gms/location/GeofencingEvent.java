// Stand-in for Play services' GeofencingEvent: read from an intent that carries the fix under the framework's key.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class GeofencingEvent {
    private final Location mLocation;

    private GeofencingEvent(Location location) {
        mLocation = location;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
    }

    public boolean hasError() {
        // Play services checks an error code; here only a missing fix counts.
        return mLocation == null;
    }

    public Location getTriggeringLocation() {
        return mLocation;
    }
}
