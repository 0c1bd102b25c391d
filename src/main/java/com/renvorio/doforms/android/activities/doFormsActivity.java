/*
 * Base activity that keeps the app's chosen language applied and runs an idle checker around the
 * activity lifecycle. On create and on each configuration change it reads a stored language code
 * (default "en") and compares it with the current configuration's first locale. When they differ,
 * it builds a configuration with the stored locale and applies it to the context's resources.
 * Resume and every user interaction reset the idle checker, and pause stops it; the permission
 * helpers check runtime grants and treat any platform below API 23 as granted.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class doFormsActivity extends Activity {
	private static final String TAG = "doFormsActivity";
	private static final int ANDROID_API_LEVEL_23 = 23;
	public final int PERMISSIONS = 10001;
	/**
	 * Checked by isAllPermit and tracePermissions; onCreate may append to it, so its length can
	 * differ from requiredToStartpermissions.
	 */
	public String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Checked only by isAllRequiredToStart and never extended.
     */
    public String[] requiredToStartpermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (CommonUtils.getInstance().isGarminDevice(this)) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // adding.
            List<String> permList = new ArrayList<>(Arrays.asList(permissions));
            permList.add("com.garmin.android.fleet.permission.NAVIGATION_PROVIDER");
            // The list now holds one more entry than the array, so toArray allocates a new array:
            // 1 entry becomes a new array of 2.
            permissions = permList.toArray(permissions);
        }
		setLocalLanguage(this);
	}

	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		Log.i(TAG, "onConfigurationChanged " + paramConfiguration.orientation);
		super.onConfigurationChanged(paramConfiguration);
		setLocalLanguage(this);
	}

	public static final void setLocalLanguage(Context paramContext) {
		// The preferences file and the key share one name; "en" is returned when nothing has been
		// stored.
		String appLanguage = paramContext.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, 0)
				.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en");
		Configuration conf = paramContext.getResources().getConfiguration();
		String sysLanguage = null;
		Locale sysLocale = null;
		if (conf != null) {
			// API 24 and later read the first entry of the locale list; older levels read the
			// single locale field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sysLocale = conf.getLocales().get(0);
			} else {
				sysLocale = conf.locale;
			}
		}
		if (sysLocale != null) {
			sysLanguage = sysLocale.getLanguage();
		} else {
			// With no system locale the stored language is used, so the comparison below is equal
			// and nothing is changed.
			sysLanguage = appLanguage;
		}
		Log.i(TAG, "setLocalLanguage system: " + sysLanguage + ", app: " + appLanguage
				+ (sysLanguage.equals(appLanguage) ? " NOT SET" : " SET"));
		// use systenm language or set system
		if (!sysLanguage.equals(appLanguage)) {
			// Example: stored "de" against system "en" differs, so the overload applies "de"; "en"
			// against "en" changes nothing.
			setLocalLanguage(paramContext, appLanguage);
		}
	}

	public static final void setLocalLanguage(Context paramContext, String paramAppLanguage) {
		// Only a language code is used, so the locale carries no country.
		Locale localel = new Locale(paramAppLanguage);
		// Changes the process-wide default locale, not just this activity's resources.
		Locale.setDefault(localel);
		Configuration config = new Configuration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(localel);
		} else {
			config.locale = localel;
		}
		// The new configuration carries only the locale and is pushed into this context's
		// resources.
		paramContext.getResources().updateConfiguration(config, paramContext.getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		idleChecking();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		idleChecking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeIdleChecking();
	}

	/**
	 * Launches the same intent again before finishing, so a new instance is built with the current
	 * resources.
	 */
	public static void restartActivity(Activity paramActivity) {
		Log.i(TAG, "restartActivity");
		paramActivity.startActivity(paramActivity.getIntent());
		paramActivity.finish();
	}

	protected void idleChecking() {
		PinChecker.IdleChecker.resetIdleChecker(this);
	}

	protected void removeIdleChecking() {
		PinChecker.IdleChecker.stopIdleChecker();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isPermit(String perm) {
		// Below API 23 permissions are granted at install time, so every check passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		boolean bret = (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
		Log.i(TAG, "isPermit " + perm + ":" + bret);
		return bret;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isPermissionRationale(String perm) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Stays true when the call throws IllegalArgumentException.
		boolean bret = true;
		try {
			bret = shouldShowRequestPermissionRationale(perm);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "isPermissionRationale " + perm + ":" + bret);
		return bret;
	}

	/**
	 * Only logs each permission's grant and rationale state; the results are discarded.
	 */
	public void tracePermissions() {

		for (int i = 0; i < permissions.length; i++) {
			try {
				isPermit(permissions[i]);
				isPermissionRationale(permissions[i]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean isAllPermit() {
		boolean bret = true;
		for (int i = 0; i < permissions.length; i++) {
			try {
				// The loop stops at the first denied entry: for [granted, denied, granted] it ends
				// after the second.
				bret = bret & isPermit(permissions[i]);
				if (!bret)
					break;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "isAllPermit ret:" + bret);
		return bret;
	}

    public boolean isAllRequiredToStart() {
        boolean bret = true;
        for (int i = 0; i < requiredToStartpermissions.length; i++) {
            bret = bret & isPermit(requiredToStartpermissions[i]);
            if (!bret)
                break;
        }
        Log.i(TAG, "isAllRequiredToStart ret:" + bret);
        return bret;
    }

	public static boolean checkForGrantedPermission(Activity paramActivity, String perm) {
		// Static form of isPermit for any activity, with the same below-23 shortcut.
		boolean bret = (Build.VERSION.SDK_INT < ANDROID_API_LEVEL_23)
				|| paramActivity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
		return bret;
	}

}
