/*
 * Singleton wrapper over TelephonyManager that answers connectivity questions for a given Context:
 * whether the network type counts as 3G, whether it passes the GPRS check, the line-1 number, and
 * whether a SIM is ready. It holds no per-call state; the single instance is created when the
 * class loads and getInstance hands it out.
 */
package com.renvorio.doforms.android.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelephonyUtils
{
    // Members
    private static final String logTag = TelephonyUtils.class.getSimpleName();
    private static TelephonyUtils inst = new TelephonyUtils();

    // Constructor
    private TelephonyUtils()
    {
    } // Private constructor to ensure only singleton pattern

    public static TelephonyUtils getInstance()
    {
        return inst;
    }

    // Methods
    public boolean is3GReady(Context context)
    {
        // Without READ_PHONE_STATE the answer is false and the manager is not queried at all.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { return false; }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Treats unknown and 2G network types (GPRS, EDGE, CDMA, 1xRTT, iDEN) as not 3G and any other as 3G.
        switch (tm.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    public boolean isGPRSReady(Context context)
    {
        // Same permission gate as is3GReady; the outcome is logged together with the caller's
        // class name.
        final boolean isPermGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        Log.i(logTag, "isGPRSReady context: " + context.getClass().getSimpleName() + ", isPermGranted:" + isPermGranted);

        if (isPermGranted)
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The raw network type is compared with 1 directly rather than through a named
            // constant.
            return tm.getNetworkType() == 1;
        }

        return false;
    }

    public String getPhoneNumber(Context context)
    {
        try
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception during the lookup, such as a SecurityException when permission is
            // missing, is printed and turned into null, so callers must handle null both from here
            // and from the manager itself.
            return tm.getLine1Number() != null ? tm.getLine1Number().toString() : null;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Check if telephony services are enabled or disable
     */
    public boolean isTelephonyEnabled(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager, or any SIM state other than ready, such as absent or locked,
        // gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
