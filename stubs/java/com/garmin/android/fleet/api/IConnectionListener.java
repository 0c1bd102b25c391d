// Stand-in for the Garmin fleet SDK's IConnectionListener.
package com.garmin.android.fleet.api;

public interface IConnectionListener<T> {
    void onServiceConnected(T instance);

    void onServiceDisconnected(T instance);
}
