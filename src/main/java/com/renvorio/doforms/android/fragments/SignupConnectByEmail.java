/*
 * Signup wizard page that collects an email and password and submits them by launching
 * TestAccountActivity under request code 22, and also starts password recovery. The
 * forgot-password link checks the email field, then openForgotPassword checks the connection and
 * the address format, POSTs the address to a reset endpoint on a background task, and maps the
 * HTTP response code to an alert. Results of launched activities arrive in onActivityResult by
 * request code. They either restart recovery, go back, or call showMyInfo, and finish the host
 * with the result when that returns false.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SignupConnectByEmail extends SignupAbstractSubmit {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		helpTextResId = R.string.signup_help_scr_connect_email;

		View root = inflater.inflate(R.layout.signup_connect_by_email, container, false);

		TextView forgotPwdView = (TextView) root.findViewById(R.id.forgot_pwd);
		if (forgotPwdView != null) {
			forgotPwdView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The email view is looked up at click time, so the current text is read.
					EditText emailView = (EditText) root.findViewById(R.id.email);
					String email = emailView.getText().toString();
					if (StringUtils.isNullOrEmpty(email)) {
						emailView.requestFocus();
						showAlert(getString(R.string.signup_err_recover_empty_email));
					} else {
						// Fires the email field's existing focus-change listener with hasFocus
						// false, as leaving the field would, before recovery starts.
						emailView.getOnFocusChangeListener().onFocusChange(emailView, false);
						openForgotPassword(email);
					}
				}
			});
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		View root = getView();

		// do not validate input
		root.findViewById(R.id.password).setOnFocusChangeListener(null);
	}

	@Override
	public void onShowed(SignupBaseFragment prev) {
		super.onShowed(prev);
		// Open keyboard
		final View root = getView();
		// Focus and keyboard are posted to run 300 ms later on the view's queue, not straight
		// away.
		root.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mProcess.getSystemService(Context.INPUT_METHOD_SERVICE);

				EditText emailView = (EditText) root.findViewById(R.id.email);
				emailView.requestFocus();
				imm.showSoftInput(emailView, 0);
			}
		}, 300);
	}

	private void openForgotPassword(final String email) {
		// Returns with no request when the connection check fails; the result of
		// validateConnection is the only gate here.
		if (!validateConnection())
			return;

		// A badly formed address also returns silently, with no alert raised in this method.
		if (!StringUtils.validEmail(email))
			return;

		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog waiting;

			@Override
			protected void onPreExecute() {
				// Shown on the UI thread before the request starts; onPostExecute dismisses it.
				waiting = ProgressDialog.show(mProcess, "", getString(R.string.please_wait));
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String myUrl = "https://account-service.example/user/resetpassword?isMobile=true&"
							+ "forgot_password_email=" + URLEncoder.encode(email, "UTF-8") + "";

					Log.d(TAG, "openForgotPassword - Url: " + myUrl);
					URL url = new URL(myUrl);
					HttpURLConnection URLConnection = (HttpURLConnection) url.openConnection();

					// POST with an empty body, so Content-Length is declared as 0.
					URLConnection.setRequestMethod("POST");
					URLConnection.setRequestProperty("Content-Length", "0");
					URLConnection.connect();
					// Any status the server sends is returned; an IOException anywhere above skips
					// this and ends in null.
					int respCode = URLConnection.getResponseCode();
					Log.d(TAG, "openForgotPassword - respCode: " + respCode);
					return respCode;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Null tells onPostExecute the request failed before a status arrived.
				return null;
			}

			@Override
			protected void onPostExecute(Integer respCode) {
				// The request can finish after the fragment has lost its view; then nothing else
				// runs.
				View root = getView();
				if (root == null)
					return;
				EditText pwdView = (EditText) root.findViewById(R.id.password);
				EditText emailView = (EditText) root.findViewById(R.id.email);
				waiting.dismiss();

				// Default message for any status the switch does not list, for example 403.
				int err = R.string.signup_err_unknown_from_server;

				// No response code means the request failed
				if (respCode == null) {
					err = R.string.could_not_connect;
				} else {
					switch (respCode) {
					// Success clears the password field and focuses it for the new password.
					case 200:
						err = R.string.signup_help_recovery_pwd;
						pwdView.setText("");
						pwdView.requestFocus();
						break;
					// Both of these codes are reported as an unknown email, with focus sent back
					// to the email field.
					case 906:
					case 960:
						err = R.string.signup_err_email_not_found;
						emailView.requestFocus();
						break;
					case 404:
					case 500:
						err = R.string.could_not_connect;
						break;

					}
				}

				// Each path ends here, so exactly one alert is shown per request.
				showAlert(getString(err));
			}

		}.execute();
	}

	@Override
	protected View findFirstInvalidInput() {
		// The base checks run first; the email is checked only when they find nothing invalid.
		View inv = super.findFirstInvalidInput();
		View root = getView();

		if (inv == null)
			inv = validateInput((EditText) root.findViewById(R.id.email), true);

		return inv;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive while no action is in progress are ignored.
		if (!mActionProcessing)
			return;

		switch (requestCode) {
		// 22 is the request code set in getSubmition.
		case 22:
			// Recovery is restarted with the email already stored in the model, not the field
			// text.
			if (data.getBooleanExtra("14", false)) {
				String email = mProcess.getSignupModel().getEmail();
				openForgotPassword(email);
			} else if (data.getBooleanExtra("20", false)) {
				onBack(null);
			} else {
				// Kept in bSignup so the request-25 branch can put it back into the final result.
				bSignup = data.getBooleanExtra("signup", false);

				if (!showMyInfo()) {
					mProcess.setResult(Activity.RESULT_OK, data);
					mProcess.finish();
				}
			}
			break;
		// On "next_back" the stored bSignup is copied into the result before the host finishes.
		case 25:
			if ("next_back".equals(data.getStringExtra("action"))) {
				data.putExtra("signup", bSignup);

				mProcess.setResult(Activity.RESULT_OK, data);
				mProcess.finish();
			}
			break;

		}
	}

	@Override
	protected void updateData() {
		SignupProcessModel model = mProcess.getSignupModel();
		View root = getView();

		TextView txv = (TextView) root.findViewById(R.id.email);
		// The email is trimmed; the password is stored as typed, spaces included.
		model.setEmail(txv.getText().toString().trim());

		txv = (TextView) root.findViewById(R.id.password);
		model.setPassword(txv.getText().toString());
	}

	@Override
	protected Intent getSubmition() {
		Intent testAccAct = new Intent(mProcess, TestAccountActivity.class);
		testAccAct.putExtra("mobileupdate", false);
		testAccAct.putExtra("nickname", "");

		// Set so that the result comes back to the case-22 branch of onActivityResult.
		mRequestCode = 22;
		return testAccAct;
	}
}
