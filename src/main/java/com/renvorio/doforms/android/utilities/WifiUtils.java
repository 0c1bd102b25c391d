/*
 * Singleton that reads Wi-Fi state through WifiManager for a given Context: whether Wi-Fi is
 * switched on and the current link speed. It holds nothing beyond the instance created when the
 * class loads.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * utils for accessing WIFI services.
 * 
 */
public class WifiUtils
{

    // Members
    private static WifiUtils inst = new WifiUtils();

    // Methods
    private WifiUtils()
    {
    } // Private constructor to ensure only singleton pattern, avoid instantiation

    public static WifiUtils getInstance()
    {
        return inst;
    }

    public boolean isWifiEnabled(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEnabled = wm.isWifiEnabled();

        return isWifiEnabled;
    }

    public int getLinkSpeed(Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.d("WifiUtils", "getLinkSpeed: " + wm.getConnectionInfo().getLinkSpeed() + WifiInfo.LINK_SPEED_UNITS);
        // Speed is in WifiInfo.LINK_SPEED_UNITS, megabits per second; connection info is fetched
        // twice, once for the log line and once for the returned value.
        return wm.getConnectionInfo().getLinkSpeed();
    }
}
