// Stand-in for Play services' LocationResult: a batch of fixes, newest last.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<Location>(locations));
    }

    /** Fixes sent to a PendingIntent arrive under the framework LocationManager's key. */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        List<Location> list = new ArrayList<Location>();
        // Play services delivers its own LocationResult extra, which is not read here; only the
        // single framework fix is.
        list.add((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
        return new LocationResult(list);
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
