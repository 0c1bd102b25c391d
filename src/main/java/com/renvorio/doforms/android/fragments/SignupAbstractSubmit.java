/*
 * Base for signup screens that collect typed input and submit it to another activity. After the
 * view exists it saves the Next button's colors, maps each EditText to the title label just before
 * it, and gives every EditText one shared text watcher and focus listener. The watcher keeps Next
 * enabled only while no required field is empty, and losing focus runs format checks. onNext
 * checks connectivity and empty fields, then has the subclass update data and build the submission
 * intent. showMyInfo can refresh branding in the background before opening a single-mode My Info
 * screen.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SignupAbstractSubmit extends SignupBaseFragment {

    /**
     * Request codes for startActivityForResult; SUBMIT_MY_INFO is the one used when DownloadTask
     * opens the My Info screen.
     */
    protected static final int SUBMIT_GET_TRIAL = 21;
    protected static final int SUBMIT_CONNECT_BY_EMAIL = 22;
    protected static final int SUBMIT_CONNECT_BY_MOBILE = 23;
    protected static final int SUBMIT_CONNECT_PARTNER = 24;
    protected static final int SUBMIT_MY_INFO = 25;

    protected boolean bSignup;
    /**
     * Reset to false in onNext before each submission and set to true when the launched activity
     * returns with action "next_back".
     */
    protected boolean mActionProcessing = false;
    protected int mErrTitleColor = Color.RED;
    /**
     * Zero means not yet captured; the first title found supplies the color that titles return to
     * after an error.
     */
    protected int mOriTitleColor = 0;
    /**
     * Request code for the submission activity started in onNext; subclasses are expected to set
     * it.
     */
    protected int mRequestCode = -1;

    /**
     * Filled by findAllTitleViewsOfInput and read by showErrorTitle to turn a field's label red.
     */
    protected Map<View, TextView> mInputTitles = new HashMap<>();

    private ColorStateList defSubmitTextColor;
    /**
     * Keeps one restore watcher per field, so repeated errors on the same field do not stack
     * listeners.
     */
    private Map<EditText, TextWatcher> restoreColorWatchers = new HashMap<>();
    /**
     * Views that findFirstEmptyView must never report as empty, set through setSkipEmptyCheck.
     */
    private List<View> emptySkippedViews;
    /**
     * Cleared by prepareRemoving so that fields losing focus while the fragment is torn down raise
     * no validation alerts.
     */
    private boolean mLostFocusChecked = true;

    public SignupAbstractSubmit() {
        super(SignupBaseFragment.SCREEN_SUBMITION);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        View root = getView();
        // setSubmitEnabled ignores calls until this is set, so it must be captured before
        // applyEmptyCheckOnTyping disables Next.
        defSubmitTextColor = ((TextView) root.findViewById(R.id.next)).getTextColors();

        // cache all input title for changing color when no input
        findAllTitleViewsOfInput(root, null);

        applyEmptyCheckOnTyping();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A canceled result ends the whole signup, because the default onCancel finishes the host
        // activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            onCancel(null);
            return;
        }

        if (data == null) {
            Log.d(TAG, "There is no data return from previous activity!");
            return;
        }

        String action = data.getStringExtra("action");
        Log.d(TAG, String.format("requestCode:%d action:%s", requestCode, action));
        if ("cancel_back".equals(action)) {
            onCancel(null);
        } else if ("next_back".equals(action)) {
            // Flags the returned intent with the SignupProcessActivity.TAG extra and records that
            // the submitted action has been processed.
            data.putExtra(SignupProcessActivity.TAG, true);
            mActionProcessing = true;
        }
    }

    @Override
    public void prepareRemoving() {
        mLostFocusChecked = false;
    }

    private void applyEmptyCheckOnTyping() {
        final View root = getView();
        addValidateCheck(root, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // An empty current field can never allow submission, so Next is disabled without
                // scanning the tree.
                if (charSequence.length() == 0) {
                    setSubmitEnabled(false);
                    return;
                }

                // Otherwise the whole layout is scanned. For example, typing an email while the
                // password is still blank keeps Next disabled.
                EditText ett = findFirstEmptyView(root);
                setSubmitEnabled(ett == null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        }, new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Validation runs only when a field loses focus, and only while the fragment is
                // not being removed.
                if(!mLostFocusChecked || hasFocus)
                    return;
                validateInput((EditText)view, true);
            }
        });
        // Next starts disabled until every required field has text.
        setSubmitEnabled(false);
    }

    /**
     * Walks the tree depth-first, and every EditText gets the same watcher and listener instances.
     * setOnFocusChangeListener replaces any listener a field already had.
     */
    private void addValidateCheck(View viewLayout, TextWatcher watcher, View.OnFocusChangeListener focusChanged) {
        if (viewLayout == null)
            return;

        if (viewLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) viewLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {
                addValidateCheck(vg.getChildAt(i), watcher, focusChanged);
            }
        } else {
            if (viewLayout instanceof EditText) {
                EditText ett = ((EditText) viewLayout);
                if(watcher != null)
                    ett.addTextChangedListener(watcher);
                if(focusChanged != null)
                    ett.setOnFocusChangeListener(focusChanged);
            }
        }
    }

    private void findAllTitleViewsOfInput(View viewLayout, View lastSibling) {
        if (viewLayout == null)
            return;

        // AdapterView children are not searched for titles.
        if (viewLayout instanceof ViewGroup && !(viewLayout instanceof AdapterView)) {

            ViewGroup vg = (ViewGroup) viewLayout;

            for (int i = 0; i < vg.getChildCount(); i++) {
                // The first child has no preceding sibling, so it gets no title.
                if (i == 0)
                    findAllTitleViewsOfInput(vg.getChildAt(i), null);
                else
                    findAllTitleViewsOfInput(vg.getChildAt(i), vg.getChildAt(i - 1));
            }
        } else {
            // A field's title is the view just before it: that view itself if it is a TextView, or
            // else the first TextView inside it if it is a group.
            if (viewLayout instanceof EditText && lastSibling != null) {

                if (lastSibling instanceof TextView) {

                    if (mOriTitleColor == 0) {
                        mOriTitleColor = ((TextView) lastSibling).getTextColors().getDefaultColor();
                    }

                    mInputTitles.put(viewLayout, (TextView) lastSibling);

                } else if (lastSibling instanceof ViewGroup) {

                    ViewGroup vg = (ViewGroup) lastSibling;
                    for (int i = 0; i < vg.getChildCount(); i++) {

                        if (vg.getChildAt(i) instanceof TextView) {
                            if (mOriTitleColor == 0) {
                                mOriTitleColor = ((TextView) vg.getChildAt(i)).getTextColors().getDefaultColor();
                            }
                            mInputTitles.put(viewLayout, (TextView) vg.getChildAt(i));
                            break;
                        }
                    }
                }
            } else {
                // Leaves that are not EditTexts, and EditTexts without a preceding sibling, are
                // handed to the subclass hook.
                addOtherTitlesAndInput(viewLayout, lastSibling);
            }
        }
    }

    /**
     * Returns the first EditText in layout order that counts as empty, or null if none does.
     */
    private EditText findFirstEmptyView(View viewLayout) {

        if (viewLayout == null)
            return null;

        EditText ett = null;

        if (viewLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) viewLayout;
            for (int i = 0; i < vg.getChildCount(); i++) {

                ett = findFirstEmptyView(vg.getChildAt(i));
                if (ett != null)
                    break;
            }
        } else {
            if (viewLayout instanceof EditText) {
                ett = (EditText) viewLayout;
            } else {
                return null;
            }
        }

        // Skipped views are never reported. For a group, the child's result is checked against the
        // skip list again here.
        if (emptySkippedViews != null && emptySkippedViews.indexOf(ett) != -1)
            return null;

        if (ett == null)
            return ett;

        int id = ett.getId();
        // A PIN field hidden with GONE never blocks submission.
        if (id == R.id.pin) {
            if (ett.getVisibility() == View.GONE)
                return null;
        }

        String text = ett.getText().toString();
        // Password fields count as empty only at length zero, while other fields are judged by
        // StringUtils.isNullOrEmpty.
        if ((id == R.id.password || id == R.id.pwd2) && text.length() == 0)
            return ett;

        if (!StringUtils.isNullOrEmpty(text)) {
            return null;
        }

        return ett;
    }

    private void showErrorTitle(final EditText editText) {

        final TextView tv = mInputTitles.get(editText);
        if (tv == null)
            return;

        tv.setTextColor(mErrTitleColor);

        TextWatcher textWatcher = restoreColorWatchers.get(editText);
        // The restore watcher is added only once per field. Any later edit resets the title to
        // mOriTitleColor, even if the value is still invalid.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    tv.setTextColor(mOriTitleColor);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };

            editText.addTextChangedListener(textWatcher);
            restoreColorWatchers.put(editText, textWatcher);
        }
    }

    protected abstract Intent getSubmition();

    protected abstract void updateData();

    public boolean showMyInfo() {

        // Refreshes the user variables and flags before deciding whether the My Info screen
        // applies.
        CustomLayoutUtils.getInstance().updateUserVariables(mProcess);
        CustomLayoutUtils.getInstance().setShowTermAndConditions(mProcess);
        CustomLayoutUtils.getInstance().setVariablesFlag(mProcess);

        // Returns true only when variables are on and at least one user variable exists. The
        // screen then opens after the background task; otherwise nothing happens.
        if (CustomLayoutUtils.getInstance().isVariablesOn(mProcess)
                && CustomLayoutUtils.getInstance().getUserVariables(mProcess).size() > 0) {

            // The dialog is non-cancelable and kept in a field so that onPostExecute can dismiss
            // it.
            dialog = new ProgressDialog(mProcess);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.show();

            DownloadTask task = new DownloadTask();
            task.execute();

            return true;
        } else {
            return false;
        }
    }

    ProgressDialog dialog;

    protected void setSubmitEnabled(boolean bEnabled) {

        if (defSubmitTextColor == null)
            return;

        TextView tv = (TextView) getView().findViewById(R.id.next);
        tv.setEnabled(bEnabled);

        if (bEnabled) {
            tv.setTextColor(defSubmitTextColor);
        } else {
            // Disabled Next is drawn light gray, and enabling it restores the colors saved in
            // onActivityCreated.
            tv.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Returns the field if its format is invalid, or null if it is valid or empty, since empty
     * fields are handled by findFirstEmptyView. Ids not listed here always pass.
     */
    protected EditText validateInput(EditText ett, boolean bShowAlert) {
        boolean bIsValid = true;
        String text = ett.getText().toString();
        View root ;
        TextView target;
        int strId = -1, id, textLen = text.length();

        if (textLen == 0) {
            return null;
        }
        id = ett.getId();
        if (id == R.id.email) {
            bIsValid = StringUtils.validEmail(text);
            strId = R.string.email_invalid;
        } else if (id == R.id.password) {
            // Allowed lengths are 6 to 20 inclusive, so a 5-character password fails.
            bIsValid = textLen >= 6 && textLen <= 20;
            strId = R.string.password_min_length;
        } else if (id == R.id.pwd2) {
            // The password is looked up under the confirmation field's own parent; if it is not
            // found there, the confirmation is treated as valid.
            root = (View)ett.getParent();
            target = (TextView)root.findViewById(R.id.password);
            if(target == null)
                return null;
            String pwd = target.getText().toString();
            bIsValid = pwd.equals(text);
            strId = R.string.password_not_match;
        } else if (id == R.id.phone) {
            // Length is counted on the raw text, so separator characters count toward the 10 to 20
            // limit.
            bIsValid = textLen >= 10 && textLen <= 20;
            strId = R.string.mobile_number_min_length;
        } else if (id == R.id.pin) {
            bIsValid = 4 <= textLen && textLen <= 8;
            strId = R.string.pin_length;
        }

        if (!bIsValid) {
            showErrorTitle(ett);

            if (bShowAlert && strId > 0) {
                showAlert(getString(strId));
            }
            return  ett;
        }
        return null;
    }

    @Override
    protected void onNext(View view) {

        hideKeyboard(view);

        // Each gate shows its own feedback, and a failure stops the submission.
        if(!validateConnection())
            return;

        if(!isDataValid())
            return;

        // updateData runs before getSubmition so the subclass can store the field values before
        // the intent is built and passed to applyModel.
        updateData();
        mActionProcessing = false;
        Intent intent = getSubmition();
        mProcess.applyModel(intent);
        startActivityForResult(intent, mRequestCode);
    }

    protected boolean isDataValid() {
        // Only the empty-field check runs here, but subclasses can override findFirstInvalidInput
        // to add more.
        View firstInvalidView = findFirstInvalidInput();
        if(firstInvalidView == null)
            return true;

        firstInvalidView.requestFocus();
        if(firstInvalidView instanceof EditText) {
            showErrorTitle((EditText)firstInvalidView);
        }
        return false;
    }

    protected View findFirstInvalidInput() {
        return findFirstEmptyView(getView());
    }

    protected void setSkipEmptyCheck(View ... skubViews) {
        // Replaces any earlier skip list instead of adding to it.
        emptySkippedViews = Arrays.asList(skubViews);
    }

    /**
     * Called for each leaf that was not mapped as a titled EditText, with its preceding sibling or
     * null for a first child.
     */
    protected void addOtherTitlesAndInput(View viewLayout, View lastSibling){
        // for overridden
    }

    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
        public DownloadTask() {

        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Log.d(TAG, "doInBackground");

                CommonUtils.getInstance().updateBrandingOptions(mProcess, CustomLayoutUtils.getInstance().getJsonRes());
                CustomLayoutUtils.getInstance().updateMainMenuGraphic(mProcess);
                CustomLayoutUtils.getInstance().updateCustomColors(mProcess);

            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute ignores this result and opens the My Info screen in either case.
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(mProcess,
                        NavBarStyleMainActivity.class);

                intent.putExtra("MyInfoSingleMode", true);

                // The result comes back through this fragment's onActivityResult.
                startActivityForResult(intent, SUBMIT_MY_INFO);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
