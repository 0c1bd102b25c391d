/*
 * Support-library base activity with the same language handling and idle checking as
 * doFormsActivity. It compares the stored language (default "en") with the locale of the
 * application context from App.getContext(). When they differ, it sets that language as the
 * process default and applies it to the application context's resources. Resume and user
 * interactions reset the idle checker, and pause stops it.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.fragments.PinChecker;

import java.util.Locale;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class doFormsFragmentActivity extends FragmentActivity {
	private static final String TAG = doFormsFragmentActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLocalLanguage(this);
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
	public void onConfigurationChanged(Configuration paramConfiguration) {
		Log.i(TAG, "onConfigurationChanged " + paramConfiguration.orientation);
		super.onConfigurationChanged(paramConfiguration);
		setLocalLanguage(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		removeIdleChecking();
	}

	public static final void setLocalLanguage(Context paramContext) {
		String appLanguage = paramContext.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, 0)
				.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en");
		// The system language is read from the application context's configuration, not from
		// paramContext.
		Configuration conf = App.getContext().getResources().getConfiguration();
        // Reads the single locale field on every API level, with no branch for locale lists.
        String sysLanguage = conf.locale.getLanguage();
		Log.i(TAG, "setLocalLanguage system: " + sysLanguage + ", app: " + appLanguage + (sysLanguage.equals(appLanguage) ? " NOT SET" : " SET"));
		// use systenm language or set system
		if (!sysLanguage.equals(appLanguage)) {
			// paramContext is used only to read the preference; the update below targets the
			// application context.
			setLocalLanguage(paramContext, appLanguage);
		}
	}

	public static final void setLocalLanguage(Context paramContext, String paramAppLanguage) {
		Locale localel = new Locale(paramAppLanguage);
		Locale.setDefault(localel);
		Configuration config = new Configuration();
		config.locale = localel;
		// Applying to the application context's resources affects every component that uses them.
		App.getContext().getResources()
				.updateConfiguration(config, App.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Relaunches with the same intent before finishing, so a new instance is built.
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
}
