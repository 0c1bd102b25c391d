/*
 * Common base for the signup step fragments shown by SignupProcessActivity. On attach it keeps the
 * host activity. onActivityCreated routes the Back, Cancel and Next buttons and the header help
 * button through one click listener to overridable handlers, and on submission steps it relabels
 * Next. By default, back and next go to the host's showPrevious and showNext, and cancel finishes
 * the host. Shared helpers hide the keyboard, show alert dialogs and check connectivity with a
 * retry prompt.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.popup.CustomDialog;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

public abstract class SignupBaseFragment extends Fragment {

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected static final int SCREEN_LANGUAGE = 0;
    protected static final int SCREEN_MENU = 1;
    protected static final int SCREEN_SUBMITION = 2;

    /**
     * The order is back, cancel, next, so index 2 is the Next button relabeled below.
     */
    private final static int[] FOOTER_ID = {R.id.back,R.id.cancel,R.id.next};
    private final static int [][] DEFAULT_BG = {{0,R.drawable.signup_blue_button,R.drawable.signup_orange_button},
                {R.drawable.signup_orange_button,R.drawable.signup_blue_button,0},
                {R.drawable.signup_blue_button,R.drawable.signup_dark_gray_button,R.drawable.signup_orange_button}};

    /**
     * Stays null when the host is not a SignupProcessActivity; the default onBack and onNext rely
     * on it.
     */
    protected SignupProcessActivity mProcess;
    protected Activity mApp;
    protected final int mSignupStep;
    /**
     * A positive resource id takes precedence over helpTextMsg in onShowHelp.
     */
    protected int helpTextResId = 0;
    protected String helpTextMsg;

    public SignupBaseFragment(int step){
        mSignupStep = step;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mApp = activity;

        if (activity instanceof SignupProcessActivity) {
            mProcess = (SignupProcessActivity) activity;
        }
    }

    /** Set the root background, click handlers of footer and help buttons and customize text.
     *
     * @param bundle saved state of fragment
     */
    @Override
    public void onActivityCreated(Bundle bundle){
        Log.d(TAG,"onActivityCreated");
        super.onActivityCreated(bundle);
        final View root = getView();
        if(root == null){
            Log.d(TAG,"Root view of fragment is null!!!");
            return;
        }

        root.setBackgroundColor(Color.WHITE);

        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if(R.id.back == id) {
                    onBack(view);
                }else if(R.id.cancel == id) {
                    onCancel(view);
                }else if(R.id.next == id) {
                    onNext(view);
                }else if(R.id.header_button == id){ // help button
                    onShowHelp(view);
                }
            }
        };

        // set click handler of footer buttons
        View btn;
        for(int i=0;i<FOOTER_ID.length;i++) {
            btn = root.findViewById(FOOTER_ID[i]);
            // Buttons missing from a layout are skipped, so footers may omit any of them.
            if (btn != null) {
                btn.setOnClickListener(clicker);
            }
        }

        if(mSignupStep == SCREEN_SUBMITION) {
            // Submission layouts are expected to contain a Next button.
            TextView tv = (TextView) root.findViewById(FOOTER_ID[2]);
            tv.setText(R.string.signup_submit);
        }

        btn = root.findViewById(R.id.header_button);
        if(btn != null){
            btn.setOnClickListener(clicker);
        }
    }


    /** Hide soft keyboard
     *
     * @param view Focused view of fragment before taking other action
     */
    public void hideKeyboard(View view) {

        if(view == null)
            view = getView();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Display text in current fragment with help key
     *
     * @param vHelpbtn help button
     */
    protected void onShowHelp(View vHelpbtn){
        // Nothing is shown when neither source is set. When a resource id is set, it overwrites
        // helpTextMsg before display.
        if(helpTextResId <= 0 && StringUtils.isNullOrEmpty(helpTextMsg)){
            Log.d(TAG,"There is no help text or resource id");
            return;
        }
        if(helpTextResId > 0)
            helpTextMsg = getString(helpTextResId);
        showAlert(helpTextMsg).setPositionArea(CustomDialog.PositionArea.BOTTOM);
    }

    protected CustomDialog showAlert(String msg){
        // The dialog is non-cancelable and already shown when returned; callers may add buttons
        // and call show again.
        CustomDialog cd = new CustomDialog(mApp).setMessage(msg).setPositiveButton(R.string.ok, null);
        cd.setCancelable(false);
        cd.show();
        return cd;
    }

    /** Validate connection to internet
     *
     * @return true: connection is valid
     *         false: error
     */
    protected boolean validateConnection() {

        if (!CommonUtils.getInstance().isInternetReady(mApp)) {

            // "Try again" re-runs the check, which shows a new dialog if still offline. Its result
            // is not returned, so the user must repeat the action.
            DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {
                        validateConnection();
                    }
                }
            };
            showAlert(getString(R.string.signup_err_no_internet))
                    .setPositiveButton(R.string.tryagain_btn, clicker)
                    .setNegativeButton(R.string.cancel, clicker).show();
            // Returns false right away, before the user answers the dialog.
            return false;
        }

        return true;
    }

    protected void onBack(View backButton){
        mProcess.showPrevious();
    }

    protected void onCancel(View cancelButton){
        // Finishing the host activity ends the whole signup flow.
        mApp.finish();
    }

    protected void onNext(View nextButton){
        mProcess.showNext();
    }

    /**
     * Empty hooks for subclasses. SignupAbstractSubmit overrides prepareRemoving to stop
     * focus-loss validation.
     */
    public void onShowed(SignupBaseFragment previousFragment) {}

    public void prepareRemoving() {}
}
