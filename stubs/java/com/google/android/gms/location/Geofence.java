// Stand-in for Play services' Geofence: a watched area.
package com.google.android.gms.location;

/**
 * Empty here; Play services' Geofence declares getRequestId and more.
 */
public interface Geofence {
}
