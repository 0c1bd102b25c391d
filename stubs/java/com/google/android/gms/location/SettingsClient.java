// Stand-in for Play services' SettingsClient: the settings check succeeds when the framework has location turned on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context;
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // The request is ignored here; Play services checks settings against it.
        return manager.isLocationEnabled() ? Task.<Void>forResult(null)
                : Task.<Void>forException(new ApiException("Location is turned off"));
    }
}
