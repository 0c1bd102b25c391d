/*
 * Edits a device nickname and sends it back to the caller in a result intent with an "action"
 * extra. The "mobileupdate" extra picks between a setup-wizard layout with back, cancel and next
 * buttons and an edit layout with OK and cancel. Next and OK accept the text only if it is empty
 * or made of letters, digits and underscores; otherwise they show a toast. Back (button or key, in
 * setup mode) returns the text without checking it. onResume forces the soft keyboard up and
 * onPause hides it.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import me.regexp.RE;

public class NicknameEditActivity extends Activity {

    private EditText editText = null;
    private Button mOkButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Button mBackButton;
    private String mNickname = "";
    private boolean mNewMobile = false;
    /**
     * The length filter below caps input at this many characters.
     */
    private static final int MAX_LEN = 10;
    private Toast customToast;
    /**
     * Only ASCII letters, digits and underscore, at least one character; the RE calls match the
     * text against it.
     */
    private String REG_STR="^[A-Za-z0-9_]+$";

    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent callingIntent = getIntent();
        // A missing "nickname" extra leaves mNickname null; without "mobileupdate" the edit layout
        // is used.
        if ( callingIntent != null )
        {
            mNickname = callingIntent.getStringExtra("nickname");
            mNewMobile = callingIntent.getBooleanExtra("mobileupdate", false);
        }

        if(mNewMobile){
        	CommonUtils.getInstance().setdoFormsContentView(this, R.layout.nickname_setup);
        	CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.firsttimesetup));

        	mBackButton = (Button) findViewById(R.id.back_button);
        	mCancelButton = (Button) findViewById(R.id.cancel_button);
        	mNextButton = (Button) findViewById(R.id.next_button);

        	mBackButton.setOnClickListener(backButtonListener);
        	mCancelButton.setOnClickListener(cancelButtonListener);
        	mNextButton.setOnClickListener(nextButtonListener);
        } else{
	        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.nickname_edit);
	        CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.server_preferences));

	        mOkButton = (Button) findViewById(R.id.ok_button);
	        mCancelButton = (Button) findViewById(R.id.cancel_button);

	        mOkButton.setOnClickListener(okButtonListener);
	        mCancelButton.setOnClickListener(cancelButtonListener);
        }

        editText = (EditText) findViewById(R.id.nickname);
        // Both layouts must contain a view with id nickname, because every handler reads it.
        editText.setText(mNickname);        
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
        InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(filters);
        // One toast instance is made here and reused by showCustomToast.
        customToast = new Toast(this);
    }
    
	/**
	 * Returns the trimmed text under the given action, or shows a toast and keeps the activity
	 * open.
	 */
	private void validate(String actionType)
	{
		RE reg = new RE(REG_STR);
		// "ab_1" matches; "   " fails the pattern but trims to empty, so it is accepted as ""; "
		// ab" is rejected.
		if(reg.match(editText.getText().toString()) || editText.getText().toString().trim().equals(""))
		{
			Intent intent = new Intent();
			mNickname = editText.getText().toString().trim();
			intent.putExtra("action", actionType);
			intent.putExtra("nickname", mNickname);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			showCustomToast(getString(R.string.nickname_chars_required));
		}
	}

    /** Invoked when the nextButton is clicked.  */
    private final OnClickListener nextButtonListener = new OnClickListener()
    {

		public void onClick(View v)
		{
			// The setup flow reports Next as "next_back".
			validate("next_back");
		}
		
	};

    @Override
    protected void onDestroy()
    {
      super.onDestroy();
    }

    @Override
    protected void onResume()
    {
    	Log.i("NicknameEditActivity","onResume");
    	// Forces the keyboard up each time the screen comes back.
    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
	            InputMethodManager.HIDE_IMPLICIT_ONLY);
		
	    super.onResume();
    }
    
    @Override
    protected void onPause()
    {
    	Log.i("NicknameEditActivity","onPause");
    	InputMethodManager mgr;
    	// The view is looked up again to get the window token for hiding the keyboard.
    	editText = (EditText) findViewById(R.id.nickname);
    	mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(),0);
		super.onPause();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// In edit mode Back cancels; in setup mode it returns the untrimmed text as
			// "action_back" without checking it.
			if (!mNewMobile){
				setResult(RESULT_CANCELED, null);
			}
			else{					// when mobileupdate
				Intent intent = new Intent();
				mNickname = editText.getText().toString();
				intent.putExtra("action", "action_back");
				intent.putExtra("nickname", mNickname);
				setResult(RESULT_OK, intent);
			}
	    	break;
		}

		// The key is passed on, so the default back handling still closes the activity with the
		// result set above.
		return super.onKeyDown(keyCode, event);
    }

    /** Invoked when the backButton is clicked.  */
    private final OnClickListener backButtonListener = new OnClickListener()
    {
		public void onClick(View v)
		{
			// Unlike Next, no pattern check or trim is done here.
			Intent intent = new Intent();
			mNickname = editText.getText().toString();
			intent.putExtra("action", "action_back");
			intent.putExtra("nickname", mNickname);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

    /** Invoked when the okButton is clicked.  */
    private final OnClickListener okButtonListener = new OnClickListener()
    {
        public void onClick(View v)
        {
        	// The same check as validate, but the result is reported as "action_back".
        	RE reg = new RE(REG_STR);
        	if(reg.match(editText.getText().toString()) || editText.getText().toString().trim().equals(""))
        	{
	        	Intent intent = new Intent();
	        	mNickname = editText.getText().toString().trim();
	        	intent.putExtra("action", "action_back");
	        	intent.putExtra("nickname", mNickname);
	        	setResult(RESULT_OK, intent);
	        	finish();
			}
			else
			{
				showCustomToast(getString(R.string.nickname_chars_required));
			}
        }
    };

    /** Invoked when the cancelButton is clicked.  */
    private final OnClickListener cancelButtonListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            // A null intent leaves the caller with no extras.
            setResult(RESULT_CANCELED,null);
            finish();
        }
    };

    private void showCustomToast(String text){
    	CommonUtils.getInstance().showCustomToast(this, customToast, text);	
    }
}
