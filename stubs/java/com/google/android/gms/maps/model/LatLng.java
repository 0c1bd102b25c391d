// Stand-in for the Maps API's LatLng: a point in degrees.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        // Longitude is not wrapped into -180..180 here, unlike Maps.
        this.longitude = longitude;
    }
}
