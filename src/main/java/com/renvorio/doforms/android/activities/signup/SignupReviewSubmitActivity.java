/*
 * Sends the collected signup details to the server on a background SignupFreeAccountTask and, when
 * it succeeds, stores the returned account and hands the result back to the calling screen.
 * onCreate reads the form values from the intent, makes a random 10-digit mobile number and
 * 4-digit PIN on first creation, and starts the request once connectivity is confirmed. The task
 * reports back through testComplete and progressUpdate. A result code of "1" either polls the
 * server on a HandlerThread until the new account's form list holds a form, or saves at once; any
 * other code shows an error dialog, deferred to onResume while paused. mArrResult, mCurrentDlg,
 * the number and the PIN survive recreation through the saved-instance bundle.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.popup.CustomDialog;
import com.renvorio.doforms.android.tasks.SignupFreeAccountTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Submits the signup data and waits for the account to be created.
 */
public class SignupReviewSubmitActivity extends doFormsActivity implements
		TestAccountListener {
	private final String logTag = "SignupReviewSubmitActivity";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
	private static final String KEY_RESULT = "key result";
	private static final String KEY_MOBILE_NUMBER = "key mobile number";
	private static final String KEY_PIN = "key pin";

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; mCurrentDlg holds one of
	 * them, with 0 meaning no dialog is pending.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 3;
	private static final int CREATE_ACCOUNT_PROGRESS_DIALOG = 4;
	/**
	 * Holds whichever progress dialog onCreateDialog built last; signupFreeAccount shows
	 * PROGRESS_DIALOG before starting the task, so this is set by the time progressUpdate writes
	 * to it.
	 */
	private ProgressDialog mProgressDialog;
	private Dialog mResultDialog;
	private SignupFreeAccountTask mSignupFreeAccountTask;

	/**
	 * These initial values are replaced in onCreate by getStringExtra, which yields null for any
	 * extra the intent lacks.
	 */
	private String mFirstname = "";
	private String mLastname = "";
	private String mPhoneNumber = "";
	private String mEmail = "";
	private String mPassword = "";
	private String mPrimaryUse = "";
	/**
	 * Filled by createRandomNumber or restored from the bundle, then sent in the request and
	 * written to the database in saveAccountAndExit.
	 */
	private String mMobileNumber = "";
	private String mPIN = "";

	/**
	 * mWebsiteName starts from the intent and is replaced by the third result entry on success;
	 * mMobileKey is the second result entry, and saveAccountAndExit needs both non-empty.
	 */
	private String mWebsiteName = "";
	private String mMobileKey = "";

	/**
	 * Result list from the task: entry 0 is the result code. It is saved across recreation so
	 * createErrorDialog can rebuild the error dialog after a restart.
	 */
	private ArrayList<String> mArrResult = null;
	private int mCurrentDlg = 0;
	private SignupProcessModel signupModel;
	/**
	 * Set by onPause and cleared by onResume; showDialogInPause reads it to decide whether a
	 * dialog can be shown now.
	 */
	boolean isPaused = false;

	// Consumes the search key in dialogs
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true marks the search key as handled so it has no effect; every other key
			// falls through to the dialog's default handling.
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get content values from intent
		Intent i = getIntent();
		if (i != null) {
			mFirstname = i.getStringExtra("firstname");
			mLastname = i.getStringExtra("lastname");
			mEmail = i.getStringExtra("emailaddress");
			mPassword = i.getStringExtra("password");
			mPhoneNumber = i.getStringExtra("phonenumber");
			mWebsiteName = i.getStringExtra("websitename");
			mPrimaryUse = i.getStringExtra("primaryuse");
			// Passed on unchanged as the last task parameter.
			signupModel = (SignupProcessModel) i.getSerializableExtra(SignupProcessModel.CLASSNAME);
		}

		// Runs only on first creation, so a restored activity keeps its number and PIN.
		if (savedInstanceState == null) {
			createRandomNumber();
		}
		
		if (savedInstanceState != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");
			// A restored non-zero mCurrentDlg makes onResume show that dialog again, and a
			// restored mArrResult supplies its error code.
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
			mMobileNumber = savedInstanceState.getString(KEY_MOBILE_NUMBER);
			mPIN = savedInstanceState.getString(KEY_PIN);
		}

		// Called only on first creation, so a rotation or restore starts no new signup request.
		if (savedInstanceState == null) {
			preparingSignupFreeAccount();
		}
	}


	/*
	 * Generate a random mobile number and PIN
	 */
	private void createRandomNumber() {
		mMobileNumber = "";
		mPIN = "";
		
		// Each digit is an independent SecureRandom draw from 0 to 9, so leading zeros are
		// possible and both values are kept as strings.
		Random r = new SecureRandom();
		
		mMobileNumber = null;
		if (StringUtils.isNullOrEmpty(mMobileNumber)) {
			mMobileNumber = "";
			// generate a 10-digit phone number
			for (int i = 0; i < 10; i++) {
				mMobileNumber += r.nextInt(10);
			}
		}
		
		// generate a 4-digit PIN
		for (int i = 0; i < 4; i++) {
			// mPIN was reset to empty above, so four appends give exactly four digits, for example
			// draws 0, 7, 3, 9 give "0739".
			mPIN += r.nextInt(10);
		}
		
		Log.d(logTag, String.format("createRandomNumber - phone:%s", mMobileNumber));
	}
	
	/**
	 * Without a connection this only shows a non-cancelable notice whose close button just
	 * dismisses it; no request is started and the user stays on this screen.
	 */
	private void preparingSignupFreeAccount() {

		// Check internet connectivity

		boolean connect = CommonUtils.getInstance().isInternetReady(this);
		if (connect != true) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.no_internet_dialog, null);

			ImageView infoIcon = (ImageView) view
					.findViewById(R.id.image);
			infoIcon.setImageResource(android.R.drawable.ic_dialog_info);
			TextView textView = (TextView) view
					.findViewById(android.support.v4.R.id.text);
			textView.setText(getString(R.string.signup_no_internet_msg));

			AlertDialog messageDialog = new AlertDialog.Builder(this)
					.create();
			messageDialog.setCancelable(false);
			messageDialog.setCustomTitle(view);
			messageDialog.setButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			messageDialog.show();

		} else {
			signupFreeAccount();
		}
	}

	@Override
	protected void onResume() {
		Log.i(logTag, "onResume");
		isPaused = false;
		Log.i(logTag, "onResume mCurrentDlg:" + mCurrentDlg);
		// The pending id is cleared after showing so a later resume does not show the same dialog
		// twice.
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);

			mCurrentDlg = 0;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");
		isPaused = true;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns RESULT_OK with action "action_back" so the caller can tell going back apart from
		// a cancel; super then handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent tmpIntent = new Intent();
			tmpIntent.putExtra("action", "action_back");
			setResult(RESULT_OK, tmpIntent);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Also called again from the retry button, so each call builds a fresh task while reusing the
	 * same number and PIN.
	 */
	private void signupFreeAccount() {
		showDialog(PROGRESS_DIALOG);
		// Start background thread to signup for free trial account.
		mSignupFreeAccountTask = new SignupFreeAccountTask();
		mSignupFreeAccountTask.setTestAccountrListener(this);

		String appVersion = CommonUtils.getInstance().getAppVersion(this);

		// get language
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Falls back to "en" when no language has been chosen.
		String language = sharedPreferences.getString(
				ServerPreferences.KEY_LANGUAGE, "en");
		Log.i(logTag, "signupFreeAccount new KEY_LANGUAGE: " + language);
		// convert mPrimaryUse to english
		String[] mPrimaryUses = getResources().getStringArray(
				R.array.reg_form_describe_use_array);
		// Finds mPrimaryUse's index in the array read in the current language, switches the locale
		// to English to read the same array, and takes the entry at that index. For example, a
		// choice at index 2 sends the English entry at index 2; with no match mPrimaryUse stays as
		// it was. The localized array must be read before the switch.
		if (!language.equals("en")) {
			Log.i(logTag, "signupFreeAccount OLD mPrimaryUse: " + mPrimaryUse);

			// get english from array
			setLocalLanguage(SignupReviewSubmitActivity.this, "en");
			String[] mPrimaryUses_ENS = getResources().getStringArray(
					R.array.reg_form_describe_use_array);

			for (int i = 0; i < mPrimaryUses.length; i++) {
				if (mPrimaryUses[i].equals(mPrimaryUse)) {
					mPrimaryUse = mPrimaryUses_ENS[i];
					break;
				}
			}

			// Restores the user's locale so later dialogs and resources are not left in English.
			setLocalLanguage(SignupReviewSubmitActivity.this, language);

		}

		String server = "https://signup.example/mdtadmin/mdtadminaccount";

		mSignupFreeAccountTask.setTestServer(server);
		JSONArray describeArray;
		// mPrimaryUse may hold JSON array text. "[\"a\",\"b\"]" parses to a two-element array,
		// which is sent as is; plain text such as "Sales" throws, leaves an empty array, and the
		// string itself is sent instead.
		try {
			if (mPrimaryUse != null) {
				describeArray = new JSONArray(mPrimaryUse);
			} else {
				mPrimaryUse = "";
				describeArray = new JSONArray();
			}
		} catch (JSONException e) {
			describeArray = new JSONArray();
		}
		// The task receives these by position, so reordering or inserting an entry changes what
		// every later slot means to it.
		Object[] params = {

				mFirstname,
				mLastname,
				mEmail,
				mPassword,
				"",
				describeArray.length() == 0 ? mPrimaryUse : describeArray,
				mMobileNumber,
				mPIN,
				"",
				Build.VERSION.RELEASE,
				appVersion, "", "",
				mPhoneNumber, getDeviceId_2(),
				signupModel
		};
		// Disable the sensor before http task running
		CommonUtils.getInstance().setSensorOrientation(this,false);
		// testComplete turns the orientation sensor back on for every outcome, including a null
		// result.
		mSignupFreeAccountTask.execute(params);
	}

	private String getDeviceId_2() {
		return CommonUtils.getInstance().getDeviceID(this);
	}

	@Override
	public void testComplete(ArrayList<String> arrResult) {
		Log.i(logTag, "testComplete " + arrResult);
		mArrResult = arrResult;
		removeDialog(PROGRESS_DIALOG);
		if (mArrResult != null) {
			String result = arrResult.get(0);
			if (result.equals("1")) {
				mMobileKey = mArrResult.get(1);
				Log.i(logTag, "testComplete " + mMobileKey);

				// Clear logout flag
				CommonUtils.getInstance().clearLogout(this);
				// The website name is overwritten only when the server returns a third entry;
				// otherwise the intent's value is kept.
				if (arrResult.size() >= 3) {
					mWebsiteName = arrResult.get(2);
				}
				final Intent data = new Intent();
				data.putExtra("websitename", mWebsiteName);
				data.putExtra("mobilekey", mMobileKey);

				// In the free-account flow the account is first confirmed by polling; otherwise it
				// is saved at once, carrying the caller's "mobileupdate" flag through to the
				// result.
				if (CommonUtils.getInstance().isSigningupFreeAccount()) {
					checkIfAccountCreated(data);
				} else {
					// Update mobilekey in saved account and exit
					if (this.getIntent().getBooleanExtra("mobileupdate",
							false)) {
						data.putExtra("mobileupdate", true);
					}

					saveAccountAndExit(data);
				}
			} else {
				// Deferred until onResume when the result arrives while the activity is paused.
				showDialogInPause(RESULT_DIALOG);
			}
		}
		
		// Enable the sensor after finish HTTP task 
		CommonUtils.getInstance().setSensorOrientation(this,true);

	}

	private boolean isServerError(String result) {
		return "2".equals(result) || "3".equals(result)
				|| "17".equals(result) || "14".equals(result)
				|| "20".equals(result) || "19".equals(result)
				|| "18".equals(result) || "16".equals(result)
				|| "15".equals(result);
	}

	/**
	 * Polls isAccountCreated on its own HandlerThread so the network check runs off the main
	 * thread. The first check runs at once and failures are retried after 1000, 2000 and 3000 ms,
	 * giving four checks in all. After the fourth failure the progress dialog is dismissed, and
	 * its dismiss listener finishes the activity.
	 */
	private void checkIfAccountCreated(final Intent data) {
		showDialog(CREATE_ACCOUNT_PROGRESS_DIALOG);
		final HandlerThread thread = new HandlerThread("Creating Account");
		thread.start();

		final Handler handle = new Handler(thread.getLooper());
		handle.post(new Runnable() {
			// Kept in the Runnable itself; the same instance is reposted, so the count carries
			// over between attempts.
			private int retryCount = 0;

			@Override
			public void run() {
				if (isAccountCreated()) {
					mProgressDialog = null;
					thread.quit();

					saveAccountAndExit(data);
				} else if (retryCount < 3) {
					retryCount++;
					handle.postDelayed(this, retryCount * 1000);
				} else {
					Log.d(logTag, "Account create fail!!!");
					dismissDialog(CREATE_ACCOUNT_PROGRESS_DIALOG);
				}
			}
		});

	}

	/**
	 * Writes the generated number, PIN and new mobile key to the database and records the website
	 * name as the account before returning RESULT_OK with action "next_back". If either the key or
	 * the website name is empty, this only logs and the activity stays open.
	 */
	private void saveAccountAndExit(Intent data) {
		if (!StringUtils.isNullOrEmpty(mMobileKey)
				&& !StringUtils.isNullOrEmpty(mWebsiteName)) {
			// check if there is another account exiting
			String prevAccountKey = CommonUtils.getInstance()
					.getMobileKey(this);
			FileDbAdapter dbAdapter = new FileDbAdapter(this);
			dbAdapter.open();
			// Update account to database
			dbAdapter.updateMobile(mMobileNumber, mPIN, "", mMobileKey);
			// For a new key, form folders and form file records are deleted so forms from the
			// previous account are not kept.
			if (!mMobileKey.equals(prevAccountKey)) {
				// if it is a different account the clean data
				FileUtils.deleteFolder(GlobalConstants.FORMS_PATH);
				FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH);
				dbAdapter.cleanFilesByType(this, "form");
			}
			dbAdapter.close();
			CommonUtils.getInstance().setMdtAccount(this, mWebsiteName);
			data.putExtra("action", "next_back");
			setResult(RESULT_OK, data);
			finish();
		} else {
			Log.d(logTag, String.format("Cannot save account because of null - mobileKey:%s websiteName:%s", mMobileKey, mWebsiteName));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {

		if (resultCode == RESULT_OK) {

			Intent tmpIntent = new Intent();
			tmpIntent.putExtra("action", "next_back");
			setResult(RESULT_OK, tmpIntent);
		} else {

			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void progressUpdate(int current, int total) {
		// Only progress steps 0 and 2 change the message, both to the same wait text; other steps
		// leave it as it is.
		if (current == 0) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		} else if (current == 2) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		}
	}

	/**
	 * Shows the dialog now, or keeps it to be shown in onResume when the
	 * activity is paused.
	 */
	@SuppressWarnings("deprecation")
	private void showDialogInPause(int dlgId) {
		// Cleared first so a newer request replaces any id still pending.
		mCurrentDlg = 0;
		// current flow is already in onPause state ? no show Dialog now.
		if (!isPaused) {
			showDialog(dlgId);
		} else {
			mCurrentDlg = dlgId;
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);
		setLocalLanguage(SignupReviewSubmitActivity.this);
		Dialog mDialog = null;
		switch (id) {
		case CREATE_ACCOUNT_PROGRESS_DIALOG:
			mDialog = createCheckingAccountProgressDialog();
			break;
		case PROGRESS_DIALOG:
			// Kept in mProgressDialog so progressUpdate can change its message while the task
			// runs.
			mProgressDialog = new ProgressDialog(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.form_update_title, null);

			mProgressDialog.setCustomTitle(view);

			TextView textView = (TextView) view
					.findViewById(android.support.v4.R.id.text);
			textView.setText(R.string.signup_create_account);

			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the wait dialog while the request is in
			// flight.
			mProgressDialog.setCancelable(false);
			mDialog = mProgressDialog;
			break;
		case RESULT_DIALOG:
			mDialog = createErrorDialog();
			break;

		}
		return mDialog;
	}

	private Dialog createResultFailedDialog() {
		if (mArrResult == null) {
			return null;
		}
		String result = mArrResult.get(0);

		mResultDialog = new AlertDialog.Builder(this).create();

		((AlertDialog) mResultDialog)
				.setTitle(getString(R.string.signup_failed));
		((AlertDialog) mResultDialog).setButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						removeDialog(RESULT_DIALOG);
						finish();
					}
				});

		DialogInterface.OnClickListener retryOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON_NEGATIVE:
					removeDialog(RESULT_DIALOG);
					signupFreeAccount();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					removeDialog(RESULT_DIALOG);
					finish();
					break;
				}
			}
		};

		if (mArrResult.size() > 1) {
			((AlertDialog) mResultDialog).setMessage(mArrResult
					.get(1));
			((AlertDialog) mResultDialog).setButton2(getString(R.string.retry),
					retryOnClickListener);
		} else if ("3".equals(result)) {
			((AlertDialog) mResultDialog)
					.setMessage(getString(R.string.could_not_connect));
			((AlertDialog) mResultDialog).setButton2(getString(R.string.retry),
					retryOnClickListener);
		} else if ("2".equals(result)) {
			((AlertDialog) mResultDialog)
					.setMessage(getString(R.string.signup_timeout_msg));
			((AlertDialog) mResultDialog).setButton2(getString(R.string.retry),
					retryOnClickListener);
		}

		return mResultDialog;
	}

	/**
	 * Maps the result code in mArrResult to a message and buttons. For example, "21" gives the
	 * duplicate-email message with an OK button and no Cancel, while an unlisted code such as "99"
	 * gives the unknown-server-error message with Retry and Cancel.
	 */
	private Dialog createErrorDialog() {
		String rs = mArrResult.get(0);
		int msgId = 0;
		boolean shouldForgetDialog = false;
		int okButtonRes = R.string.retry;
		if ("2".equals(rs) || "3".equals(rs)) {
			msgId = R.string.could_not_connect;
		} else if ("17".equals(rs) || "18".equals(rs)) {
			// For codes 17 and 18 the message depends on the white-label setting and whether that
			// label needs a PIN.
			if (CommonUtils.getInstance()
					.isWhiteLabel(SignupReviewSubmitActivity.this)) {
				if (CommonUtils.getInstance().isWhiteLabelPinRequired(
						SignupReviewSubmitActivity.this)) {
					msgId = R.string.signup_err_mismatch_account_number_pin;
				} else {
					msgId = R.string.signup_err_mismatch_account_number;
				}
			} else {
				msgId = R.string.signup_err_mismatch_num_pin;
			}
		} else if ("14".equals(rs)) {
			// Code 14 also adds a forgot-password button that shares retryListener.
			shouldForgetDialog = true;
			msgId = R.string.signup_err_wrong_pwd;
		} else if ("19".equals(rs)) {
			msgId = R.string.signup_err_device_duplicate;
		} else if ("6".equals(rs)) {
			msgId = R.string.account_changed;
		} else if ("15".equals(rs)) {
			msgId = R.string.signup_err_mismatch_email_pwd;
		} else if ("20".equals(rs)) {
			msgId = R.string.signup_err_no_unit;
		} else if ("21".equals(rs)) {
			msgId = R.string.signup_err_email_duplicate;
			okButtonRes = R.string.ok;
		} else if ("16".equals(rs)) {
			msgId = R.string.signup_err_partner;
			okButtonRes = R.string.ok;
		} else if ("29".equals(rs)) {
			msgId = R.string.device_used_in_multi_demo_account;
		} else if ("30".equals(rs)) {
			msgId = R.string.license_used_on_another_device;
		}

		// Any code not listed above falls back to the generic server-error message.
		if (msgId == 0) {
			Log.d(logTag, "Showing default error because there is no accepted error code: "
					+ rs);
			msgId = R.string.signup_err_unknown_from_server;
		}

		final int errId = msgId;

		// Positive with the partner message returns the extra "16" plus "next_back"; for the other
		// messages set above it returns action "retry" so the caller can restart signup. Negative
		// returns a cancel. Every branch shown here finishes the activity except the one that
		// restarts the request.
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (errId == R.string.signup_err_partner) {
						Intent data = new Intent();
						data.putExtra("16", true);
						data.putExtra("action", "next_back");
						setResult(RESULT_OK, data);
						finish();
					} else if (errId == R.string.signup_err_timeout) {
						signupFreeAccount();
					} else {
						Intent data = new Intent();
						data.putExtra("action", "retry");
						setResult(RESULT_OK, data);
						finish();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					setResult(RESULT_CANCELED);
					finish();
					break;
				}
			}
		};

		CustomDialog errDialog = new CustomDialog(this);

		// The message resource is rendered from HTML to plain text, and the dialog is not
		// cancelable, so the user must press a button.
		errDialog.setMessage(CommonUtils.getInstance().fromHtml(getString(msgId)).toString()).setPositiveButton(okButtonRes, retryListener).setCancelable(false);

		if (shouldForgetDialog) {
			errDialog.setNeutralButton(R.string.signup_forgot_passord, retryListener);
		}

		// Mismatch, partner and duplicate-email messages get no Cancel button, leaving the
		// positive button as the only way out.
		if (msgId != R.string.signup_err_mismatch_num_pin
				&& msgId != R.string.signup_err_mismatch_account_number
				&& msgId != R.string.signup_err_mismatch_account_number
				&& msgId != R.string.signup_err_mismatch_account_number_pin
				&& msgId != R.string.signup_err_partner
				&& msgId != R.string.signup_err_email_duplicate) {
			errDialog.setNegativeButton(R.string.cancel, retryListener);
		}
		
		return errDialog;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// Only these values are saved; the form fields are read again from the intent on
		// recreation.
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putString(KEY_MOBILE_NUMBER, mMobileNumber);
		outState.putString(KEY_PIN, mPIN);
	}

	private ProgressDialog createCheckingAccountProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.wait_for_creating_account_message));
		mProgressDialog.setMessage(getString(R.string.please_wait));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		// Dismissing this dialog always finishes the activity, which is how the polling loop
		// closes the screen after its last failed check.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		return mProgressDialog;
	}
	
	/**
	 * Returns false without any network call when there is no mobile key. Otherwise it downloads
	 * the form list for that key and, on HTTP 200, parses the cached formsynclist.xml. It returns
	 * true only if at least one form element exists; any exception is logged and gives false.
	 */
	private boolean isAccountCreated() {
		Log.d(logTag, "isAccountCreated: Start ~ " + mMobileKey);
		if (StringUtils.isNullOrEmpty(mMobileKey)) {
			return false;
		}
		try {
			
			String accountListURL = "https://signup.example/formList?id=" + mMobileKey;
			
			int responseCode = CommonUtils.getInstance().downloadFormListN(
					this, accountListURL, null);
			
			Log.d(logTag, "isAccountCreated: responseCode = " + responseCode);
			
			if (responseCode == 200) {
				File formList = new File(GlobalConstants.CACHE_PATH + "formsynclist.xml");
				if (formList.exists()) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// refuse DOCTYPE declarations where the parser supports it
					try {
						// Not every parser supports this feature, so the exception is caught and
						// parsing goes ahead without it.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						// feature not supported by this parser
					}
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(formList);
					if (document != null) {
						// getElementsByTagName searches the whole tree, so a form element at any
						// depth counts.
						NodeList formNodes = document.getElementsByTagName("form");
						if (formNodes != null && formNodes.getLength() > 0) {
							Log.d(logTag, "isAccountCreated: Account is created successfully!!!");
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
		return false;
	}
	
}
