package com.renvorio.doforms.android.config;

import android.content.Context;

import com.renvorio.doforms.android.utilities.GCMUtils;

/** Which features this build of the app carries. */
public class Config {

    /** The screens' version; from 1.3 on the nickname step is gone. */
    public static final float ACTIVE_VERSION = 1.3f;

    public static final int VERSION_1_3_PERMISSION = 1;
    public static final int VERSION_1_3_FREE_ACCOUNT_PERMISSION = 2;
    /** The edition of this build; the free-account edition has no Retrieve tab. */
    public static final int VERSION_PERMISSION = VERSION_1_3_PERMISSION;

    public static boolean isDispatchDataReady() {
        return true;
    }

    public static boolean isAutoSendReady() {
        return true;
    }

    public static boolean isTrackingReady() {
        return true;
    }

    public static boolean isGetDataReady() {
        return true;
    }

    /** Push messages need the vendor's push service, which this build does not carry. */
    public static boolean isGCMAvailable() {
        return false;
    }

    /**
     * Dispatches are polled by the dispatch service when they can't come by push (push missing,
     * or switched off by the user).
     */
    public static boolean shouldUseDispatchService(Context context) {
        // Any non-zero result from GCMUtils.validate counts as push being unusable.
        return isDispatchDataReady() && GCMUtils.validate(context) != 0;
    }
}
