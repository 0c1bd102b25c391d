// Stand-in for Play services' LocationCallback: receives the fixes of FusedLocationProviderClient.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
