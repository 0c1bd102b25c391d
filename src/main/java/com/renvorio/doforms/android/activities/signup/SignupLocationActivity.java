/*
 * Lets the user pick a country and, for two country codes, a state or province, as one step of the
 * setup flow. Selections are tracked as indices: mCountryIndex points into both the country
 * spinner and the parallel arr_countries_abbr code array, and mStateIndex points into whichever
 * state list is loaded, with -1 or 0 meaning nothing is chosen. Picking a country calls
 * setupStateProvince, which shows and fills the second spinner for "us" or "ca" and hides it for
 * any other code. Back returns the indices unchecked, Next returns them only when validate passes,
 * and Cancel returns RESULT_CANCELED.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class SignupLocationActivity extends doFormsActivity {
	private final String className = "SignupLocationActivity";
	private Button mBackButton;
	private Button mCancelButton;
	private Button mNextButton;
	
	private Spinner mCountrySpinner;
	private Spinner mStateSpinner;
	private String[] mCountryCodes;
	private int mCountryIndex = 0;
	private String mCountryCode = "";
	/**
	 * -1 means no state is chosen yet; the value is reset when the country changes.
	 */
	private int mStateIndex = -1;
	private Toast customToast;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCountryCodes = getResources().getStringArray(R.array.arr_countries_abbr);
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 0, which validate treats as no country. The value indexes mCountryCodes
			// directly, so it must lie within that array.
			mCountryIndex = intent.getIntExtra("countryIndex", 0);	//$NON-NLS-1$
			mCountryCode = mCountryCodes[mCountryIndex];
			mStateIndex = intent.getIntExtra("state/province", -1);	//$NON-NLS-1$
		}
		CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_location);
		CommonUtils.getInstance().setdoFormsTitle(this,getString(R.string.firsttimesetup));

		// Mark required fields with a red asterisk
		((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView) findViewById(R.id.reg_form_required)).getText()));		
		((TextView) findViewById(R.id.reg_form_country_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_country_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));		

		mBackButton = (Button)findViewById(R.id.back_button);
		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mNextButton = (Button)findViewById(R.id.next_button);
		mCountrySpinner = (Spinner)findViewById(R.id.reg_form_country);
		mStateSpinner = (Spinner)findViewById(R.id.reg_form_state);
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		// The drop-down row layout is changed only when the layout-supplied adapter is an
		// ArrayAdapter.
		SpinnerAdapter adapter = mCountrySpinner.getAdapter();
		if (adapter instanceof ArrayAdapter<?>) {
			((ArrayAdapter<?>) adapter).setDropDownViewResource(android.R.layout.simple_list_item_1);
		}
		
		mCountrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a change to a different country clears the state. For example, restoring
				// countryIndex 5 with state 3 fires this listener with position 5; since 5 equals
				// mCountryIndex, state 3 is kept and setupStateProvince reselects it.
				if (position != mCountryIndex)
					mStateIndex = -1;
				mCountryIndex = position;
				mCountryCode = mCountryCodes[position];
				// The state list is rebuilt on every country selection, including the first one
				// made during layout.
				setupStateProvince(mStateSpinner, mCountryCode);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		mStateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mStateIndex = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		customToast = new Toast(SignupLocationActivity.this);
		
		updateFields(false);
	
	}
    
	/**
	 * "us" loads arr_us_states under the state label, and "ca" loads arr_ca_provinces under the
	 * province label. Any other code hides the group with INVISIBLE, which keeps its space, and
	 * sets mStateIndex to 0 so validate does not ask for a state.
	 */
	private void setupStateProvince(Spinner _stateSpinner, String thisCountryCode) {
		Log.d(className, "setupStateProvince countryCode:" + thisCountryCode);
		View v = findViewById(R.id.group_state);
		if ("us".equalsIgnoreCase(thisCountryCode) || "ca".equalsIgnoreCase(thisCountryCode)) {
			int resid = R.array.arr_us_states;
			String lab = getString(R.string.reg_form_state);
			if ("ca".equalsIgnoreCase(thisCountryCode)) {
				resid = R.array.arr_ca_provinces;
				lab = getString(R.string.reg_form_province);
			}
			v.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.reg_form_state_label)).setText(Html.fromHtml(lab + "<font color=\"red\"><i>*</i></font>&nbsp;"));		
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SignupLocationActivity.this, resid, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
			_stateSpinner.setAdapter(adapter);
			// Only indices above 0 are reapplied, because position 0 counts as no selection in
			// validate.
			if (mStateIndex > 0)
				_stateSpinner.setSelection(mStateIndex);
		}
		else {
			v.setVisibility(View.INVISIBLE);
			mStateIndex = 0;
		}
	}
	
	private boolean validate() {
		// Fails when no country is chosen (index 0), or when the code is us/ca and no state is
		// chosen. For example, "us" with mStateIndex -1 shows the selection_require toast.
		if (mCountryIndex == 0 || (mStateIndex <= 0 && ("us".equalsIgnoreCase(mCountryCode) || "ca".equalsIgnoreCase(mCountryCode)))) {
			CommonUtils.getInstance().showCustomToast(SignupLocationActivity.this, customToast, getString(R.string.selection_require));
			return false;
		}
		return true;
	}
	
	/**
	 * Saving does nothing, because the spinner listeners already keep the indices current. Loading
	 * selects the stored country only when it is above 0, and the spinner's selection listener
	 * then refreshes the state list.
	 */
	private void updateFields(boolean isSave) {
		if (!isSave) {
			if (mCountryIndex > 0)
				mCountrySpinner.setSelection(mCountryIndex);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// As on the other setup screens, the result is set and finishing is left to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("countryIndex", mCountryIndex);
			intent.putExtra("state/province", mStateIndex);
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
			intent.putExtra("countryIndex", mCountryIndex);
			intent.putExtra("state/province", mStateIndex);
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
			
			// Next validates the indices the listeners have already stored; a failed check leaves
			// the screen open with a toast.
			updateFields(true);
			if (validate()) {
				Intent intent = new Intent();
				intent.putExtra("countryIndex", mCountryIndex);
				intent.putExtra("state/province", mStateIndex);
				intent.putExtra("action", "next_back");
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
}
