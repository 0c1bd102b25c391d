/*
 * Collects a partner's name, phone, email, store number and state, and submits them through
 * SignupAbstractSubmit by launching TestAccountActivity. States are kept in two parallel arrays:
 * index 0 is the prompt with an empty abbreviation, and server entries follow it. The spinner
 * shows fullStates, and abbrStates supplies the saved value. setMobileKey fetches the list in the
 * background and passes it to setStates, which rebuilds the arrays and, once the view exists, the
 * spinner adapter. findFirstInvalidInput checks the base inputs, then the email, then that a real
 * state is selected; updateData copies the fields into the signup model.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Brief To collect partner information, last page of signup process, special case, we need to handle focus
 * and also the Spinner selected item return to the passed EditText
 * */
public class SignupPartnerInfo extends SignupAbstractSubmit {
    /**
     * Spinner labels; slot 0 holds the prompt title.
     */
    private CharSequence[] fullStates;
    /**
     * Parallel to fullStates: abbrStates[i] is the value saved for spinner position i, so both
     * arrays must keep the same length.
     */
    private String[] abbrStates;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If setStates has not filled the arrays before creation, one-entry arrays hold only the
        // prompt, so the spinner shows just the title and checkStateSelection treats it as
        // unselected.
        if(abbrStates == null || fullStates == null) {
            Log.d(TAG, "Cannot get states from server, use empty array");
            abbrStates = new String[1];
            abbrStates[0] = "";
            fullStates = new CharSequence[1];
        }
        // Runs on both paths, so slot 0 gets the resource title, replacing the "" that setStates
        // writes when mProcess was null.
        fullStates[0] = getString(R.string.signup_select_state_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpTextResId = R.string.signup_help_scr_partner_info;
        View v = inflater.inflate(R.layout.signup_partner_info, container, false);

        //Skip empty input for business id
        setSkipEmptyCheck(v.findViewById(R.id.business));

        Spinner stateSp = (Spinner)v.findViewById(R.id.state);
        // Uses whichever fullStates exists when the view is created; a later setStates swaps in a
        // new adapter.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mProcess, android.R.layout.simple_spinner_item, fullStates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSp.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();

        //Remove focus change listener for phone
        rootView.findViewById(R.id.phone).setOnFocusChangeListener(null);

        Intent intent = mProcess.getIntent();
        // A true boolean extra under TAG in the launching intent hides the back button, so this
        // page acts as the entry point.
        if(intent.getBooleanExtra(TAG, false) == true) {
            rootView.findViewById(R.id.back).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored unless mActionProcessing is true.
        if(mActionProcessing == false) {
            return;
        }
        // 24 matches the mRequestCode set in getSubmition, so only results from
        // TestAccountActivity are handled here.
        if(requestCode == 24) {
            String action = data.getStringExtra("action");
            // A true "16" extra clears and focuses the email field for a new entry; otherwise the
            // action "next_back" returns data as RESULT_OK and finishes mProcess. Any other result
            // leaves the page as it is.
            if(data.getBooleanExtra("16", false) == true) {
                View rootView = getView();
                TextView emailTxt = (TextView)rootView.findViewById(R.id.email);
                emailTxt.setText("");
                emailTxt.requestFocus();
            } else if("next_back".equals(action)) {
                mProcess.setResult(Activity.RESULT_OK, data);
                mProcess.finish();
            }
        }
    }

    /**
     * @Method setStates
     * @Description: Call by activity to set states from json
     * @param jsonArray
     */
    public void setStates(JSONArray jsonArray) {
        // Null or empty input leaves the current arrays, either the prompt-only list or an earlier
        // list, unchanged.
        if(jsonArray == null || jsonArray.length() == 0) {
            //Server not available yet
            return;
        }

        int length = jsonArray.length();
        // One extra slot is kept for the prompt: with 3 states, both arrays get length 4, and
        // positions 1..3 map to JSON entries 0..2.
        abbrStates = new String[length + 1];
        fullStates = new CharSequence[length + 1];
        abbrStates[0] = "";
        // getString needs an attached fragment; when mProcess is null, "" is written and onCreate
        // later replaces it with the title.
        fullStates[0] =(mProcess == null ? "" : getString(R.string.signup_select_state_title));

        JSONObject jObj;
        //Use key for abbr, value for full text
        for(int i = 1; i <= length; i ++) {
            // A malformed entry is only logged; its two slots stay null while the rest are filled.
            try {
                jObj = jsonArray.getJSONObject(i - 1);
                abbrStates[i] = jObj.getString("key"); //Abbreviate
                fullStates[i] = (CharSequence) jObj.getString("value"); //Full text
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        View rootView = getView();
        if(rootView == null) {
            //View not created yet, the adapter is set in onCreateView
            return;
        }

        //Re update adapter
        Spinner stateSp = (Spinner)rootView.findViewById(R.id.state);
        // A new adapter is needed so the spinner shows the rebuilt array.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mProcess, android.R.layout.simple_list_item_1, fullStates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSp.setAdapter(adapter);
    }

    public void setMobileKey(final String mobileKey) {
        // With no key, no request is made and the state list keeps its current content.
        if(StringUtils.isNullOrEmpty(mobileKey)) {
            return;
        }
        //Load the state list for this mobile key
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                String serverUrl = "https://signup-server.example/MobileStateRegionServlet?mobileKey=";
                serverUrl += mobileKey;
                Log.d(TAG, "Open URL: " + serverUrl);
                return REST.openGetConnection(serverUrl, null);
            }@Override
            protected void onPostExecute(String result) {
                Log.d(TAG, "Result: " + result);
                // An empty response, or JSON without "partnerStateList", leaves the states
                // unchanged; this runs on the UI thread, so setStates may touch the views.
                if(StringUtils.isNullOrEmpty(result)) {
                    //Server not support or not set
                    return;
                } else {
                    try {
                        JSONObject object = new JSONObject(result);
                        setStates(object.getJSONArray("partnerStateList"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    private View checkStateSelection() {
        View rootView = getView();
        if(rootView == null) {
            //Not create view yet
            return null;
        }
        Spinner stateSp = (Spinner)rootView.findViewById(R.id.state);
        // Returns the spinner as the invalid view while the prompt at position 0 is still
        // selected; returns null otherwise, and also before the view exists.
        return stateSp.getSelectedItemPosition() == 0 ? stateSp : null;
    }

    @Override
    protected void addOtherTitlesAndInput(View applyView, View nextFocusView) {
        if(applyView instanceof Spinner) {
            final Spinner stateSp = (Spinner)applyView;
            final ViewGroup parent = (ViewGroup)stateSp.getParent();
            // A zero-height, non-editable EditText is placed beside the spinner. It mirrors the
            // selected abbreviation and serves as a focus target.
            final EditText hiddenState = new EditText(getActivity());
            hiddenState.setKeyListener(null);
            parent.addView(hiddenState, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

            //Set its selection listener
            stateSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes abbrStates directly, so the adapter and the arrays must
                    // stay the same length.
                    hiddenState.setText(abbrStates[position]);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.d(TAG, "Please tell me when this function is called!!!");
                }
            });

            //Focus to hiddenState when select it
            stateSp.setOnTouchListener(new View.OnTouchListener() {
                // Looked up once, within the spinner's parent; it is null when the email field is
                // not in that parent.
                private EditText email = (EditText)parent.findViewById(R.id.email);
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On touch down, while the email field has focus and fails validateInput,
                    // focus moves to the hidden field and the touch is consumed so the spinner
                    // does not act on it. Any other touch goes to the spinner as usual.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(email != null && email.hasFocus()) {
                            //Email is invalid: move focus away and consume the touch
                            if(validateInput(email, false) != null) {
                                hiddenState.requestFocus();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected View findFirstInvalidInput() {
        //Focus on first invalid input text, and allow other component to check too
        View retVal = super.findFirstInvalidInput();
        View rootView = getView();
        if(retVal == null) {
            // The email field is checked only when the base inputs pass, with true here and false
            // in the touch listener.
            retVal = validateInput((EditText)rootView.findViewById(R.id.email), true);
        }

        //Then check the state selection
        return retVal == null ? checkStateSelection() : retVal;
    }

    @Override
    protected void updateData() {
        SignupProcessModel model = mProcess.getSignupModel();
        View rootView = getView();
        model.setFirstName(((TextView)rootView.findViewById(R.id.first_name)).getText().toString().trim());
        model.setLastName(((TextView)rootView.findViewById(R.id.last_name)).getText().toString().trim());
        model.setPartnerPhone(((TextView)rootView.findViewById(R.id.phone)).getText().toString().trim());
        model.setPartnerEmail(((TextView)rootView.findViewById(R.id.email)).getText().toString().trim());
        model.setPartnerStoreNumber(((TextView)rootView.findViewById(R.id.business)).getText().toString().trim());

        Spinner stateSp = (Spinner)rootView.findViewById(R.id.state);
        // Saves the abbreviation, not the label; with the prompt still selected this saves "".
        model.setPartnerState(abbrStates[stateSp.getSelectedItemPosition()]);
    }
    @Override
    protected Intent getSubmition() {
        Intent intent = new Intent(mProcess, TestAccountActivity.class);
        // Passes the whole signup model as an extra under CLASSNAME.
        intent.putExtra(SignupProcessModel.CLASSNAME, mProcess.getSignupModel());
        // onActivityResult matches this value to handle the returned result.
        mRequestCode = 24;
        return intent;
    }
}
