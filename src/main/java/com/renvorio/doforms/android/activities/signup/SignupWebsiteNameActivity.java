/*
 * Collects a website name during first-time setup, checks it, and hands it back to the calling
 * activity. The name is clipped to 15 characters and must be letters and digits only. When the
 * device is online, the name goes to a background task that reports back through progressUpdate
 * and testComplete. A progress dialog runs during the check, and a result dialog explains any
 * failure; timeout and connection failures offer a retry. A result that arrives while paused is
 * parked in mCurrentDlg and shown on resume, and both mArrResult and mCurrentDlg survive
 * recreation through the saved-state bundle.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.tasks.TestWebSiteNameTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Implements TestAccountListener so the website check task can call back into this screen with
 * progress and the final result.
 */
public class SignupWebsiteNameActivity extends doFormsActivity implements
        TestAccountListener {
    private final String logTag = "SignupWebsiteNameActivity";

    private static final String KEY_RESULT = "key result";
    private static final String KEY_CURRENT_DIALOG = "key current dialog";

    /**
     * Dialog ids for showDialog and onCreateDialog; mCurrentDlg uses 0 to mean no dialog is
     * waiting to be shown.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int RESULT_DIALOG = 3;

    private ProgressDialog mProgressDialog;
    private AlertDialog mResultDialog;

    private EditText editText = null;
    private String mWebsiteName = "";

    private TestWebSiteNameTask mTestWebSiteNameTask;

    /**
     * Result from the website check: element 0 is a status code string, and an optional element 1
     * is a message that overrides the built-in texts.
     */
    private ArrayList<String> mArrResult = null;
    /**
     * Id of a dialog that could not be shown because the activity was paused; onResume shows it
     * and resets this to 0.
     */
    private int mCurrentDlg = 0;

    private static final int MAX_LEN = 15;

    private Toast customToast;

    private Button mBackButton;
    private Button mCancelButton;
    private Button mNextButton;

    /**
     * Set in onResume and onPause so showDialogInPause can defer dialogs while the activity is not
     * in the foreground.
     */
    boolean isPaused = false;

    /**
     * Each entry pairs a view with the message shown when that view is empty; it is passed to
     * requiredCheck in validate.
     */
    private Vector<Object[]> requiredViews = new Vector<Object[]>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Prefills from the caller's "websitename" extra, which is the same key this screen
            // writes back, so returning here keeps what was typed; a missing extra becomes "" so
            // later length and pattern calls have a string.
            mWebsiteName = intent.getStringExtra("websitename");
        }
        if (mWebsiteName == null) {
            mWebsiteName = "";
        }

        // After recreation, restore the last check result and any deferred dialog so onResume and
        // createResultFailedDialog can rebuild the same dialog.
        if (savedInstanceState != null) {
            Log.i(logTag, "onCreate - savedInstanceState != null");
            mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        }

        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_website);

        CommonUtils.getInstance().setdoFormsTitle(this , getString(R.string.firsttimesetup));

        ((TextView) findViewById(R.id.reg_form_required))
                .setText(Html
                        .fromHtml("<font color=\"red\"><i>*</i></font> "
                                + ((TextView) findViewById(R.id.reg_form_required))
                                        .getText()));

        ((TextView) findViewById(R.id.reg_form_website_label))
                .setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_website_label))
                        .getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));

        mBackButton = (Button) findViewById(R.id.back_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mNextButton = (Button) findViewById(R.id.next_button);

        mBackButton.setOnClickListener(backButtonListener);
        mCancelButton.setOnClickListener(cancelButtonListener);
        mNextButton.setOnClickListener(nextButtonListener);

        editText = (EditText) findViewById(R.id.reg_form_website);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

        // Caps typing at MAX_LEN characters; a longer prefilled value is trimmed separately in
        // updateFields.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(FilterArray);

        requiredViews.add(new Object[] { editText,
                getString(R.string.website_required) });

        // On platform versions below 14 the soft keyboard is forced open; the SDK string is parsed
        // to compare the version number.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }

        customToast = new Toast(this);

        // Pushes the prefilled name into the field, trimming it first.
        updateFields(false);
    }

    /**
     * Syncs in two directions: true copies the field into mWebsiteName, false writes mWebsiteName
     * into the field after cutting it to MAX_LEN, so an 18-character "abcdefghijklmnopqr" becomes
     * "abcdefghijklmno".
     */
    private void updateFields(boolean isFromView) {
        if (isFromView) {
            EditText editText = (EditText) findViewById(R.id.reg_form_website);
            mWebsiteName = editText.getText().toString();
        } else {
            if (mWebsiteName.length() > MAX_LEN) {
                mWebsiteName = mWebsiteName.substring(0, MAX_LEN);
            }

            ((EditText) findViewById(R.id.reg_form_website))
                    .setText(mWebsiteName);
        }
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");

        isPaused = false;

        Log.i(logTag, "onResume mCurrentDlg:" + mCurrentDlg);

        // Shows a result dialog that testComplete deferred while paused, then clears it so it is
        // not shown twice.
        if (mCurrentDlg != 0) {
            Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
            showDialog(mCurrentDlg);
            mCurrentDlg = 0;
        }

        if (Integer.valueOf(android.os.Build.VERSION.SDK) < 14) {
            CommonUtils.getInstance().showSoftInput(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(logTag, "onPause");
        isPaused = true;

        // When the activity is closing, the keyboard is hidden directly through InputMethodManager
        // using the focused view's window token; otherwise the shared helper hides it.
        if (isFinishing()) {
            Log.i(logTag, "onPause force hide softkey if isFinishing:"
                    + isFinishing());

            ((InputMethodManager) this
                    .getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(),
                            0);
        } else {
            CommonUtils.getInstance().hideSoftInput(getCurrentFocus());
        }

        super.onPause();
    }

    private final OnClickListener backButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // Reads the field first so the name handed back is what the user typed, even if it was
            // never validated.
            updateFields(true);
            Intent intent = new Intent();
            intent.putExtra("action", "action_back");
            intent.putExtra("websitename", mWebsiteName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final OnClickListener cancelButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // Cancel returns no data; the caller sees RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    };

    private final OnClickListener nextButtonListener = new OnClickListener() {
        public void onClick(View v) {
            updateFields(true);
            // Only a name that passes validate is sent to the server. Without a connection, a
            // non-cancelable info dialog with a single close button is shown instead.
            if (validate()) {
                if (CommonUtils.getInstance().isInternetReady(SignupWebsiteNameActivity.this)) {
                    checkWebsiteName();
                } else {
                    AlertDialog.Builder builder = null;
                    AlertDialog alert = null;

                    View nointernet = View.inflate(SignupWebsiteNameActivity.this,
                            R.layout.no_internet_dialog, null);
                    ((ImageView) nointernet.findViewById(R.id.image))
                            .setImageResource(android.R.drawable.ic_dialog_info);
                    ((TextView) nointernet.findViewById(R.id.text))
                            .setText(getString(R.string.test_website_no_internet_msg));
                    builder = new AlertDialog.Builder(SignupWebsiteNameActivity.this);
                    alert = builder.create();
                    alert.setCancelable(false);
                    alert.setCustomTitle(nointernet);

                    alert.setButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    alert.show();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key sets the same result as the back button, then leaves the key
        // handling to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateFields(true);
            Intent intent = new Intent();
            intent.putExtra("websitename", mWebsiteName);
            intent.putExtra("action", "action_back");
            setResult(Activity.RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean validate() {
        // First checks that required views are filled, showing the toast and focusing the empty
        // field. It then applies the name pattern, so "my-site" fails because of the hyphen and
        // "mysite2" passes.
        boolean isValid = CommonUtils.getInstance().requiredCheck(this, requiredViews,
                customToast, true, true);
        if (isValid) {
            if (!checkWebSiteName(mWebsiteName)) {
                CommonUtils.getInstance().showCustomToast(this, customToast,
                        getString(R.string.website_invalid));

                findViewById(R.id.reg_form_website).requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * One or more ASCII letters or digits with nothing else, so an empty string never matches.
     */
    public final Pattern WEBSITE_NAME_PATTERN = Pattern
            .compile("^[A-Za-z0-9]+$");

    private boolean checkWebSiteName(String websitename) {
        return WEBSITE_NAME_PATTERN.matcher(websitename).matches();
    }

    /**
     * Called by the check task when it ends. It removes the progress dialog, and code "1" returns
     * the name with action "next_back" and finishes; any other code goes through the result
     * dialog. A null result shows nothing. Sensor orientation is re-enabled in every case.
     */
    public void testComplete(ArrayList<String> result) {
        Log.i(logTag, "testComplete " + result);
        mArrResult = result;
        removeDialog(PROGRESS_DIALOG);

        if (mArrResult != null) {
            String code = mArrResult.get(0);
            if (code.equals("1")) {

                Intent intent = new Intent();
                intent.putExtra("websitename", mWebsiteName);
                intent.putExtra("action", "next_back");
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (code.equals("0")) {
                showDialogInPause(RESULT_DIALOG);
            } else {
                showDialogInPause(RESULT_DIALOG);
            }
        }

        CommonUtils.getInstance().setSensorOrientation(this, true);
    }

    /**
     * Maps the task's progress step to the dialog text: 1 means a retry is under way, while 0 and
     * 2 show the wait message. It relies on mProgressDialog having been created by
     * checkWebsiteName.
     */
    @Override
    public void progressUpdate(int progress, int range) {
        if (progress == 0) {
            mProgressDialog.setMessage(getString(R.string.please_wait));
        } else if (progress == 1) {
            mProgressDialog.setMessage(getString(R.string.trying_again));
        } else if (progress == 2) {
            mProgressDialog.setMessage(getString(R.string.please_wait));
        }
    }

    /**
     * Shows the dialog now when in the foreground; otherwise it stores the id for onResume to
     * show.
     */
    private void showDialogInPause(int dlg) {
        mCurrentDlg = 0;
        if (!isPaused) {
            showDialog(dlg);
        } else {
            mCurrentDlg = dlg;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.i(logTag, "onCreateDialog id:" + id);

        switch (id) {
        case PROGRESS_DIALOG:
            // The progress dialog cannot be dismissed by back or an outside touch; only its cancel
            // button ends it. That button cancels the task, detaches this activity as its listener
            // and re-enables sensor orientation.
            mProgressDialog = new ProgressDialog(this);
            DialogInterface.OnClickListener progressDialogOnClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(PROGRESS_DIALOG);

                    // Stop the website name test
                    mTestWebSiteNameTask.cancel(true);
                    mTestWebSiteNameTask.setTestAccountrListener(null);
                    CommonUtils.getInstance().setSensorOrientation(SignupWebsiteNameActivity.this, true);
                }
            };

            mProgressDialog.setTitle(getString(R.string.test_website_name));
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(getString(R.string.cancel),
                    progressDialogOnClickListener);

            return mProgressDialog;
        case RESULT_DIALOG:
            return createResultFailedDialog();
        }
        return null;
    }

    private Dialog createResultFailedDialog() {

        // With no stored result there is nothing to explain, so no dialog is built.
        if (mArrResult == null)
            return null;

        String code = mArrResult.get(0);

        mResultDialog = new AlertDialog.Builder(this).create();
        mResultDialog.setTitle(getString(R.string.test_website_failed));

        mResultDialog.setButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        removeDialog(RESULT_DIALOG);
                    }
                });

        // setButton2 registers a negative button, so BUTTON_NEGATIVE is the retry action and
        // starts a fresh check. BUTTON_POSITIVE only closes the dialog.
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                switch (arg1) {
                case DialogInterface.BUTTON_NEGATIVE:
                    removeDialog(RESULT_DIALOG);
                    checkWebsiteName();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    removeDialog(RESULT_DIALOG);
                    break;
                }
            }
        };

        // A server message takes precedence over code-based texts. Code "5" means the name already
        // exists, and codes "3" and "2" add a retry button. Any other single-element result shows
        // only the title and OK.
        if (mArrResult.size() > 1) {
            mResultDialog.setMessage(mArrResult.get(1));
        } else if ("5".equals(code)) {
            mResultDialog.setMessage(getString(R.string.test_website_exist));
        } else if ("3".equals(code)) {
            mResultDialog.setMessage(getString(R.string.could_not_connect));
            mResultDialog.setButton2(getString(R.string.retry),
                    dialogOnClickListener);
        } else if ("2".equals(code)) {
            mResultDialog.setMessage(getString(R.string.test_website_timeout_msg));
            mResultDialog.setButton2(getString(R.string.retry),
                    dialogOnClickListener);
        }

        return mResultDialog;
    }

    /**
     * Starts a check of mWebsiteName. The progress dialog is shown before the task runs so
     * mProgressDialog exists when progressUpdate arrives. Sensor orientation stays off until
     * testComplete or cancel turns it back on, and every call creates a new task instance.
     */
    void checkWebsiteName() {
        showDialog(PROGRESS_DIALOG);

        mTestWebSiteNameTask = new TestWebSiteNameTask();
        mTestWebSiteNameTask.setTestAccountrListener(this);
        mTestWebSiteNameTask.setTestServer("https://signup-service.example/customer/customerService");
        // The task receives the website name as its single argument.
        String[] uri = { mWebsiteName };

        CommonUtils.getInstance().setSensorOrientation(SignupWebsiteNameActivity.this, false);

        mTestWebSiteNameTask.execute(uri);
    }

    /**
     * Consumes the search key when attached to a dialog, and lets every other key through.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            }
            return false;
        }
    };

    protected void onSaveInstanceState(Bundle outState) {
        Log.i(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Stores the result and the pending dialog id so onCreate can restore them after
        // recreation.
        outState.putStringArrayList(KEY_RESULT, mArrResult);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
    }
}
