/*
 * Demo-account flow. It loads industries in the background with IndustryLoader, asks the user to
 * pick one, then fetches a demo account for it over HTTP with up to five attempts. Finally it
 * launches TestAccountActivity with the account's number, pin and name. startDemo is re-entered
 * after each asynchronous step and checks in order what is still missing: industries, a selection,
 * then credentials. Shared fields carry progress between callbacks. On "next_back", the current
 * mobile key and the chosen industry are saved in preferences named TAG, which isDemoAccount and
 * getDemoIndustries read later.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.IndustryAdapter;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.tasks.IndustryLoader;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoWelcomeActivity extends doFormsActivity implements IndustryLoader.LoaderListener {

	public static final String TAG = "DemoWelcomeActivity";

	private String phoneNum;
	private String pin;
	private String accName;
	/**
	 * JSON array string holding one industry value, or null when nothing or the placeholder is
	 * selected.
	 */
	private String selectedIndustries;

	/**
	 * Created lazily by startDemo. onComplete treats a non-null dialog as a sign the user already
	 * asked to start, and resumes.
	 */
	private Dialog waitingDialog;
	private List<IndustryModel> industries;
	private AsyncTask<?, ?, ?> industryLoader;
	/**
	 * Counts failed account fetches. It is reset on each Next click, and retries stop once it
	 * reaches 5.
	 */
	private int getDemoAccountCounter = 0;
	/**
	 * Assigned inside doInBackground. startDemo checks its status so it does not launch a second
	 * fetch while one is running.
	 */
	private GetDemoAccountTask getAccountTask;
	/**
	 * True while the industry picker is shown. It switches Next from Cancel to continue, and makes
	 * Back return to the instructions.
	 */
	private boolean isIndustrySelecting = false;

	public DemoWelcomeActivity() {
		accName = "";
		industries = new ArrayList<IndustryModel>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.demo_welcome);

		// Loading starts at once, so the list is usually ready by the time the user continues.
		industryLoader = new IndustryLoader(this).execute();

		View.OnClickListener clicker = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.back) {
					onBackPressed();
				} else if (isIndustrySelecting) {
					if (StringUtils.isNullOrEmpty(selectedIndustries)) {
						Toast toast = Toast.makeText(DemoWelcomeActivity.this, "", Toast.LENGTH_SHORT);
						toast.show();
						CommonUtils.getInstance().showCustomToast(DemoWelcomeActivity.this, toast,
								getString(R.string.primary_use_required));
						return;
					}
					// Each Next click gives the fetch a fresh five attempts.
					getDemoAccountCounter = 0;
					startDemo(v);
				} else {
					finish();
				}
			}
		};
		Button back = (Button) findViewById(R.id.back);
		back.setText(R.string.back);
		back.setOnClickListener(clicker);

		Button next = (Button) findViewById(R.id.next);
		// The button reads Cancel until the industry picker appears.
		next.setText(R.string.cancel);
		next.setOnClickListener(clicker);
	}

	public void startDemo(View view) {
		if (waitingDialog == null) {
			waitingDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
		}

		if (industries.isEmpty()) {
			Log.w(TAG, "There is no industry!");
			// start industry loader
			if (industryLoader == null || industryLoader.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (!waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				industryLoader = new IndustryLoader(this).execute();
			}
			return;
		}
		if (StringUtils.isNullOrEmpty(selectedIndustries)) {
			// User input is needed now, so the waiting dialog is dismissed before the picker is
			// shown.
			waitingDialog.dismiss();
			setupIndustrySelection();
			return;
		}

		// onPreExecute sets both to "", so after five failed fetches startDemo gets past this
		// check and launches with empty credentials.
		if (phoneNum == null || pin == null) {
			Log.w(TAG, "There is no mobile number or pin!");
			// start demo tasks
			if (getAccountTask == null || getAccountTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (!waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				new GetDemoAccountTask().execute();
			}
			return;
		}

		Intent intent = new Intent(this, com.renvorio.doforms.android.activities.TestAccountActivity.class);

		intent.putExtra("phonenumber", phoneNum);
		intent.putExtra("pin", pin);
		intent.putExtra("account", accName);
		intent.putExtra("nickname", "");
		intent.putExtra("primaryuse", selectedIndustries);
		// The TAG extra marks this launch as coming from the demo screen.
		intent.putExtra("mobileupdate", true);
		intent.putExtra(TAG, true);

		startActivityForResult(intent, 1);
	}

	private void setupIndustrySelection() {
		findViewById(R.id.demo_instruction).setVisibility(View.GONE);
		findViewById(R.id.industry_selection).setVisibility(View.VISIBLE);

		isIndustrySelecting = true;
		Spinner primaryUse = (Spinner) findViewById(R.id.reg_form_primary_use_spinner);
		primaryUse.setAdapter(new IndustryAdapter(this, industries));
		primaryUse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "-- Please Select --" placeholder that onComplete inserts.
				if (position == 0) {
					selectedIndustries = null;
				} else {
					IndustryModel model = (IndustryModel) parent.getItemAtPosition(position);
					JSONArray array = new JSONArray();
					// Single-element array; doInBackground reads element 0.
					array.put(model.getValue());
					selectedIndustries = array.toString();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		// change next label (for industry selection)
		Button next = (Button) findViewById(R.id.next);
		next.setText(R.string.next);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		if (resultCode == RESULT_OK) {
			final Intent intent = (data == null) ? new Intent() : data;
			String action = intent.getStringExtra("action");
			Log.d(TAG, "action : " + action);
			if ("retry".equals(action)) {
				// Clearing the credentials makes startDemo fetch a new demo account.
				pin = null;
				phoneNum = null;
				startDemo(null);
			} else if ("next_back".equals(action)) {
				setResult(RESULT_OK, intent);
				// Runs the save and finish later on the main thread, after onActivityResult
				// returns.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Dialog dialog = ProgressDialog.show(DemoWelcomeActivity.this, "",
								getString(R.string.please_wait));
						// Saves the current mobile key under TAG, which isDemoAccount compares
						// against later.
						getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
								.putString(TAG, CommonUtils.getInstance().getMobileKey(DemoWelcomeActivity.this))
								.putString("primaryuse", selectedIndustries).commit();
						dialog.dismiss();
						finish();
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isIndustrySelecting) {
			// Back from the picker clears the selection and returns to the instruction view.
			isIndustrySelecting = false;
			selectedIndustries = null;
			findViewById(R.id.demo_instruction).setVisibility(View.VISIBLE);
			findViewById(R.id.industry_selection).setVisibility(View.GONE);

			// change next label back (for industry selection)
			Button next = (Button) findViewById(R.id.next);
			next.setText(R.string.cancel);
		} else {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	public static boolean isDemoAccount(Context context) {
		String currentMobileKey = CommonUtils.getInstance().getMobileKey(context);
		String demoAccount = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(TAG, "");
		// True only when the saved key equals the current mobile key.
		boolean isSame = demoAccount.equals(currentMobileKey);
		Log.d(TAG, String.format("%1$s == %2$s : %3$s", currentMobileKey, demoAccount, isSame));
		return isSame;
	}

	public static String getDemoIndustries(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("primaryuse",
				null);
	}

	@Override
	public void onComplete(List<IndustryModel> result) {
		if (result != null && !result.isEmpty()) {
			// add select one to the industries list
			result.add(0, new IndustryModel("-- Please Select --"));
			industries = result;
			if (waitingDialog != null) {
				startDemo(null);
			}
		}
		// The dialog is dismissed even when the result is empty. Industries then stay empty, and
		// the next startDemo call reloads them.
		if (waitingDialog != null) {
			waitingDialog.dismiss();
		}
	}

	@Override
	public void onFail(String message, int type, String url) {
	}

	@Override
	public void onException(Exception e) {
	}

	private class GetDemoAccountTask extends AsyncTask<Void, Void, String> {
		private static final String KEY_ACCOUNT = "Account";
		private static final String KEY_NUMBER = "MobileNumber";
		private static final String KEY_PIN = "Pin";

		private static final int TIMEOUT = 6000;
		private static final String URL = "https://demo-accounts.example/getMobileDemoAccount";

		@Override
		protected void onPreExecute() {
			// Blanked before the fetch. They are overwritten only when a response parses.
			pin = "";
			phoneNum = "";
		}

		@Override
		protected String doInBackground(Void... params) {
			// Registers the running task so startDemo's status check can see it.
			getAccountTask = this;
			if (StringUtils.isNullOrEmpty(selectedIndustries)) {
				Log.d(TAG, "We can't reach here!!!!");
				// Setting the counter to 5 makes onPostExecute stop instead of retrying.
				getDemoAccountCounter = 5;
				return null;
			}
			try {
				JSONArray industry = new JSONArray(selectedIndustries);
				// The first industry value is URL-encoded and sent as the Industry query
				// parameter.
				String industryString = URLEncoder.encode(industry.getString(0));
				String url = URL + "?Industry=" + industryString;
				Log.d(TAG, "url = " + url);
				HttpConnUtil conn = new HttpConnUtil(url, HttpConnUtil.METHOD.GET);
				conn.excecute();
				// A non-200 response or any exception returns null, which onPostExecute counts as
				// a failure.
				if (conn.getReponseCode() == 200) {
					return conn.getOuputStr();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "DemoAccount : " + result);
			if (result == null) {
				getDemoAccountCounter++;
				// try to get demo account again
				Log.d(TAG, "Retry to get demo account..." + getDemoAccountCounter);
				// Example: failures 1 through 4 each start a new task. On the fifth, the counter
				// reaches 5, the dialog is dismissed and startDemo runs with the blank
				// credentials.
				if (getDemoAccountCounter < 5) {
					new GetDemoAccountTask().execute();
				} else {
					waitingDialog.dismiss();
					startDemo(null);
				}
				return;
			}
			waitingDialog.dismiss();
			try {
				JSONObject object = new JSONObject(result);
				// A missing key throws JSONException. The dialog is already dismissed, and
				// startDemo is not called.
				accName = object.getString(KEY_ACCOUNT);
				pin = object.getString(KEY_PIN);
				phoneNum = object.getString(KEY_NUMBER);
				startDemo(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
