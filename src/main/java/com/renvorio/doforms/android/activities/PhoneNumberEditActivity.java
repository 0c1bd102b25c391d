/*
 * Collects a mobile number on one of three screens chosen from launch extras: first-time setup,
 * signup, or plain editing. onCreate picks the layout and wires the buttons, then seeds the text
 * field from the "phonenumber" extra, capped at 20 characters. The back/OK, next and cancel
 * listeners check the text and hand it back to the caller through setResult. The result carries an
 * "action" extra so the caller can tell a back step ("action_back") from a forward step
 * ("next_back"). mNewMobile and mSignup are set once in onCreate and decide which checks each
 * listener applies.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import me.regexp.RE;

public class PhoneNumberEditActivity extends doFormsActivity {

    /**
     * Dialog id passed to showDialog when signup rejects an easily guessed number; onCreateDialog
     * builds the matching alert.
     */
    private static final int ALERT_NOT_SAFE_MOBILE_NUMBER = 0;

    private EditText editText = null;
    /**
     * Last number read from the field; starts from the launch extra and is overwritten by each
     * listener before it is returned.
     */
    private String mPhoneNumber = "";
    /**
     * Setup mode flag; when true it takes precedence over mSignup in onCreate.
     */
    private boolean mNewMobile = false;
    /**
     * Signup mode flag; only in this mode does the next button also reject easily guessed numbers.
     */
    private boolean mSignup = false;

    private static final int MIN_LEN = 10;
    private static final int MAX_LEN = 20;

    /**
     * Anchored pattern: the whole text must be one or more ASCII letters or digits, so spaces,
     * plus signs and dashes all fail.
     */
    private String REG_STR = "^[A-Za-z0-9]+$";

    // Buttons for firstTimeSetup
    private Button mBackButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Button mOkButton;

    /**
     * One toast reused for every validation message, created at the end of onCreate.
     */
    private Toast customToast;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        if (intent != null) {
            mPhoneNumber = intent.getStringExtra("phonenumber");
            mNewMobile = intent.getBooleanExtra("mobileupdate", false);
            mSignup = intent.getBooleanExtra("signup", false);
        }

        // Setup is checked before signup, so it wins if both extras are true; both show back,
        // cancel and next buttons, while the plain edit screen has only OK and cancel.
        if (mNewMobile) {
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.phone_number_setup);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);

        }else if (mSignup) {
            // Signup layout; the two labels below get a red italic asterisk, placed before the
            // required-field note and after the description, by reading each label's current text
            // and re-parsing it as HTML.
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.signup_phone_number);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            ((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(
                    "<font color=\"red\"><i>*</i></font> "
                            + ((TextView)findViewById(R.id.reg_form_required)).getText()));
            ((TextView)findViewById(R.id.setmobilenumber_descrition)).setText(Html.fromHtml(
                    ((TextView)findViewById(R.id.setmobilenumber_descrition)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);

        } else {
            CommonUtils.getInstance().setdoFormsContentView(this,R.layout.phone_number_edit);

            // set title
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));

            mOkButton = (Button) findViewById(R.id.ok_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);

            // The OK button shares backButtonListener, which validates only in this plain edit
            // mode and otherwise returns the text unchecked.
            mOkButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
        }

        editText = (EditText) findViewById(R.id.phonenumber);
        // A longer preset value is cut to its first 20 characters so it fits the length filter set
        // below; e.g. a 24-character extra keeps characters 0 to 19.
        if (mPhoneNumber.length() > 20) {
        	editText.setText(mPhoneNumber.substring(0, 20));
        } else {
        	editText.setText(mPhoneNumber);
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f);

		InputFilter[] FilterArray = new InputFilter[1];

        // Caps typing and pasting at 20 characters, the same limit applied to the preset value.
        FilterArray[0] = new InputFilter.LengthFilter(20);

        editText.setFilters(FilterArray);

        // VERSION.SDK is the API level as a string; below 14 the soft keyboard is forced open here
        // and again in onResume.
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
        Log.i("PhoneNumberEditActivity", "onResume");

        int device_api_level = Integer.valueOf(android.os.Build.VERSION.SDK);

        if (device_api_level < 14) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("PhoneNumberEditActivity", "onPause");
        InputMethodManager inputManager;
        // The field is looked up again and its window token used to hide the keyboard that may
        // have been forced open.
        editText = (EditText) findViewById(R.id.phonenumber);
        inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onPause();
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

            // Read untrimmed, so in plain edit mode surrounding spaces count toward the
            // 10-character minimum and also make the letters-and-digits check fail.
            mPhoneNumber = editText.getText().toString();

            // In setup and signup the back step returns whatever was typed, even empty text, so
            // the previous screen can keep it.
            if (mNewMobile || mSignup) {
                Intent i = new Intent();
                i.putExtra("action", "action_back");
                i.putExtra("phonenumber", mPhoneNumber);
                setResult(RESULT_OK, i);
                finish();
            } else {
                if (mPhoneNumber.trim().equals("")) {
                    showCustomToast(getString(R.string.phonenumber_required));
                } else if (!mNewMobile && !mSignup && mPhoneNumber.length() < 10) {
                    showCustomToast(getString(R.string.mobile_number_min_length2));
                } else {

                    RE reChar = new RE(REG_STR);
                    boolean isValid = reChar.match(editText.getText().toString());
                    if (!isValid && !editText.getText().toString().trim().equals(""))
                        showCustomToast(getString(R.string.phonenumber_chars_required));
                    else
                    {
                        Intent i = new Intent();
                        i.putExtra("action", "action_back");
                        i.putExtra("phonenumber", mPhoneNumber);
                        setResult(RESULT_OK, i);

                        finish();
                    }
                }
            }
        }
    };

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancel returns no data, so the caller keeps its previous number.
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Next trims the text, then checks in order: empty, letters and digits only, at least
            // 10 characters; e.g. "abc" fails on length and "12 34567890" fails on characters.
            RE reChar = new RE(REG_STR);
            mPhoneNumber = editText.getText().toString().trim();
            boolean isValid = reChar.match(mPhoneNumber);

            if (mPhoneNumber.equals("")) {
                showCustomToast(getString(R.string.phonenumber_required));
            } else if (!isValid) {
                showCustomToast(getString(R.string.phonenumber_chars_required));
            }
            // Check the length of mobile number. It should be greater than or equal to 10.
            else if (mPhoneNumber.length() < 10) {
                showCustomToast(getString(R.string.mobile_number_min_length2));
            } else {
                // check not safe mobile number
                if (mSignup && !checkMobileNumber()) {
                    showDialog(ALERT_NOT_SAFE_MOBILE_NUMBER);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("phonenumber", mPhoneNumber);
                    intent.putExtra("action", "next_back");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back in setup or signup returns the typed text as an OK result with action
            // "action_back", like the back button; in edit mode it cancels. super then handles the
            // key as usual.
            case KeyEvent.KEYCODE_BACK:
                if (mNewMobile || mSignup) {
                    mPhoneNumber = editText.getText().toString();
                    Intent i = new Intent();
                    i.putExtra("action", "action_back");
                    i.putExtra("phonenumber", mPhoneNumber);
                    setResult(RESULT_OK, i);
                }else {
                    setResult(RESULT_CANCELED, null);
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checking not safe mobile number
     */
    private boolean checkMobileNumber() {

        // Digit runs that signup refuses; each is compared with the trimmed field text.
        String[] notSafeMobileNumbers = {
                "0123456789", "1234567890", "0987654321"
        };
        String mobileNumber = editText.getText().toString();

        // A number made of one repeated character, such as "7777777777", is refused as well; false
        // here means not safe.
        if (hasOnlyOneChar(mobileNumber)) {
            return false;
        }

        for (int i = 0; i < notSafeMobileNumbers.length; i++) {
            if (mobileNumber.trim().equals(notSafeMobileNumbers[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checking mobile number contains only 1 char
     */
    private boolean hasOnlyOneChar(String mobileNumber) {
        // Returns true when all characters are equal; the first pair i, j with different
        // characters returns false. E.g. "1111" is true, while "1121" stops at i = 0, j = 2. Null,
        // empty or blank input also returns true.
        if (mobileNumber != null && !mobileNumber.trim().equals("")) {
            for (int i = 0; i < mobileNumber.length() - 1; i++) {
                for (int j = 1; j < mobileNumber.length(); j++) {
                    if (mobileNumber.charAt(i) != mobileNumber.charAt(j)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {

            case ALERT_NOT_SAFE_MOBILE_NUMBER:

                // The framework builds this once for the id and reuses it on later showDialog
                // calls; it cannot be cancelled with back, so the OK button, set as the positive
                // button, closes it and the user stays here to change the number.
                AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
                confirmDialog.setMessage(getString(R.string.not_safe_mobile_number));
                DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                confirmDialog.setCancelable(false);
                confirmDialog.setButton(getString(R.string.ok), confirmDialogListener);

                return confirmDialog;

            default:
                return super.onCreateDialog(id);

        }
    }

}
