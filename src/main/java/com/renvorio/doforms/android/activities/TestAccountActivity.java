/*
 * Runs a background account test using the phone number, PIN and other sign-up details passed in
 * by the caller. It shows the progress and outcome in managed dialogs and returns an "action" to
 * the caller through the activity result. onCreate reads the extras, then onStartTestAccount
 * either shows the no-connection dialog or calls testAccount, which starts a TestAccountTask with
 * this activity as its listener. testComplete receives the task's string list and keeps it in
 * mArrResult. From there it shows an account picker or an error dialog, or takes the success path,
 * which rewrites local mobile data before finishTestAccount builds the result intent.
 * mScreenState, mCurrentDlg and mArrResult are saved across recreation, and the running task is
 * handed to the new instance through the non-configuration instance.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.popup.CustomDialog;
import com.renvorio.doforms.android.tasks.TestAccountTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.MobileSettings;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Activity that tests the account entry against the server and shows the
 * result.
 *
 */
public class TestAccountActivity extends doFormsActivity implements
		TestAccountListener {

    /**
     * Bundle key for mArrResult, so a picker or error dialog rebuilt after recreation still has
     * the server answer it was built from.
     */
    private static final String KEY_RESULT = "key result";

    private static final String TAG = TestAccountActivity.class.getSimpleName();
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them,
     * and mCurrentDlg stores one of them, with 0 meaning none.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int RESULT_DIALOG = 3;
    private static final int INFORM_DIALOG = 2;

    /**
     * SUCCESS_DIALOG and FAIL_DIALOG are built around a plain centred TextView created at the top
     * of onCreateDialog.
     */
    private static final int SUCCESS_DIALOG = 4;
    private static final int FAIL_DIALOG = 5;
    private static final String KEY_CURRENT_DLG = "currentDlg";
    /**
     * Dialog to reopen in onResume, set by dismissDialogs just before state is saved and reset to
     * 0 once reopened or when a test completes.
     */
    private int mCurrentDlg = 0;
    private static final String SCREEN_STATE = "screenstate";
    private static final int SCREEN_STATE_START = 0;
    private static final int SCREEN_STATE_SUCCESS = 1;
    private static final int SCREEN_STATE_FAILED = 2;
    /**
     * Outcome of the last test (start, success or failed); finishTestAccount reads it to choose
     * the "action" extra it returns.
     */
    private int mScreenState;

    /**
     * The running or last test; returned from onRetainNonConfigurationInstance so a recreated
     * activity can take it over.
     */
    private TestAccountTask mTestAccountTask;
    private ProgressDialog mProgressDialog;
    private Dialog mInformDialog;
    private Dialog mResultDialog;
    /**
     * Parsed from the "primaryuse" extra; stays null when the extra is missing or is not a JSON
     * array, which blocks a demo-account test in onStartTestAccount.
     */
    private JSONArray mIndustries;
    private String mPhoneNumber = "";
    private String mPIN = "";
    private String mNickname = "";
    private String mMDTAccount = "";
    /**
     * Tag of the screen that launched this one; several branches compare it with
     * SignupProcessActivity.TAG, ServerPreferences' class name or the sign-in activity's t
     * constant.
     */
    private String mActionFrom = null;

    private String mEmail = null;
    private String mPassword = null;

    /**
     * Partner contact details from the intent, passed to the task unchanged; each stays null when
     * its extra is absent.
     */
    private String pFirstName = null;
    private String pLastName = null;
    private String pEmail = null;
    private String pPhone = null;
    private String pState = null;

    private SignupProcessModel model;
    /**
     * True when the launch asks for a mobile update; on success this triggers the app-folder
     * cleanup and WebSlideShow.isAppUpdated.
     */
    public boolean mNewMobile = false;
    private boolean isDemoAccount = false;

    /**
     * Last list delivered by testComplete. Index 0 holds a result code, the mobile key,
     * "accountlist" or "accountpartner"; index 1 holds JSON for the list cases; index 2 holds the
     * flavor; indices 3 to 5 hold phone, PIN and nickname.
     */
    private ArrayList<String> mArrResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads every input from the launching intent. Missing string extras come back null, and
        // only the nickname is replaced with an empty string.
        Intent i = getIntent();
        if (i != null) {

            mPhoneNumber = i.getStringExtra("phonenumber");
            mPIN = i.getStringExtra("pin");

            mNickname = i.getStringExtra("nickname");
            if (mNickname == null)
                mNickname = "";

            // A malformed value is swallowed, leaving mIndustries null rather than failing the
            // screen.
            String industries = i.getStringExtra("primaryuse");
            if (industries != null) {
                try {
                    mIndustries = new JSONArray(industries);
                } catch (Exception e) {

                }
            }

            // The extras "mobileupdate" and DemoWelcomeActivity.TAG default to false when absent.
            mNewMobile = i.getBooleanExtra("mobileupdate", false);
            mMDTAccount = i.getStringExtra("account");

            isDemoAccount = i.getBooleanExtra(DemoWelcomeActivity.TAG, false);
            mActionFrom = i.getStringExtra("action_from");
            mEmail = i.getStringExtra("emailaddress");
            mPassword = i.getStringExtra("password");

            // Sign-up model passed to the task as the last element of its argument array; null
            // when the caller sent none.
            model = (SignupProcessModel) i.getSerializableExtra(SignupProcessModel.CLASSNAME);
            pFirstName = i.getStringExtra("firstname");
            pLastName = i.getStringExtra("lastname");
            pEmail = i.getStringExtra("partner_email_address");
            pPhone = i.getStringExtra("partner_phonenumber");
            pState = i.getStringExtra("partner_state");
        }

        // Restores the outcome, the dialog to reopen and the last result, so onCreateDialog can
        // rebuild the picker or error text from mArrResult.
        if (savedInstanceState != null) {
            mScreenState = savedInstanceState.getInt(SCREEN_STATE);
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DLG);
            mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
            Log.i(TAG, "onCreate mCurrentDlg: " + mCurrentDlg);
        }

        // Reattach to a task retained across a configuration change.
        Object retained = getLastNonConfigurationInstance();
        // Points the retained task's callbacks at this new instance; the destroyed instance's
        // listener would otherwise receive testComplete.
        if (retained != null) {
            mTestAccountTask = (TestAccountTask) retained;
            mTestAccountTask.setTestAccountListener(this);
        }

        // Runs on every creation, including recreation after a configuration change.
        onStartTestAccount();

        // Default result, so the caller still gets RESULT_OK with an empty intent when the
        // activity finishes without another setResult, for example when testComplete gets an empty
        // list.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Picks the account name to test, then either reports no connection or starts the test. Later
     * overrides win: a sign-in flow value is replaced by the resource value, which is replaced by
     * the white-label name in the sign-up flow.
     */
    private void onStartTestAccount() {
        if (mMDTAccount == null) {
            mMDTAccount = "";
        }

        // When launched from the sign-in activity whose tag is t, the account name comes from a
        // CommonUtils lookup for that flow instead of the "account" extra.
        if (BayadaSignInActivity.t.equals(mActionFrom)) {
            mMDTAccount = CommonUtils.getInstance().getBayadaAccount(TestAccountActivity.this);
        }

        // A build that CommonUtils flags this way always tests the account name stored in a string
        // resource.
        if (CommonUtils.getInstance().isHubTruck(this)) {
            mMDTAccount = getResources().getString(R.string.hubtruck_account);
        }

        // White-label sign up uses the white-label account name
        if (SignupProcessActivity.TAG.equals(mActionFrom) &&
                CommonUtils.getInstance().isWhiteLabel(TestAccountActivity.this)) {
            mMDTAccount = CommonUtils.getInstance().getWhiteLabelAccountName(this);
        }

        // When a retained task has already finished, its progress dialog may still be registered.
        // dismissDialog throws IllegalArgumentException if that dialog was never shown, so the
        // exception is caught and ignored.
        mTestAccountTask = (TestAccountTask) getLastNonConfigurationInstance();
        if (mTestAccountTask != null
                && mTestAccountTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                dismissDialog(PROGRESS_DIALOG);
            } catch (IllegalArgumentException e) {
                e.getStackTrace();
            }
        }
        // Without a connection the test never starts and the inform dialog offers retry or close
        // instead.
        if (!CommonUtils.getInstance().isInternetReady(TestAccountActivity.this)) {
            showDialog(INFORM_DIALOG);
        } else {
            // Phone number and PIN must both be present. A demo account additionally needs the
            // industries list, so for example a demo launch with a malformed "primaryuse" goes
            // straight to the fail dialog.
            if (mPhoneNumber != null
                    && mPIN != null
                    && (!isDemoAccount || mIndustries != null)) {
                testAccount(mMDTAccount);
            } else {
                showDialog(FAIL_DIALOG);
            }
        }
    }

    /**
     * Builds the result intent from mScreenState and finishes, with one exception: a failure
     * reached from server preferences re-runs the test instead of finishing. The "signup" flag is
     * always copied from the launching intent.
     */
    private void finishTestAccount() {
        Intent intent = new Intent();
        intent.putExtra("signup",
                getIntent().getBooleanExtra("signup", false));

        // Start and failure both return "retry"; success returns "next_back" after clearing
        // pending forms.
        switch (mScreenState){
            case SCREEN_STATE_START:
                intent.putExtra("action", "retry");
                break;
            case SCREEN_STATE_SUCCESS:
                // A successful test discards every pending form in the local database before
                // returning.
                FileDbAdapter fdba = new FileDbAdapter(this);
                fdba.open();
                fdba.deleteAllPendingForms();
                fdba.close();

                intent.putExtra("action", "next_back");
                // Requires mArrResult to be non-empty, which holds on the paths that set
                // SCREEN_STATE_SUCCESS.
                if ("accountpartner"
                        .equals(mArrResult.get(0))) {
                    // Defaults to an empty JSON array when no partner JSON was returned or it
                    // lacks "partnerStateList". For example, index 1 holding
                    // {"partnerStateList":"[\"TX\"]"} returns that string.
                    String partner_state_list = "[]";
                    if (mArrResult.size() > 1) {
                        String partner = mArrResult.get(1);
                        JSONObject objJsonPartner;
                        try {
                            objJsonPartner = new JSONObject(partner);
                            partner_state_list = objJsonPartner.getString("partnerStateList");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("accountpartner",
                            partner_state_list);

                    // Only the server-preferences flow gets the phone number and PIN handed back
                    // with the partner result.
                    if (ServerPreferences.class.getName().equals(mActionFrom)) {
                        intent.putExtra("phonenumber", mPhoneNumber);
                        intent.putExtra("pin", mPIN);
                    }
                }

                if (mNewMobile) {
                    WebSlideShow.isAppUpdated(this);
                }
                break;
            // Start and failure are reached from the retry buttons of the error and fail dialogs.
            case SCREEN_STATE_FAILED:
                if (ServerPreferences.class.getName()
                        .equals(mActionFrom)) {
                    // Retries with the last tested account name; the return keeps the activity
                    // open for the new attempt.
                    testAccount(mMDTAccount);
                    return;
                }
                intent.putExtra("action", "retry");
                break;
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Removes showing dialogs before the superclass saves state, remembering in mCurrentDlg which
     * one to reopen in onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        dismissDialogs();

        super.onSaveInstanceState(outState);
        outState.putInt(SCREEN_STATE,  mScreenState);
        outState.putInt(KEY_CURRENT_DLG,  mCurrentDlg);
        outState.putStringArrayList(KEY_RESULT, mArrResult);
        Log.i(TAG, "onSaveInstanceState mCurrentDlg: " + mCurrentDlg);
    }

    /**
     * Builds each managed dialog from current fields. The result dialog depends on mArrResult, so
     * callers remove it first when the content has changed.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Log.i(TAG, "onCreateDialog id:" + id);
        TextView view = null;
        // A single centred, padded TextView serves as the body of the success and fail dialogs.
        if(id == SUCCESS_DIALOG || id == FAIL_DIALOG){
            view = new TextView(this);
            view.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
            view.setPadding(15, 50, 15, 50);
        }
        switch (id) {
            case PROGRESS_DIALOG:
                // The dialog is kept in mProgressDialog so testComplete and dismissDialogs can
                // check whether it is showing.
                mProgressDialog = new ProgressDialog(this);
                View customTitle = View.inflate(this,
                        R.layout.form_update_title, null);
                mProgressDialog.setCustomTitle(customTitle);

                // Cancel stops the task and clears its listener before finishing, so a late result
                // is not delivered to a closing activity.
                DialogInterface.OnClickListener loadingButtonListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(PROGRESS_DIALOG);
                                mTestAccountTask.cancel(true);
                                mTestAccountTask.setTestAccountListener(null);
                                TestAccountActivity.this.finish();
                            }
                        };
                String text = getString(R.string.testaccount_connect_acc);
                if (isDemoAccount) {
                    text = getString(R.string.testaccount_connect_demo);
                }
                TextView msg = (TextView) customTitle
                        .findViewById(android.support.v4.R.id.text);
                msg.setText(text);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
                // No cancel button is added when SignupProcessActivity.NEW_PROCESS is set, so the
                // wait can then only end through the task's result.
                if (!SignupProcessActivity.NEW_PROCESS) {
                    mProgressDialog.setButton(getString(R.string.cancel),
                            loadingButtonListener);
                }
                return mProgressDialog;

            case INFORM_DIALOG:
                // In the sign-up flow the shared error dialog is used instead of the no-internet
                // layout.
                if (SignupProcessActivity.TAG.equals(mActionFrom)) {
                    if (mArrResult == null) {
                        mArrResult = new ArrayList<String>();
                    }

                    // Prepends "3" so createErrorDialog reads it as the error code and shows the
                    // could-not-connect message.
                    mArrResult.add(0, "3");
                    mInformDialog = createErrorDialog();
                    return mInformDialog;
                }

                // Outside sign-up, a custom title with an info icon and the no-internet text is
                // used.
                View noInternetTitle = View.inflate(this,
                        R.layout.no_internet_dialog, null);

                ImageView irr_image = (ImageView) noInternetTitle
                        .findViewById(R.id.image);
                irr_image.setImageResource(android.R.drawable.ic_dialog_info);
                TextView txtView = ((TextView) noInternetTitle
                        .findViewById(android.support.v4.R.id.text));
                txtView.setText(getString(R.string.test_account_no_internet_msg));

                // Retry returns action "retry"; close finishes with the default result set in
                // onCreate.
                DialogInterface.OnClickListener noInterntListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == AlertDialog.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.putExtra("action", "retry");
                            setResult(RESULT_OK, intent);
                        }
                        finish();

                    }
                };

                return mInformDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setCustomTitle(noInternetTitle)
                        .setNegativeButton(R.string.close,
                                noInterntListener)
                        .setPositiveButton(R.string.retry,
                                noInterntListener).create();
            // Shows the account picker when the task returned "accountlist" with non-empty JSON,
            // and otherwise an error dialog for the result code.
            case RESULT_DIALOG:
                // The progress dialog may still be showing when the picker is rebuilt, so it is
                // dismissed first.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    dismissDialog(PROGRESS_DIALOG);
                }

                // Any result that is not a non-empty account list goes to createErrorDialog, which
                // builds its text from the code at index 0.
                if (mArrResult == null
                        || !mArrResult.get(0).equals("accountlist")
                        || mArrResult.get(1).equals("")) {

                    mResultDialog = createErrorDialog();
                    if (mResultDialog != null) {
                        return mResultDialog;
                    }

                    mResultDialog = new AlertDialog.Builder(this).create();
                    mResultDialog.setCancelable(false);

                    View title = View.inflate(this,
                            R.layout.no_internet_dialog, null);

                    ImageView image = (ImageView) title.findViewById(R.id.image);
                    image.setImageResource(android.R.drawable.ic_dialog_info);
                    TextView inf = ((TextView) title.findViewById(android.support.v4.R.id.text));
                    inf.setText(getString(R.string.test_account_no_internet_msg));
                    // Picks the message from the code: "2" shows the timeout text, "3" shows
                    // could-not-connect, and anything else keeps the no-internet text.
                    if (mArrResult != null) {
                        if (mArrResult.get(0).equals("2")) {
                            inf.setText(getString(R.string.test_connection_timeout_msg));
                        } else if (mArrResult.get(0).equals("3")) {
                            inf.setText(getString(R.string.could_not_connect));
                        }
                    }

                    ((AlertDialog) mResultDialog).setCustomTitle(title);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            TestAccountActivity.this.finish();
                        }
                    };
                    ((AlertDialog) mResultDialog).setButton(getString(R.string.cancel),
                            listener);

                    ((AlertDialog) mResultDialog).setButton2(
                            getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // setButton2 registers the negative button, so only that
                                    // button's click re-runs the test, with an empty account name.
                                    if (which != AlertDialog.BUTTON_NEGATIVE) {
                                        return;
                                    }
                                    testAccount("");
                                }
                            });
                } else {

                    // is_error becomes true when the account JSON cannot be read; the picker is
                    // then not built.
                    boolean is_error = false;
                    JSONObject objJson;

                    String[] items = null;
                    try {
                        // Index 1 holds a JSON object mapping keys to account names; the array of
                        // its values is used only for its length.
                        objJson = new JSONObject(mArrResult.get(1));
                        JSONArray json_ary = objJson.toJSONArray(objJson
                                .names());
                        items = new String[json_ary.length()];
                        for (int i = 0; i < json_ary.length(); i++) {
                            // Reads the keys acc_0 up to acc_(n-1), where n is the number of
                            // entries; a missing key or a non-string value throws and sets
                            // is_error.
                            items[i] = (String) objJson.get("acc_" + String.valueOf(i));
                        }
                        // Sorted for display. For {"acc_0":"B","acc_1":"A"} the list shows A then
                        // B.
                        Arrays.sort(items);

                    } catch (Exception e) {
                        is_error = true;
                    }
                    if (!is_error) {
                        // Forces black item text in the picker rows.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                                android.R.layout.simple_list_item_1, items) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                if (v instanceof TextView) {
                                    // Change the text color
                                    ((TextView) v).setTextColor(Color.BLACK);
                                }
                                return v;
                            }
                        };

                        DialogInterface.OnClickListener listener
                                = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    JSONObject objJson;
                                    // Rebuilds and sorts the same list as the one shown, so the
                                    // tapped index i maps to the displayed name. With the list A,
                                    // B, tapping the first row tests "A".
                                    objJson = new JSONObject(mArrResult.get(1));
                                    JSONArray json_ary = objJson.toJSONArray(objJson
                                            .names());
                                    String[] mdtList = new String[json_ary.length()];
                                    for (int ii = 0; ii < json_ary.length(); ii++) {
                                        mdtList[ii] = (String) objJson.get("acc_" + ii);
                                    }
                                    Arrays.sort(mdtList);
                                    Log.i(TAG, "mdtaccount = " + mdtList[i]);

                                    // Starts a new test for the chosen account, and testAccount
                                    // also stores it in mMDTAccount for later retries.
                                    testAccount(mdtList[i]);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        // Each row click goes to the listener above; the cancel button removes the
                        // dialog and finishes.
                        alertBuilder.setAdapter(adapter, listener);
                        mResultDialog = alertBuilder.create();

                        mResultDialog.setTitle(R.string.account_list);
                        mResultDialog.setCancelable(false);
                        ((AlertDialog)mResultDialog).setButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        removeDialog(RESULT_DIALOG);
                                        finish();
                                    }
                                });
                        // Consumes the search key while the picker is open; other keys keep their
                        // default handling.
                        mResultDialog.setOnKeyListener(onKeyDialog);
                        // On Android P and later the title is set again one second after creation,
                        // with a newline and tab appended.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mResultDialog.setTitle(getString(R.string.account_list) + "\n\t");
                                }
                            }, 1000);
                        }
                    }
                }

                // Can be null when the account list JSON failed to parse.
                return mResultDialog;
            case SUCCESS_DIALOG:
                // After two seconds the success dialog leads to finishTestAccount, because
                // showDisclaimerMessageDialog returns false.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!showDisclaimerMessageDialog()) {
                            finishTestAccount();
                        }
                    }
                }, 2000);
                view.setText(R.string.testaccount_connect_success);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setView(view);
                Dialog success_dialog = builder.create();
                return success_dialog;

            // Retry routes through finishTestAccount, so the outcome depends on mScreenState;
            // close finishes with RESULT_CANCELED.
            case FAIL_DIALOG:
                DialogInterface.OnClickListener failListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                finishTestAccount();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                setResult(RESULT_CANCELED);
                                finish();
                                break;
                            default: break;
                        }
                    }
                };
                Dialog fail_dialog = null;
                // Sign-up uses CustomDialog with a cancel button; other flows use the TextView
                // body with a close button.
                if (SignupProcessActivity.TAG.equals(mActionFrom)) {
                    fail_dialog = new CustomDialog(this)
                            .setNegativeButton(R.string.cancel, failListener)
                            .setPositiveButton(R.string.retry, failListener)
                            .setMessage(getString(R.string.testaccount_connect_fail), 20);
                    fail_dialog.setCancelable(false);
                } else {
                    view.setText(R.string.testaccount_connect_fail);
                    builder = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setView(view)
                            .setNegativeButton(R.string.close, failListener)
                            .setPositiveButton(R.string.retry, failListener);

                    fail_dialog = builder.create();
                }
                return fail_dialog;
        }
        return null;
    }

    /**
     * Shows progress, then starts a fresh task with this activity as its listener, each call
     * replacing mTestAccountTask.
     */
    void testAccount(String strAccount) {
        showDialog(PROGRESS_DIALOG);

        // A new task is created on every call, since an AsyncTask can be executed only once.
        mTestAccountTask = new TestAccountTask();
        mTestAccountTask.setTestAccountListener(this);

        String server = "https://account-server.example/clientMobileSetup";
        mTestAccountTask.setTestServer(server);

        String version = CommonUtils.getInstance().getAppVersion(this);
        // Fifteen arguments in a fixed positional order: credentials, nickname, OS release, app
        // version, account, industries, email and password, the five partner fields, then the
        // model.
        Object[] ary = new Object[] { mPhoneNumber,
                mPIN,
                mNickname,
                Build.VERSION.RELEASE,
                version,
                strAccount,
                mIndustries,
                mEmail,
                mPassword,
                pFirstName,
                pLastName,
                pEmail,
                pPhone,
                pState,
                model
        };
        // Remembered so a retry from the fail or error dialogs tests the same account.
        mMDTAccount = strAccount;
        CommonUtils.getInstance().setSensorOrientation(this, false);
        mTestAccountTask.execute(ary);
    }

    /**
     * Hands the task to the next instance after a configuration change; onCreate reattaches it as
     * listener.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mTestAccountTask;
    }

    /**
     * Reopens the dialog remembered by dismissDialogs, unless the result dialog is already
     * showing, and then forgets it so it opens only once.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume mCurrentDlg: " + mCurrentDlg);
        if (mCurrentDlg != 0) {
            if (mResultDialog == null || !mResultDialog.isShowing()) {
                showDialog(mCurrentDlg);
            }
            mCurrentDlg = 0;
        }
        super.onResume();
    }

    // Removes the showing dialogs and remembers which one to restore
    private void dismissDialogs() {
        // Checked in order progress, inform, result, so the last one showing wins. If both
        // progress and result are showing, RESULT_DIALOG is remembered.
        mCurrentDlg = 0;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.i(TAG, "dismiss Progess Dialogs");
            removeDialog(PROGRESS_DIALOG);
            mCurrentDlg = PROGRESS_DIALOG;
        }
        if (mInformDialog != null && mInformDialog.isShowing()) {
            Log.i(TAG, "dismiss Inform Dialogs");
            removeDialog(INFORM_DIALOG);
            mCurrentDlg = INFORM_DIALOG;
        }
        if (mResultDialog != null && mResultDialog.isShowing()) {
            Log.i(TAG, "dismiss Result Dialogs");
            removeDialog(RESULT_DIALOG);
            mCurrentDlg = RESULT_DIALOG;
        }
    }

    /**
     * Progress is not shown in detail; the progress dialog stays indeterminate.
     */
    @Override
    public void progressUpdate(int progress, int total) {
    }

    /**
     * Codes that send testComplete to the result dialog instead of the success path. Code "19"
     * counts as an error but has no message of its own in createErrorDialog, so it gets the
     * unknown-error text.
     */
    private boolean isServerError(String result) {
        return "2".equals(result) || // Connection time out
                "3".equals(result) || // Could not connect
                "17".equals(result) || // Number / PIN mismatch
                "14".equals(result) || // Email / password mismatch
                "18".equals(result) || // Number / PIN mismatch
                "20".equals(result) || // No unit
                "19".equals(result) ||
                "16".equals(result) || // Partner error
                "6".equals(result) || // account changed
                "26".equals(result) || // account devideid is different
                "28".equals(result) || // require 8 digit pin
                "27".equals(result) || // user is disable
                "22".equals(result) || // account number not found
                "23".equals(result) || // no phone imei found
                "24".equals(result) || // device not inventory
                "25".equals(result) || // device stolen
                "31".equals(result) || // device unassigned to client
                "32".equals(result) || // no caregiver assigned
                "29".equals(result) || // MULTIPLE DEMO ACCOUNT
                "30".equals(result) || // License used on another device
                "15".equals(result); // Email / password mismatch
    }

    /**
     * Maps the code at mArrResult index 0 to a message, a positive-button label and extra buttons.
     * mArrResult must be non-empty.
     */
    private Dialog createErrorDialog() {
        String errCode = mArrResult.get(0);

        boolean showForgotPWD = false;
        int positiveTextId = R.string.retry;
        int errMsgId = 0;
        // Codes "2" and "3" both show the could-not-connect message with a retry button.
        if ("2".equals(errCode) || // Connection time out
                "3".equals(errCode)) { // Could not connect
            errMsgId = R.string.could_not_connect;
        } else if ("17".equals(errCode) ||
                "18".equals(errCode)) { // account does not match
            // White-label builds word a number and PIN mismatch as an account-number mismatch,
            // with or without the PIN depending on that build's PIN setting.
            if (CommonUtils.getInstance().isWhiteLabel(this)) {
                if (CommonUtils.getInstance().isWhiteLabelPinRequired(this)) {
                    errMsgId = R.string.signup_err_mismatch_account_number_pin;
                } else {
                    errMsgId = R.string.signup_err_mismatch_account_number;
                }
            } else {
                errMsgId = R.string.signup_err_mismatch_num_pin;
            }
        } else if ("6".equals(errCode)) { // account changed
            errMsgId = R.string.account_changed;
        } else if ("26".equals(errCode)) { // account device id
            errMsgId = R.string.account_devideid_diff;
        } else if ("28".equals(errCode)) { // require 8 digit pin
            errMsgId = R.string.require_8_digit_pin;
        } else if ("27".equals(errCode)) { // user is disable
            errMsgId = R.string.mobile_user_disable;
        } else if ("22".equals(errCode)) { // account number not found
            errMsgId = R.string.bayada_account_not_match;
        } else if ("23".equals(errCode)) { // no phone imei found
            errMsgId = R.string.bayada_account_no_phone_imei;
        } else if ("24".equals(errCode)) { // device not inventory
            errMsgId = R.string.bayada_device_status_inventory;
        } else if ("25".equals(errCode)) { // device stolen
            errMsgId = R.string.bayada_device_status_stolen;
        } else if ("31".equals(errCode)) { // device unassigned to client
            errMsgId = R.string.bayada_device_status_unassigned_client;
        } else if ("32".equals(errCode)) { // no caregiver assigned
            errMsgId = R.string.bayada_device_status_caregiver_notfound;
        } else if ("15".equals(errCode) ||
                "14".equals(errCode)) { // Email / password mismatch
            errMsgId = R.string.signup_err_mismatch_email_pwd;
            showForgotPWD = true;
        } else if ("20".equals(errCode)) {
            errMsgId = R.string.signup_err_no_unit;
            positiveTextId = R.string.ok;
        } else if ("16".equals(errCode)) {
            errMsgId = R.string.signup_err_partner;
            positiveTextId = R.string.ok;
        } else if ("29".equals(errCode)) {
            errMsgId = R.string.device_used_in_multi_demo_account;
        } else if ("30".equals(errCode)) {
            errMsgId = R.string.license_used_on_another_device;
        }

        // Any code not matched above, including "19" or an unexpected string, falls back to the
        // unknown server error message.
        if(errMsgId == 0){
            Log.d(TAG, "Showing default error because there is no accepted error code: " + errCode);
            errMsgId = R.string.signup_err_unknown_from_server;
        }

        // Copied to a final local so the click listener can branch on which message was shown.
        final int errId = errMsgId;

        // The positive button branches on the message: partner and no-unit errors return
        // "next_back" with a flag named after their code, and everything else becomes a retry.
        DialogInterface.OnClickListener mErrorClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,
                                int which) {
                Intent intent = new Intent();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (errId == R.string.signup_err_partner) {
                            intent.putExtra("16", true);
                            intent.putExtra("action", "next_back");
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (errId == R.string.signup_err_no_unit) {
                            intent.putExtra("20", true);
                            intent.putExtra("action", "next_back");
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (errId == R.string.signup_err_timeout) {
                            testAccount(mMDTAccount);
                        } else {
                            // Resets to the start state, so finishTestAccount returns "retry".
                            mScreenState = SCREEN_STATE_START;
                            finishTestAccount();
                        }
                        break;
                    // The negative button cancels the whole screen.
                    case DialogInterface.BUTTON_NEGATIVE:
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    // The neutral button appears only for the email and password mismatch codes
                    // and returns "next_back" with the "14" flag.
                    case DialogInterface.BUTTON_NEUTRAL:
                        intent.putExtra("action", "next_back");
                        intent.putExtra("14", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }

            }
        };

        // The message string is rendered from HTML and then flattened to plain text.
        String message = CommonUtils.getInstance().fromHtml(getString(errMsgId)).toString();
        CustomDialog errDialog = new CustomDialog(this);
        errDialog.setMessage(message)
                .setPositiveButton(positiveTextId, mErrorClickListener)
                .setCancelable(false);
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            errDialog.setMessage(message);
        }
        // The forgot-password label is shown with any question mark removed and surrounding spaces
        // trimmed.
        if (showForgotPWD) {
            errDialog.setNeutralButton(getString(R.string.signup_forgot_passord)
                    .replace("?", "").trim(), mErrorClickListener);
        }
        // Mismatch, partner and no-unit errors show only the positive button. For example, code
        // "20" gives an OK button and no cancel.
        if (errMsgId != R.string.signup_err_mismatch_num_pin &&
            errMsgId != R.string.signup_err_mismatch_account_number &&
            errMsgId != R.string.signup_err_mismatch_account_number &&
            errMsgId != R.string.signup_err_mismatch_account_number_pin &&
            errMsgId != R.string.signup_err_partner &&
            errMsgId != R.string.signup_err_no_unit) {
            errDialog.setNegativeButton(R.string.cancel, mErrorClickListener);
        }

        return errDialog;
    }

    /**
     * Listener callback from the task. It keeps the result, closes progress and dispatches on the
     * first element: account list, partner, error code, empty value, or a mobile key on success.
     */
    @Override
    public void testComplete(ArrayList<String> result) {
        // The result holds credentials, so only its size is logged
        Log.i(TAG, "actionFrom:" + mActionFrom + " testComplete:"
                + (result == null ? "null" : result.size() + " items"));
        // Stored before any dialog is built, because onCreateDialog and finishTestAccount read
        // mArrResult.
        mArrResult = result;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            removeDialog(PROGRESS_DIALOG);
        }

        // An empty or null result finishes quietly with the default RESULT_OK set in onCreate.
        if (mArrResult == null || mArrResult.isEmpty()) {
            finish();
            return;
        }

        String regUUID;

        String resultTask = mArrResult.get(0);

        // An account list needs a user choice, so the picker opens and the flow resumes when a row
        // is picked.
        if ("accountlist".equals(mArrResult.get(0))) {
            showDialog(RESULT_DIALOG);
        } else if ("accountpartner"
                .equals(resultTask)) { // go to reset partner
            mScreenState = SCREEN_STATE_SUCCESS;
            finishTestAccount();
        } else {
            String flavor = "";
            // The flavor is optional and stays empty when fewer than three entries arrived.
            if (mArrResult.size() >= 3) {
                flavor = mArrResult.get(2);
            }

            Log.i(TAG, "testComplete " + resultTask);

            // The old result dialog is removed first so onCreateDialog rebuilds it with the new
            // error code.
            if (isServerError(resultTask)) {
                removeDialog(RESULT_DIALOG);
                showDialog(RESULT_DIALOG);
                return;
            } else if (resultTask == null || resultTask.equals("")) {
                mScreenState = SCREEN_STATE_FAILED;
            } else {
                // Compares the returned key with the stored one. The success path expects at least
                // six entries, with phone number, PIN and nickname at indices 3 to 5.
                regUUID = CommonUtils.getInstance().getMobileKey(this);
                mPhoneNumber = mArrResult.get(3);
                mPIN = mArrResult.get(4);
                mNickname = mArrResult.get(5);

                // When CommonUtils reports a logout, mNewMobile is reset to false, so the
                // key-change cleanup below can run and the new-mobile folder cleanup is skipped.
                if (CommonUtils.getInstance().isLogout(this)) {
                    mNewMobile = false;
                }
                // The database stays open through the cleanup and the updates below, and is closed
                // once the new mobile row is written.
                FileDbAdapter fdba = new FileDbAdapter(this);
                fdba.open();

                // Reset when not new mobile but regUUID changed
                if (!mNewMobile && !resultTask.equals(regUUID)) {
                    /** Handle if Logout then reset */
                    if (CommonUtils.getInstance().isLogout(this)) {
                        CommonUtils.getInstance().setNeedUpdateAfterLogout(this);
                    }

                    // Cleanup folder
                    FileUtils.deleteFolder(GlobalConstants.FORMS_PATH);
                    // A changed key wipes the form folders, stored form files and notices;
                    // server-preferences launches also reset and reapply the mobile settings.
                    FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH);
                    fdba.cleanFilesByType(this, "form");
                    fdba.cleanNotices();

                    if (ServerPreferences.class.getName()
                            .equals(mActionFrom)) {
                        MobileSettings.clearMobileSettingsVersion(this);
                        MobileSettings.applySettingFromTemporary(this);
                    }

                    GCMUtils.notifyMobileKeyChanged();

                    // clear disclaimer dismiss date when the key changed
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove(ServerPreferences.KEY_DISCLAMER_DISMISS);
                    editor.commit();
                }
                // Stores the returned key with the returned credentials, then marks its dispatch
                // type and records the flavor.
                fdba.updateMobile(mPhoneNumber, mPIN, mNickname, resultTask);
                fdba.updateDispatchTypeInvisible();
                fdba.updateDispatchType(resultTask, "dispatch");
                fdba.close();
                CommonUtils.getInstance().setAccountFlavor(this, flavor);

                mScreenState = SCREEN_STATE_SUCCESS;
            }
            // Cleared so onResume does not reopen an old dialog over the outcome shown below.
            mCurrentDlg = 0;
            // A new mobile copies the error log to a backup named error plus a yyyyMMddHHmmss
            // stamp, then clears both app folders.
            if (mNewMobile) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String currentDateandTime = sdf.format(new Date());
                // Export backup error log when registering new phone
                File dataExport = new File(GlobalConstants.APP_PATH
                        + "error.txt");
                File dataExportBackup = new File("/sdcard/error"
                        + currentDateandTime + ".txt");
                FileUtils.copyFile(dataExport, dataExportBackup);

                // The folder deletion runs under FileUtils.SDCARD_LOCK, so it cannot interleave
                // with other code holding that lock.
                synchronized (FileUtils.SDCARD_LOCK) {
                    Log.i(TAG, "SDCARD_LOCK : Cleanup folder " + GlobalConstants.APP_PATH);
                    // Cleanup folder
                    boolean flag = FileUtils.deleteFolder(GlobalConstants.APP_PATH);
                    Log.i(TAG, "SDCARD_LOCK : Cleanup folder " + GlobalConstants.INTERNAL_APP_PATH
                            + FileUtils.deleteFolder(GlobalConstants.INTERNAL_APP_PATH));
                    WebSlideShow.cleanSlideShowVersion();
                    CustomLayoutUtils.getInstance().clearAllCustomItems(this);
                    Log.i(TAG, "SDCARD_LOCK : Cleanup finish !! " + flag);
                }
            }
            // The sign-up flow and the sign-in flow with tag t return immediately; other flows
            // show the success dialog first. An empty result code lands in the fail dialog.
            if (mScreenState == SCREEN_STATE_SUCCESS) {
                if (SignupProcessActivity.TAG.equals(mActionFrom)
                        || BayadaSignInActivity.t.equals(mActionFrom)) {
                    finishTestAccount();
                } else {
                    showDialog(SUCCESS_DIALOG);
                }
            } else { // mScreenState == SCREEN_STATE_FAILED
                showDialog(FAIL_DIALOG);
            }
        }
    }

    /**
     * Back returns "action_back" with the current phone number instead of a cancel. The event is
     * still passed to the superclass after finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent();
            intent.putExtra("action", "action_back");
            intent.putExtra("phonenumber", mPhoneNumber);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only for the search key, marking it handled.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return i == KeyEvent.KEYCODE_SEARCH ? true : false;
        }
    };

    /**
     * Always returns false, so the success dialog's delayed task always proceeds to
     * finishTestAccount.
     */
    private boolean showDisclaimerMessageDialog() {
        Log.i(TAG, "showDisclaimerMessageDialog();");
        boolean showDisclaimer = false;
        return showDisclaimer;
    }
}
