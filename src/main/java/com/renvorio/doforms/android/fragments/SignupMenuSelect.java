/*
 * Shows the first signup menu, with three buttons that all go through onNext, which calls
 * validateConnection, adds the matching next page to mProcess and calls showNext. The trial button
 * first runs a background server check on the device ID. Only a "HasDemo" answer of false sets
 * checkedRegisteredDevice and calls onNext again with that button, so the personal info page is
 * added only then. Each time the menu is shown, onShowed resets the signup model and removes the
 * page the user came back from.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Signup menu, show within 3 option, try powerEQ, connect by email, connect by account
 * */
public class SignupMenuSelect extends SignupBaseFragment {
    /**
     * Set only after the server reports no demo for this device; from then on onNext skips the
     * check for this fragment instance.
     */
    private boolean checkedRegisteredDevice = false;
    public SignupMenuSelect() {
        // Step 1; onShowed compares this with the previous page's mSignupStep to tell going back
        // from going forward.
        super(1);
        helpTextResId = R.string.signup_help_scr_menu;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewToReturn = inflater.inflate(R.layout.signup_menu_select, container, false);
        // Hidden because each option button moves to the next page by itself.
        viewToReturn.findViewById(R.id.next).setVisibility(View.GONE);

        // One listener serves all three buttons; onNext tells them apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onNext(v);
            }
        };
        if(CommonUtils.getInstance().isLogout(inflater.getContext())) {
            //No back button on the very first view after logout
            viewToReturn.findViewById(R.id.back).setVisibility(View.GONE);
        }
        viewToReturn.findViewById(R.id.get_trial).setOnClickListener(onClickListener);
        viewToReturn.findViewById(R.id.connect_trial).setOnClickListener(onClickListener);
        viewToReturn.findViewById(R.id.connect_account).setOnClickListener(onClickListener);
        return viewToReturn;
    }

    @Override
    public void onShowed(SignupBaseFragment previousPage) {
        validateConnection();

        //Clear data whenever this menu is shown
        mProcess.getSignupModel().reset();
        mProcess.isExistedAccount = false;

        if(previousPage == null) {
            return;
        }
        // An equal or higher step means the user came back to the menu, so that page is removed
        // and a fresh one is added on the next choice.
        if(previousPage.mSignupStep >= mSignupStep) {
            //Going back
            //Remove page
            mProcess.removePage(previousPage);
        } else if(previousPage instanceof SignupLangSelect) {
            //Coming from the language page, save the chosen language
            ((SignupLangSelect) previousPage).saveLang();
        }
    }

    @Override
    protected void onNext(View v) {
        // Every choice is gated here; when the check fails, no page is added and nothing is shown.
        if(validateConnection() == false) {
            return;
        }
        int id = v.getId();
        if(R.id.get_trial == id) {
            // The first trial tap only starts the check and returns; a passing check calls onNext
            // again with this same button.
            if(checkedRegisteredDevice == false) {
                checkingRegisteredDevice();
                return;
            }
            //Get personal info than continue
            mProcess.addPage(new SignupPersonalInfo());
        } else if(R.id.connect_trial == id) {
            //Verify by email
            mProcess.addPage(new SignupConnectByEmail());
        } else if(R.id.connect_account == id) {
            //User/Password verify
            mProcess.addPage(new SignupCredentialSelect());
            // Cleared again by onShowed whenever the menu reappears.
            mProcess.isExistedAccount = true;
        }

        // Runs after every branch; an unmatched id still calls showNext without adding a page.
        mProcess.showNext();
    }

    private synchronized void checkingRegisteredDevice() {
        if(checkedRegisteredDevice == true) {
            return;
        }
        // Runs the network request off the UI thread; onPreExecute and onPostExecute run on the UI
        // thread.
        new AsyncTask<Void, Void, Boolean>() {
            private Dialog waiting;
            @Override
            protected void onPreExecute() {
                waiting = ProgressDialog.show(mProcess, "", getString(R.string.please_wait));
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                String url = "https://signup-server.example/checkDeviceDemoServlet?mobileID=";
                url += getDeviceId();
                Log.d(TAG, "checkingRegisteredDevice - Url: " + url);
                String returnValue = REST.openGetConnection(url, null);
                Log.d(TAG, "checkingRegisteredDevice - Return: " + returnValue);
                // An empty response and unparseable JSON both give null, which onPostExecute
                // handles like a registered device.
                if(StringUtils.isNullOrEmpty(returnValue)) {
                    return null;
                }
                boolean retValue = false;
                try {
                    JSONObject json = new JSONObject(returnValue);
                    retValue = json.getBoolean("HasDemo");
                } catch (JSONException e) {
                    return null;
                }
                return retValue;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // The view is gone when the page was left or rotated while the check ran.
                if(getView() == null) {
                    return;
                }
                waiting.dismiss();
                Log.d(TAG, "checkingRegisteredDevice - Final: " + result);
                // Only an explicit false proceeds: {"HasDemo":false} sets the flag and reruns
                // onNext, while {"HasDemo":true}, a failed request or bad JSON show the
                // duplicate-device alert.
                if(result != null && result == false) {
                    checkedRegisteredDevice = true;
                    // Reruns validateConnection, then takes the add-page path because the flag is
                    // now set.
                    onNext(getView().findViewById(R.id.get_trial));
                } else {
                    showAlert(getString(R.string.signup_err_device_duplicate));
                }
            }

        }.execute();
    }

    private String getDeviceId() {
        return CommonUtils.getInstance().getDeviceID(mProcess);
    }
}
