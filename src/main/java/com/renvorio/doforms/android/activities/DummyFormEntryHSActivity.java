/*
 * Passes the launch intent on to the form entry activity. onCreate shows a placeholder layout,
 * then posts a Runnable that copies every extra from the intent that started this activity into
 * the intent built by CommonUtils, starts that intent and finishes itself.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class DummyFormEntryHSActivity extends Activity{
	final private String logTag = "DummyFormEntryHSActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.dummy_layout);
    	
		Handler handler  = new Handler();
    	// Posting defers the hand-off until onCreate has returned, so the placeholder layout is
    	// set before the next activity starts.
    	handler.post(new Runnable(){

			@Override
			public void run() {
		    	Log.i(logTag,"post dummy finish");

				Intent intentLast = getIntent();
				Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(DummyFormEntryHSActivity.this));
				i.putExtras(intentLast.getExtras());
				startActivity(i);

				finish();
			}
    		
    	});
    	
    	Log.d(logTag,"onCreate dummy");
    }

}
