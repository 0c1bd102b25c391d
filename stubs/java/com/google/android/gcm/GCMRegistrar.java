// Stand-in for the legacy GCM client's GCMRegistrar: there is no push registration here, so unregistering has nothing to do.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {
    public static void unregister(Context context) {
        Log.i("GCMRegistrar", "unregister: not registered");
    }
}
