/*
 * Relays a launch that carries a data URI: onCreate calls checkLaunchIntentData, which starts
 * FormEntryHSActivity and finishes this activity. Without data nothing is started.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;

public class ProPayCallbackActivity extends Activity {
	
	private static final String LOG_TAG = "ProPayCallbackActivity";
	
	/**
	 * If the launch intent carries data, redirect to the
	 * FormEntryHSActivity for processing.
	 */
	private void checkLaunchIntentData() {

		Uri data = getIntent().getData();

		if (data != null) {
  		Intent i = new Intent(ProPayCallbackActivity.this, FormEntryHSActivity.class);
  		// Single top reuses a FormEntryHSActivity already at the top of the task and delivers this
  		// intent to its onNewIntent.
  		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  		startActivity(i);  	
  		finish();		
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy: ");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		checkLaunchIntentData();
	}

}
