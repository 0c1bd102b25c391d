// Stand-in for the Garmin fleet SDK's SemicirclePoint: a position in semicircles (2^31 of them per 180 degrees).
package com.garmin.android.fleet.api;

public class SemicirclePoint {
    private final int mLatitude;
    private final int mLongitude;

    public SemicirclePoint(int latitude, int longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public static int degreesToSemicircles(double degrees) {
        return (int) Math.round(degrees * (2147483648.0 / 180.0));
    }

    @Override
    public String toString() {
        return "SemicirclePoint[" + mLatitude + "," + mLongitude + "]";
    }
}
