/*
 * Collects a PIN on one of three screens chosen from launch extras: first-time setup, signup, or
 * plain editing. The field is seeded from the "pin" extra and capped at 8 characters. Back and OK
 * return the text through setResult with action "action_back". In signup, next returns the text
 * with "next_back". In setup, next first launches TestAccountActivity with the PIN, and
 * onActivityResult passes that screen's result intent on as this one's, so the caller receives
 * what the test screen returned.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.content.Intent;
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

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

/*
*
* This activity is meant for accepting Pin number from user.
*
**/

public class PinEditActivity extends doFormsActivity {

	/**
	 * Request code for TestAccountActivity; onActivityResult passes on only results that carry it.
	 */
	private static final int TEST_ACCOUNT = 1001;
    private EditText editText = null;
    private String mPin="";
    private boolean mNewMobile = false;
    private boolean mSignup = false;

    /**
     * PIN length bounds that backButtonListener checks in plain edit mode; MAX_LEN also sets the
     * input filter.
     */
    private static final int MIN_LEN = 4;
    private static final int MAX_LEN = 8;

	// Buttons for firstTimeSetup
    private Button mBackButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Button mOkButton;

    private Toast customToast;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        if (intent != null) {
            mPin = intent.getStringExtra("pin");
            mNewMobile = intent.getBooleanExtra("mobileupdate", false);
            mSignup = intent.getBooleanExtra("signup", false);
        }

        // Setup is checked before signup, so it wins if both extras are true; the plain edit
        // screen gets OK and cancel instead of back and next.
        if (mNewMobile) {
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.pin_setup);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);

        } else if (mSignup) {
            // Signup layout; a red italic asterisk is put before the required-field note and after
            // the description by re-parsing each label's current text as HTML.
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_pin);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(
                    "<font color=\"red\"><i>*</i></font> "
                            + ((TextView)findViewById(R.id.reg_form_required)).getText()));
            ((TextView)findViewById(R.id.setpin_description)).setText(Html.fromHtml(
                    ((TextView)findViewById(R.id.setpin_description)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));


            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else {
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.pin_edit);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));

            mOkButton = (Button) findViewById(R.id.ok_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);

            // OK shares backButtonListener, which enforces the 4 to 8 character length only in
            // this mode.
            mOkButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
        }

        editText = (EditText) findViewById(R.id.pin);
        editText.setText(mPin);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f);

        InputFilter[] FilterArray = new InputFilter[1];
        // Typing and pasting stop at MAX_LEN, 8 characters.
        FilterArray[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(FilterArray);

		// Below API level 14 the soft keyboard is forced open, here and again in onResume; onPause
		// hides it.
		int device_api_level = Integer.valueOf(android.os.Build.VERSION.SDK);
 		
		if (device_api_level < 14) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} 
		
		customToast = new Toast(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }	

    @Override
    protected void onResume() {
        Log.i("PinEditActivity", "onResume");

        int device_api_level = Integer.valueOf(android.os.Build.VERSION.SDK);

        if (device_api_level < 14) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } 

        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log.i("PinEditActivity", "onPause");
        
		InputMethodManager inputManager;
      
        // The field's window token is needed to hide the keyboard before the screen is paused.
        editText = (EditText) findViewById(R.id.pin);
        inputManager = (InputMethodManager)
        this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    	super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only an OK result from the test-account screen is handled here: when it carries an
        // "action" extra, that same intent becomes this activity's result and this screen closes.
        // Any other result goes to super.
        if (resultCode == RESULT_OK && requestCode == TEST_ACCOUNT) {
            String action = intent.getStringExtra("action");

            if (intent != null && action != null) {
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /*
	 * show custom toast message
	 */
    private void showCustomToast(String message) {
        CommonUtils.getInstance().showCustomToast(this, customToast, message);
    }

    // Buttons for firstTimeSetup
    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            mPin = editText.getText().toString();

            // Setup and signup return the untrimmed text unchecked; plain edit returns it only at
            // 4 to 8 characters. Otherwise empty text gets the required message, and e.g. "123"
            // gets the length message.
            if ((mNewMobile || mSignup) || (!mNewMobile && !mSignup && !mPin.equals("")
                    && mPin.length() >= MIN_LEN && mPin.length() <= MAX_LEN)) {
                Intent i = new Intent();
                i.putExtra("action", "action_back");
                i.putExtra("pin", mPin);
                setResult(RESULT_OK, i);

                finish();
            } else if (mPin.equals("")) {
                showCustomToast(getString(R.string.pin_required));
            } else if (!mNewMobile && !mSignup && (mPin.length() < MIN_LEN || mPin.length() > MAX_LEN)) {
                showCustomToast(getString(R.string.pin_length2));
            }
        }
    };

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancel returns no data, so the caller keeps its previous PIN.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Next trims the text and needs at least 8 characters; with the 8-character filter
            // only exactly 8 pass, e.g. "1234567" gets the minimum-length message.
            mPin = editText.getText().toString().trim();

            if (mPin.equals("")) {
                showCustomToast(getString(R.string.pin_required));
            } else if (mPin.length() < 8) {
                showCustomToast(getString(R.string.pin_min_length2));
            } else {
                // Signup returns the PIN at once; setup instead opens TestAccountActivity and
                // finishes only from onActivityResult.
                if (mSignup) {
                    Intent intent = new Intent();
                    intent.putExtra("action", "next_back");
                    intent.putExtra("pin", mPin);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (mNewMobile) {
                    Intent intentActivity = new Intent(PinEditActivity.this, TestAccountActivity.class);
                    // putExtras copies every extra of the launch intent, such as "mobileupdate",
                    // before "pin" and "nickname" are set, so these two override any copied
                    // values.
                    intentActivity.putExtras(getIntent());
                    intentActivity.putExtra("pin", mPin);
                    intentActivity.putExtra("nickname", "");

                    startActivityForResult(intentActivity, TEST_ACCOUNT);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back in setup or signup returns the typed text with action "action_back"; in edit mode
        // it cancels. super then handles the key as usual.
        if (mNewMobile || mSignup) {
            mPin = editText.getText().toString();
            Intent i = new Intent();
            i.putExtra("action", "action_back");
            i.putExtra("pin", mPin);
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, null);
        }
      }
      
      return super.onKeyDown(keyCode, event);
      }

}
