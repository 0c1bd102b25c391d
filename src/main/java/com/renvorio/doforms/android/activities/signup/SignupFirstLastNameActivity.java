/*
 * Collects a first and last name as one step of a multi-screen setup flow. The caller passes any
 * earlier values as "firstname" and "lastname" extras, and onCreate builds the screen and copies
 * those values into the two fields. Each exit reports back through setResult: Back (key or button)
 * returns the trimmed text with action "action_back" without checking it, Next returns it with
 * "next_back" only after the required-field check passes, and Cancel returns RESULT_CANCELED with
 * no data. mFirstName and mLastName hold the values between the views and the result intent, and
 * updateFields moves them in either direction.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

public class SignupFirstLastNameActivity extends doFormsActivity {
	private final String className = "SignupFirstLastNameActivity";
	private EditText editText = null;
	private String mFirstName = "";
	private String mLastName = "";
	private Button mBackButton;
	private Button mCancelButton;
	private Button mNextButton;
	/**
	 * Pairs of {EditText, error message} in on-screen order, filled once in onCreate and handed to
	 * requiredCheck when Next is pressed.
	 */
	private Vector<Object[]> requiredViews = new Vector<Object[]>();
	private Toast customToast;
	/**
	 * The cap is applied twice: as an input filter on both fields and as a cut on incoming extras
	 * in updateFields.
	 */
	private static final int MAX_LEN = 500;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Extras may be absent, in which case the names fall back to empty strings.
		if (intent != null) {
			mFirstName = intent.getStringExtra("firstname");
			mLastName = intent.getStringExtra("lastname");
		}
		// getStringExtra returns null when an extra is missing, so the names are reset to empty
		// strings; otherwise the length() calls in updateFields would fail.
		if (mFirstName == null)
			mFirstName = "";
		if (mLastName == null)
			mLastName = "";
		CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_firstlast_name);
		CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.firsttimesetup));	
		
		// Mark required fields with a red asterisk
		((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView) findViewById(R.id.reg_form_required)).getText()));		
		((TextView) findViewById(R.id.reg_form_firstname_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_firstname_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));
		((TextView) findViewById(R.id.reg_form_lastname_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_lastname_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));

		mBackButton = (Button)findViewById(R.id.back_button);
		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mNextButton = (Button)findViewById(R.id.next_button);
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);	
		
		// editText is reused for both fields, so after onCreate it refers only to the last-name
		// field.
		editText = (EditText) findViewById(R.id.reg_form_firstname);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
		editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		// A single filter array is shared by both fields; LengthFilter rejects characters beyond
		// 500.
		InputFilter[] FArray = new InputFilter[1];
		FArray[0] = new InputFilter.LengthFilter(MAX_LEN);
		editText.setFilters(FArray);
		requiredViews.add(new Object[] {editText, getString(R.string.firstname_required)});

		editText = (EditText) findViewById(R.id.reg_form_lastname);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
		editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		editText.setFilters(FArray);
		requiredViews.add(new Object[] {editText, getString(R.string.lastname_required)});
		
		// Build.VERSION.SDK is the API level as a string and is parsed here; below Ice Cream
		// Sandwich the soft keyboard is toggled open with SHOW_FORCED.
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		customToast = new Toast(SignupFirstLastNameActivity.this);
		
		// Runs after the views are set up, so the stored names can be written into them.
		updateFields(false);
	
	}
    
	/**
	 * isSave true reads both views, trimmed, into the fields; false writes the fields into the
	 * views after cutting them to MAX_LEN, so a 600-character extra shows as its first 500
	 * characters.
	 */
	private void updateFields(boolean isSave) {
		if (isSave) {
			mFirstName = ((EditText) findViewById(R.id.reg_form_firstname)).getText().toString().trim();
			mLastName = ((EditText) findViewById(R.id.reg_form_lastname)).getText().toString().trim();
		}
		else {
			if (mFirstName.length() > MAX_LEN)
				mFirstName = mFirstName.substring(0, MAX_LEN);
			if (mLastName.length() > MAX_LEN)
				mLastName = mLastName.substring(0, MAX_LEN);
			((EditText) findViewById(R.id.reg_form_firstname)).setText(mFirstName);
			((EditText) findViewById(R.id.reg_form_lastname)).setText(mLastName);
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(className, "onResume");
	    if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	CommonUtils.getInstance().showSoftInput(this);
	    }	
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(className, "onPause");
		// When finishing, the keyboard is hidden directly through the focused view's window token;
		// otherwise hiding is left to CommonUtils.hideSoftInput.
		if (isFinishing()) {
			Log.i(className, "onPause force hide softkey if isFinishing:" + isFinishing());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		else
			CommonUtils.getInstance().hideSoftInput(getCurrentFocus());
	    super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The result is set here, but finish is not called; closing is left to the default back
		// handling in super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("firstname", mFirstName);
			intent.putExtra("lastname", mLastName);
			intent.putExtra("action", "action_back");
			setResult(RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	private final OnClickListener backButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("action", "action_back");
			intent.putExtra("firstname", mFirstName);
			intent.putExtra("lastname", mLastName);
			setResult(RESULT_OK, intent);
			finish();
			
		}
	};
	
	private final OnClickListener cancelButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			// Cancel carries no data, so the caller gets no names back.
			setResult(RESULT_CANCELED, null); 
			finish();

		}
	};
	
	private final OnClickListener nextButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			// The names are saved and returned only when requiredCheck over requiredViews returns
			// true; otherwise the screen stays as it is.
			if (CommonUtils.getInstance().requiredCheck(SignupFirstLastNameActivity.this, requiredViews, customToast, true, true)) {
				updateFields(true);
				Intent intent = new Intent();
				intent.putExtra("firstname", mFirstName);
				intent.putExtra("lastname", mLastName);
				// "next_back", as opposed to "action_back", tells the caller that the user moved
				// forward.
				intent.putExtra("action", "next_back");

				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
}
