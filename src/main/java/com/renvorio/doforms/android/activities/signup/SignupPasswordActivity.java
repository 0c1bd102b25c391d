/*
 * Collects a password and its confirmation as one setup step. The values are either returned to
 * the caller or, when the starting intent carries a non-empty "primaryuse" extra, passed straight
 * on to SignupReviewSubmitActivity. onCreate loads any earlier values from extras into the two
 * fields, and updateFields copies between those views and mPassword/mPasswordConfirm. validate
 * works on the saved values, so Next must save before it validates. Back returns both values with
 * "action_back", Cancel returns RESULT_CANCELED, and a "next_back" result from the review screen
 * is passed up as this activity's own result.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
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
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

public class SignupPasswordActivity extends doFormsActivity {
	private final String className = "SignupPasswordActivity";
	private EditText editText = null;
	private String mPassword = "";
	private String mPasswordConfirm = "";
	private Button mBackButton;
	private Button mCancelButton;
	private Button mNextButton;
	private Vector<Object[]> requiredViews = new Vector<Object[]>();
	private Toast customToast;
	/**
	 * Allowed length is 6 to 20 characters inclusive; MAX_LEN also sets the input filter on both
	 * fields.
	 */
	private static final int MIN_LEN = 6;
	private static final int MAX_LEN = 20;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			mPassword = intent.getStringExtra("password");
			mPasswordConfirm = intent.getStringExtra("passwordconfirm");
		}
		CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_password);
		CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.firsttimesetup));	
		
		// Mark required fields with a red asterisk
		((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView) findViewById(R.id.reg_form_required)).getText()));		
		((TextView) findViewById(R.id.reg_form_password_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_password_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));
		((TextView) findViewById(R.id.reg_form_password_confirm_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_password_confirm_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));

		mBackButton = (Button)findViewById(R.id.back_button);
		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mNextButton = (Button)findViewById(R.id.next_button);
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);	
		
		editText = (EditText) findViewById(R.id.reg_form_password);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
		// A single LengthFilter(20) array is shared by both fields.
		InputFilter[] FArray = new InputFilter[1];
		FArray[0] = new InputFilter.LengthFilter(MAX_LEN);
		editText.setFilters(FArray);
		requiredViews.add(new Object[] {editText, getString(R.string.password_required)});

		editText = (EditText) findViewById(R.id.reg_form_password_confirm);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
		editText.setFilters(FArray);
		requiredViews.add(new Object[] {editText, getString(R.string.password_confirm_required)});
		
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		customToast = new Toast(SignupPasswordActivity.this);
		
		updateFields(false);
	
	}
	
	/**
	 * The checks run in order and each runs only if the previous one passed: requiredCheck, then
	 * length, then match. Each failure shows one toast and focuses the field at fault. For
	 * example, "abc" fails the length check (3 < 6) and the match is never tested, while "secret1"
	 * against "secret2" passes the length check (7) and fails the match.
	 */
	private boolean validate() {
		boolean chk = CommonUtils.getInstance().requiredCheck(SignupPasswordActivity.this, requiredViews, customToast, true, true);
		// The > MAX_LEN branch mirrors the input filter, which already stops typing beyond 20
		// characters.
		if (chk && (mPassword.length() < MIN_LEN || mPassword.length() > MAX_LEN)) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.password_min_length));
			((EditText) findViewById(R.id.reg_form_password)).requestFocus();
			chk = false;
		}
		if (chk) {
			if (!mPassword.equals(mPasswordConfirm)) {
				CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.password_not_match));
				((EditText) findViewById(R.id.reg_form_password_confirm)).requestFocus();
				chk = false;
			}
		} 
		return chk;
	}
	
	private void updateFields(boolean isSave) {
		if (isSave) {
			// Unlike the name screen, the values are not trimmed, so leading and trailing spaces
			// count toward the length and the match.
			mPassword = ((EditText) findViewById(R.id.reg_form_password)).getText().toString();
			mPasswordConfirm = ((EditText) findViewById(R.id.reg_form_password_confirm)).getText().toString();
		}
		else {
			((EditText) findViewById(R.id.reg_form_password)).setText(mPassword);
			((EditText) findViewById(R.id.reg_form_password_confirm)).setText(mPasswordConfirm);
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
		// The keyboard is hidden the same way as on the name screen: directly when finishing,
		// otherwise through CommonUtils.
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
		
		// The result is set here, and finishing is left to the default back handling in
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("password", mPassword);
			intent.putExtra("passwordconfirm", mPasswordConfirm);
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
			intent.putExtra("password", mPassword);
			intent.putExtra("passwordconfirm", mPasswordConfirm);
			setResult(RESULT_OK, intent);
			finish();
			
		}
	};
	
	private final OnClickListener cancelButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			setResult(RESULT_CANCELED, null); 
			finish();

		}
	};
	
	private final OnClickListener nextButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			// Saving must come first, because validate reads mPassword and mPasswordConfirm rather
			// than the views.
			updateFields(true);
			if (validate()) {
				Intent intent = null;
				// Read from this activity's own starting intent; a non-empty value chooses the
				// review path instead of returning to the caller.
				String qrcode = getIntent().getStringExtra("primaryuse");
				if (!StringUtils.isNullOrEmpty(qrcode)) {
					// redirect to SignupReviewSubmitActivity
					intent = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
					// Copies every extra from the starting intent and adds the password. The
					// review screen is started with request code 1, and this activity stays open
					// underneath it.
					intent.putExtras(getIntent());
					intent.putExtra("password", mPassword);
					startActivityForResult(intent, 1); 	
				}
				else {
					intent = new Intent();
					intent.putExtra("password", mPassword);
					intent.putExtra("passwordconfirm", mPasswordConfirm);
					intent.putExtra("action", "next_back");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled result or one with no data goes to the default handling. An OK result
		// finishes this screen only when its action is "next_back"; any other action leaves the
		// password screen showing.
		if (resultCode != RESULT_OK || intent == null)
			super.onActivityResult(requestCode, resultCode, intent);
		else {
			String action = intent.getStringExtra("action");
			if ("next_back".equals(action)) {
				// The forwarded result carries only the action, not the password.
				Intent iti = new Intent();
				iti.putExtra("action", action);
				setResult(RESULT_OK, iti);
				finish();
			}
		}
	}
	
}
