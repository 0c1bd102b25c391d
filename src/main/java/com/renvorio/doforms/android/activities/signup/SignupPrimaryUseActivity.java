/*
 * Collects the new user's primary use (industry) from a spinner, as one step in a chain of signup
 * activities that pass data through intent extras. onCreate takes any earlier choice and industry
 * list from the launching intent and starts IndustryLoader when the list is empty; onComplete
 * later appends the loaded entries after a placeholder and refreshes the spinner. Next validates,
 * then forwards the launching intent's extras plus the choice to SignupReviewSubmitActivity. Back
 * and the hardware back key return the raw choice with action "action_back", and Cancel returns
 * RESULT_CANCELED. updateFields moves the choice between mPrimaryUse and the spinner in either
 * direction.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.adapters.IndustryAdapter;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.tasks.IndustryLoader;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SignupPrimaryUseActivity extends doFormsActivity implements IndustryLoader.LoaderListener {

    private final String logTag = "SignupPrimaryUseActivity";

    private String mFirstname = "";
    private String mLastname = "";
    private String mEmail = "";
    private String mPassword = "";
    /**
     * Selected industry value; null when the launching intent has no "primaryuse" extra, which the
     * restore loop tolerates because it calls equals on the array element.
     */
    private String mPrimaryUse = "";
    private Spinner mSpinner = null;
    private Button mNextButton;
    private Button mBackButton;
    private Button mCancelButton;

    private ProgressDialog loadingDialog;

    private Toast customToast;
    /**
     * Backing list shared with the spinner's adapter; after onCreate index 0 holds the placeholder
     * and loaded entries are appended after it.
     */
    private ArrayList<IndustryModel> mIndustries;

    final private View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reads the spinner first so the returned value is what is shown now, not what was
            // passed in.
            updateFields(true);

            Intent data = new Intent();
            data.putExtra("action", "action_back");
            // Sent as a plain string, unlike Next, which wraps it in a JSON array.
            data.putExtra("primaryuse", mPrimaryUse);

            setResult(RESULT_OK, data);
            finish();
        }
    };

    final private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    final private View.OnClickListener nextButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            updateFields(true);

            if (validate()) {
                // Wraps the single value, so a choice "X" is sent as the string ["X"].
                JSONArray primaryUse = new JSONArray();
                primaryUse.put(mPrimaryUse);

                Intent intent = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
                // Copies every extra from the launching intent, such as the name and email fields,
                // before overriding primaryuse.
                intent.putExtras(getIntent());
                intent.putExtra("primaryuse", primaryUse.toString());

                // The outcome arrives in onActivityResult, which does not check the request code.
                startActivityForResult(intent, 1);
            }
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mPrimaryUse = intent.getStringExtra("primaryuse");

            mIndustries = (ArrayList<IndustryModel>) intent.getSerializableExtra("");
        }

        // Guarantees a non-null list for the placeholder insertion and the adapter below.
        if (mIndustries == null) {
            mIndustries = new ArrayList<IndustryModel>();
        }

        // The dialog is not cancelable and stays up until onComplete dismisses it; it is created
        // only here, so loadingDialog stays null when a list was supplied.
        if (mIndustries.isEmpty()) {
            loadingDialog = ProgressDialog
                    .show(this, "", getString(R.string.please_wait), true, false);
            new IndustryLoader(this).execute();
        }
        // The placeholder goes to index 0 whether the list came from the intent or will be filled
        // by the loader; validate treats the first entry as "no choice".
        mIndustries.add(0, new IndustryModel("-- Please select --"));

        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_primary_use);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

        TextView reg_form_required = (TextView) findViewById(R.id.reg_form_required);
        reg_form_required.setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> "
                + reg_form_required.getText()));

        TextView reg_form_primary_use_label = (TextView) findViewById(R.id.reg_form_primary_use_label);
        reg_form_primary_use_label.setText(Html.fromHtml(reg_form_primary_use_label.getText()
                + "<font color=\"red\"><i>*</i></font>&nbsp;"));

        mBackButton = (Button) findViewById(R.id.back_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mNextButton = (Button) findViewById(R.id.next_button);

        mBackButton.setOnClickListener(backButtonListener);
        mCancelButton.setOnClickListener(cancelButtonListener);
        mNextButton.setOnClickListener(nextButtonListener);

        mSpinner = (Spinner) findViewById(R.id.reg_form_primary_use_spinner);
        mSpinner.setAdapter(new IndustryAdapter(this, mIndustries));

        customToast = new Toast(this);
        // Runs after the adapter is attached, so setSelection has items to select.
        updateFields(false);
    }

    /**
     * With false, it copies mPrimaryUse into the spinner, using the matching index in the
     * describe-use string array as the spinner position; no match leaves the selection unchanged.
     * With true, it reads the spinner into mPrimaryUse.
     */
    private void updateFields(boolean isNext) {
        if (!isNext) {
            // Restore the previous selection
            String[] describeUse = getResources().getStringArray(R.array.reg_form_describe_use_array);
            for (int i = 0; i < describeUse.length; i++) {
                if (describeUse[i].equals(mPrimaryUse)) {
                    mSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            // The cast needs every adapter item to be an IndustryModel; if the placeholder is
            // selected, its value is stored.
            mPrimaryUse = ((IndustryModel) mSpinner.getSelectedItem()).getValue();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stores the result but does not consume the event, so the default back handling still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateFields(true);

            Intent data = new Intent();
            data.putExtra("primaryuse", mPrimaryUse);
            data.putExtra("action", "action_back");

            setResult(RESULT_OK, data);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            String action = data.getStringExtra("action");
            // "next_back" from the review screen means going back past this step as well, so the
            // data is passed up and this activity closes.
            if ("next_back".equals(action)) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                String webName = data.getStringExtra("websitename");
                String mobileKey = data.getStringExtra("mobilekey");

                // Both account values present means an account exists; here that is only logged.
                if (!StringUtils.isNullOrEmpty(webName) && !StringUtils.isNullOrEmpty(mobileKey)) {
                    Log.d(logTag, "Account created but there is no form now!!!");
                }
            }
        } else {
            // A cancelled or empty result keeps this screen open.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean validate() {
        boolean pass = true;
        // A selected item id of 0 counts as no choice, which is meant to match the placeholder at
        // position 0.
        if (mSpinner.getSelectedItemId() == 0) {
            CommonUtils.getInstance()
                    .showCustomToast(this, customToast, getString(R.string.primary_use_required));
            pass = false;
        }

        return pass;
    }

    @Override
    public void onFail(String msg, int line, String detail) {
    }

    @Override
    public void onComplete(List<IndustryModel> data) {
        // Null when onCreate did not start the loader.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // A null or empty result leaves the list as it was, placeholder included.
        if (data != null && !data.isEmpty()) {
            mIndustries.addAll(data);
            ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        }

    }

    @Override
    public void onException(Exception exception) {
    }
}
