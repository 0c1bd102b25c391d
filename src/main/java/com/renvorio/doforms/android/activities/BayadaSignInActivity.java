/*
 * Sign-in screen that takes a digits-only number and launches TestAccountActivity with it, plus an
 * empty pin and nickname. When that activity returns "next_back", it saves the number, stripped to
 * digits, as the caregiver ID through CommonUtils. It then finishes with RESULT_OK and passes the
 * same action back. A cancelled result from the launched activity closes this screen. The screen
 * also shows the package version name.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class BayadaSignInActivity extends Activity {
    /**
     * Log tag, also sent as the "action_from" extra so the launched activity can tell who started
     * it.
     */
    public final static String t = "BayadaSignInActivity";
    /**
     * Request code that onActivityResult matches before handling "next_back".
     */
    private static final int TEST_ACCOUNT_ACTIVITY = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bayada_signin);
        Log.i(t, "onCreate");
             
        EditText number = (EditText) findViewById(R.id.phone);
        // Keyboard input is limited to the ten digit characters.
        number.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        Paint textPaint = new Paint();
        textPaint.setTextSize(number.getTextSize());
        textPaint.setTypeface(number.getTypeface());
        // Measures twenty '9' glyphs in the field's own text size and typeface. That width plus
        // the horizontal padding becomes the field's layout width, so about twenty digits fit.
        float textWidth = textPaint.measureText("99999999999999999999");
        LayoutParams params = number.getLayoutParams();
        params.width = (int)textWidth + number.getPaddingLeft() + number.getPaddingRight();
        
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTestAccountActivity();
			}
        	
        });
        
        try {
			TextView versionNameTextView = (TextView) findViewById(R.id.version_name);
			// If the package lookup throws NameNotFoundException, the version label keeps its
			// layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionNameTextView.setText("v"+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
       
    }
    
    private void showTestAccountActivity() {
    	
    	Intent intent = new Intent(getApplicationContext(), TestAccountActivity.class);
    	EditText number = (EditText) findViewById(R.id.phone);
    	Log.i(t, "showTestAccountActivity number:"+number.getText().toString());
    	// Same extra keys that DemoWelcomeActivity uses when it launches TestAccountActivity.
    	intent.putExtra("phonenumber", number.getText().toString());
    	intent.putExtra("pin",  "");
    	intent.putExtra("nickname",  "");
    	
    	intent.putExtra("action_from", t);
    	
    	startActivityForResult(intent, TEST_ACCOUNT_ACTIVITY);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Log.i(t, "onActivityResult resultCode:"+resultCode);
    	// Cancellation is checked before the request code, so a cancelled result from any launched
    	// activity finishes this screen.
    	if (resultCode==Activity.RESULT_CANCELED) {
    		finish();
    	} else if (requestCode == TEST_ACCOUNT_ACTIVITY) {
    		String action = data.getStringExtra("action");
    		Log.i(t, "onActivityResult action:"+action);
	    	// Any action other than "next_back" leaves this screen open.
	    	if (action.equals("next_back")){
	    		
	        	EditText number = (EditText) findViewById(R.id.phone);
	        	Log.i(t, "onActivityResult number:"+number.getText().toString());
	        	// Strips every non-digit and keeps the result as text, so any length
	        	// and leading zeros are preserved.
	        	String cgid = number.getText().toString().replaceAll("[\\D]", "");
	        	Log.i(t, "onActivityResult caregiverId:"+cgid);
	        	// The digits-only number is stored as the caregiver ID before finishing.
	        	CommonUtils.getInstance().setCaregiverID(this, cgid);
	        	Intent intent = new Intent();
	    		intent.putExtra("action", "next_back");
	    		// Passes "next_back" to whoever started this activity.
	    		setResult(Activity.RESULT_OK, intent);
	    	    finish();
	    	} 
    	}
    }
}
