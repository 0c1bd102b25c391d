/*
 * Shows the signup completion screen: the getting-started button opens VideoTutorialActivity on
 * top of it, Done finishes with RESULT_OK, and the back key returns RESULT_CANCELED, so the caller
 * can tell the two exits apart.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.activities.VideoTutorialActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class SignupSuccessActivity extends doFormsActivity {
	private final String logTag = "SignupSuccessActivity";


	private Button mDoneButton;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // The layout is set through CommonUtils before any findViewById call, so both buttons can
        // be found.
        CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_success);
        CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.firsttimesetup));

        Button gettingStartButton = (Button) findViewById(R.id.gettingstart_button);
		gettingStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent videoTutorial = new Intent(
						getApplicationContext(),
						VideoTutorialActivity.class);
				// The tutorial opens on top of this screen without finishing it, so Done is still
				// available when the user returns.
				startActivity(videoTutorial);
			}
		});

		gettingStartButton.setTextColor(Color.WHITE);
		gettingStartButton.setTypeface(null, Typeface.BOLD);

        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(doneButtonListener);
    }
    
	
    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();
    }

	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Set before super handles the key, which then closes the screen with this result.
			setResult(RESULT_CANCELED);
		}

		return super.onKeyDown(keyCode, event);
	}

	// Create a listener for the done button
    private final View.OnClickListener doneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };
	
}
