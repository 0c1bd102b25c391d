// Stand-in for the Garmin fleet SDK's NavigationProvider. The navigation device is not present here: binding
// connects at once (on the main thread) and the points to show or navigate to are only logged.
package com.garmin.android.fleet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

public class NavigationProvider {
    private static final NavigationProvider INSTANCE = new NavigationProvider();
    private boolean mBound;

    public static NavigationProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void bindService(Context context, final IConnectionListener<NavigationProvider> listener)
            throws ServiceNotAvailableException, AlreadyBoundException {
        if (mBound) throw new AlreadyBoundException("Already bound");
        mBound = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onServiceConnected(NavigationProvider.this);
            }
        });
    }

    public synchronized void unbindService(Context context) {
        mBound = false;
    }

    public void showLocation(SemicirclePoint point) throws RemoteException, APICallException {
        check();
        Log.i("NavigationProvider", "showLocation " + point);
    }

    public void startNavigation(SemicirclePoint point) throws RemoteException, APICallException {
        check();
        Log.i("NavigationProvider", "startNavigation " + point);
    }

    private synchronized void check() throws APICallException {
        if (!mBound) throw new APICallException("Service not bound");
    }
}
