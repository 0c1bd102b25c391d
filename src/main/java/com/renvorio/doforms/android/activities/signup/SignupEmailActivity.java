/*
 * One sign-up step that collects an email address twice and hands it back to the calling activity
 * through setResult. Starting values come from the "emailaddress" and "emailaddressconfirm" extras
 * and are cut to 500 characters before they are shown. Back, the hardware back key and Next read
 * the fields again and return both values with an "action" extra. Cancel returns RESULT_CANCELED
 * with no data, and Next returns only after validate passes the required check, the address format
 * check and the match of the two entries.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;
import java.util.regex.Pattern;

public class SignupEmailActivity extends doFormsActivity {
	private final String tag = "SignupEmailActivity";
	private Button mBackButton;
	private Button mCancelButton;
	private Button mNextButton;
	private Toast customToast;
	/**
	 * Reused for both fields; after onCreate it points at the confirm field.
	 */
	private EditText editText = null;

	/**
	 * mEmail and mEmailConfirm hold the latest values, kept in step with the fields by
	 * updateFields.
	 */
	private String mEmail = "";
	private String mEmailConfirm = "";
	/**
	 * Limits typing through the input filter and also cuts longer values passed in as extras.
	 */
	private static final int MAX_LEN = 500;

	/**
	 * Pairs a view with the message shown when it is empty; only the first email field is added,
	 * so an empty confirm field is caught by the match check.
	 */
	private Vector<Object[]> requiredViews = new Vector<Object[]>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Extras may be absent, in which case the fields fall back to empty strings.
		if (intent != null) {
			mEmail = intent.getStringExtra("emailaddress");
			mEmailConfirm = intent.getStringExtra("emailaddressconfirm");
		}
		if (mEmail == null)
			mEmail = "";
		if (mEmailConfirm == null)
			mEmailConfirm = "";
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_email);
		CommonUtils.getInstance().setdoFormsTitle(this, this.getString(R.string.firsttimesetup));
		((TextView) findViewById(R.id.reg_form_required)).setText(Html
				.fromHtml("<font color=\"red\"><i>*</i></font> "
						+ ((TextView) findViewById(R.id.reg_form_required)).getText()));
		((TextView) findViewById(R.id.reg_form_email_label)).setText(Html
				.fromHtml(((TextView) findViewById(R.id.reg_form_email_label)).getText()
						+ "<font color=\"red\"><i>*</i></font>&nbsp;"));
		((TextView) findViewById(R.id.reg_form_email_confirm_label)).setText(Html
				.fromHtml(((TextView) findViewById(R.id.reg_form_email_confirm_label)).getText()
						+ "<font color=\"red\"><i>*</i></font>&nbsp;"));
		mBackButton = (Button) findViewById(R.id.back_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mNextButton = (Button) findViewById(R.id.next_button);
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		editText = (EditText) findViewById(R.id.reg_form_email);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		// One length-filter array is shared by both fields.
		InputFilter[] FilterArray2 = new InputFilter[1];
		FilterArray2[0] = new InputFilter.LengthFilter(MAX_LEN);
		editText.setFilters(FilterArray2);
		requiredViews.add(new Object[] { editText, getString(R.string.email_required) });
		editText = (EditText) findViewById(R.id.reg_form_email_confirm);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		editText.setFilters(FilterArray2);
		// Build.VERSION.SDK is parsed from its string form; below level 14 the soft keyboard is
		// forced open here and again on resume.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 14) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}
		// One Toast is reused for every validation message.
		customToast = new Toast(SignupEmailActivity.this);
		// false pushes the starting values into the fields after cutting them to MAX_LEN.
		updateFields(false);
	}

	// The event handler for clicking on the "Back" button
	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the fields first so the returned values include any edits.
			updateFields(true);
			Intent intent = new Intent();
			// "action_back" lets the caller tell a step back from the "next_back" sent by Next.
			intent.putExtra("action", "action_back");
			intent.putExtra("emailaddress", mEmail);
			intent.putExtra("emailaddressconfirm", mEmailConfirm);
			setResult(RESULT_OK, intent);
			SignupEmailActivity.this.finish();
		}
	};
	// The event handler for clicking on the "Cancel" button
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No data intent, so the caller gets no addresses on cancel.
			setResult(RESULT_CANCELED, null);
			SignupEmailActivity.this.finish();
		}
	};
	// The event handler for clicking on the "Next" button
	private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateFields(true);
			if (!validate())
				return;
			Intent intent = new Intent();
			intent.putExtra("emailaddress", mEmail);
			intent.putExtra("emailaddressconfirm", mEmailConfirm);
			intent.putExtra("action", "next_back");
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	// Validate the e-mail fields
	private boolean validate() {
		boolean ret = true;
		// Each later check runs only if all before it passed, so at most one toast is shown.
		ret = CommonUtils.getInstance().requiredCheck(this, requiredViews, customToast, true, true);
		if (ret && !checkEmail(mEmail)) {
			CommonUtils.getInstance().showCustomToast(SignupEmailActivity.this, customToast,
					getString(R.string.email_invalid));
			((EditText) findViewById(R.id.reg_form_email)).requestFocus();
			ret = false;
		}
		if (ret && !mEmail.equals(mEmailConfirm)) {
			CommonUtils.getInstance().showCustomToast(SignupEmailActivity.this, customToast,
					getString(R.string.email_not_match));
			((EditText) findViewById(R.id.reg_form_email_confirm)).requestFocus();
			ret = false;
		}
		return ret;
	}

	private void updateFields(boolean isFromInput) {
		if (isFromInput) {
			// Each value is taken from its own field, so the later match check in validate
			// compares them.
			mEmail = ((EditText) findViewById(R.id.reg_form_email)).getText().toString();
			mEmailConfirm = ((EditText) findViewById(R.id.reg_form_email_confirm)).getText()
					.toString();
		} else {
			// Example: a 520-character value keeps its first 500 characters.
			if (mEmail.length() > MAX_LEN)
				mEmail = mEmail.substring(0, MAX_LEN);
			if (mEmailConfirm.length() > MAX_LEN)
				mEmailConfirm = mEmailConfirm.substring(0, MAX_LEN);
			((EditText) findViewById(R.id.reg_form_email)).setText(mEmail);
			((EditText) findViewById(R.id.reg_form_email_confirm)).setText(mEmailConfirm);
		}
	}

	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		if (Integer.valueOf(Build.VERSION.SDK).intValue() < 14)
			CommonUtils.getInstance().showSoftInput(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		// When finishing, the keyboard is hidden through the focused view's window token.
		if (this.isFinishing()) {
			Log.i(tag, "onPause force hide softkey if isFinishing:" + this.isFinishing());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} else {
			CommonUtils.getInstance().hideSoftInput(this.getCurrentFocus());
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Sets the result with the current fields before super runs, so the default back
			// handling finishes with this result.
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("emailaddress", mEmail);
			intent.putExtra("emailaddressconfirm", mEmailConfirm);
			intent.putExtra("action", "action_back");
			setResult(RESULT_OK, intent);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkEmail(String email) {
		Log.i(tag, "checkEmail:" + email);
		// Uses the pattern from CommonUtils, not the field declared in this class.
		boolean ret = CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
		if (!ret) return ret;
		// the domain must have an extension, with no empty parts
		String after = email.substring(email.lastIndexOf("@") + 1);
		Log.i(tag, "checkEmail.After @:" + after);
		if (after == null || after.equals("")) return false;
		String[] arr = after.split("\\.");
		Log.i(tag, "checkEmail.Array :" + arr.length);
		if (arr == null || arr.length <= 1) return false;
		for (int i = 0; i < arr.length; i++) {
			Log.i(tag, "checkEmail.arr[" + i + "]=" + arr[i]);
			if (arr[i] == null || arr[i].length() < 1)
				return false;
		}
		return ret;
	}

	/**
	 * Allows 1 to 256 local-part characters from the listed set, then '@', then a label starting
	 * with a letter or digit, followed by one or more dot-separated labels.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

}
