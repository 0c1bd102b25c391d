package com.renvorio.doforms.android.zebra.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** How the Zebra printer is reached, as set on the ZebraConnectivity screen. */
public class SettingsHelper {

    /**
     * ZebraConnectivity writes these same file and key names, so renaming one loses the saved
     * settings.
     */
    static final String PREFS_NAME = "ZebraConnectivity";
    static final String KEY_BLUETOOTH = "bluetooth";
    static final String KEY_MAC_ADDRESS = "mac_address";
    static final String KEY_IP = "ip";
    static final String KEY_PORT = "port";
    /**
     * Kept as a string like the saved port, so callers parse it themselves.
     */
    static final String DEFAULT_PORT = "9100";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True for a Bluetooth printer (the default), false for one on the network. */
    public static boolean isBluetooth(Context context) {
        return prefs(context).getBoolean(KEY_BLUETOOTH, true);
    }

    public static String getBluetoothAddress(Context context) {
        // Returns an empty string, not null, when no address was saved.
        return prefs(context).getString(KEY_MAC_ADDRESS, "");
    }

    public static String getIp(Context context) {
        return prefs(context).getString(KEY_IP, "");
    }

    /** The printer's TCP port, 9100 (raw printing) unless set otherwise. */
    public static String getPort(Context context) {
        return prefs(context).getString(KEY_PORT, DEFAULT_PORT);
    }
}
