// Stand-in for Play services' FusedLocationProviderApi: updates to a PendingIntent, through the framework LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        LocationManager manager = manager(client);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Unlike the fused provider, this uses fastestInterval as the minimum time and
                // ignores priority.
                manager.requestLocationUpdates(provider, request.fastestInterval, 0f, intent);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        manager(client).removeUpdates(intent);
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
