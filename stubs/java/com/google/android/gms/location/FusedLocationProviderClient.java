// Stand-in for Play services' FusedLocationProviderClient: registers with the framework LocationManager's providers
// and hands each fix to the LocationCallback on the given Looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Registrations outlive a client, as they live in the location service. */
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<LocationCallback, LocationListener>();

    private final LocationManager mManager;

    FusedLocationProviderClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix arrives alone, and the library's maxWaitTime batching does not happen
                // here.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : mManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // Only fastestInterval reaches the framework, and priority and interval are
                    // ignored.
                    mManager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, looper);
                }
            }
        } catch (RuntimeException e) {
            mManager.removeUpdates(listener);
            return Task.forException(e);
        }
        synchronized (sListeners) {
            sListeners.put(callback, listener);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (sListeners) {
            listener = sListeners.remove(callback);
        }
        if (listener != null) mManager.removeUpdates(listener);
        return Task.forResult(null);
    }
}
