/*
 * Collects one signup step's personal, company and account details, checks them, copies them into
 * the shared signup model and builds the intent for the review screen. When the view is created,
 * the location permission is checked. If either permission is held, or once the permission result
 * arrives, a Places autocomplete is attached to the address field. Its suggestions are biased to a
 * small box around the last known location, or to a fixed box when there is none. Picking a
 * suggestion stores its id and description in the model, then fetches place details asynchronously
 * and overwrites those model fields as details arrive. getSubmition pairs the review intent with
 * request code 21, and onActivityResult passes a result with that code up to the host activity
 * only while an action is processing.
 */
package com.renvorio.doforms.android.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;
import java.util.List;

import org.raltalor.collect.android.adapters.AutocompletePlaceAdapter;

public class SignupPersonalInfo extends SignupAbstractSubmit implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Fixed bias box for autocomplete, used when location permission is missing or no provider has
     * a last known location.
     */
    private static final LatLngBounds QUANTIC_BOUNDS = new LatLngBounds(
            new LatLng(10.779768836094748, 106.68962990040518), new LatLng(10.78833876390525, 106.69835389959485));

    /**
     * Created in setupAutocompletePlace before the suggestion click listener is attached, so the
     * listener always finds it set.
     */
    private PlacesClient mPlacesClient;


    /**
     * Address field from the layout; when the layout has no such view, no permission request or
     * autocomplete setup happens.
     */
    AutoCompleteTextView autoComplete;

    /**
     * Sets the help text resource for the base class before inflating, then either asks for
     * location permission or wires up autocomplete right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpTextResId = R.string.signup_help_scr_personal_info;
        View result = inflater.inflate(R.layout.signup_personal_info, container, false);
        // Retrieve the AutoCompleteTextView that will display Place suggestions.
        autoComplete = result.findViewById(R.id.address);

        if(autoComplete != null){
            // True when at least one of fine or coarse location is granted: with fine denied and
            // coarse granted, the inner AND is false, so the result is true.
            boolean bPermGranted = !(ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
            Log.d(TAG, "onCreateView bPermGranted:"+bPermGranted);
            if(!bPermGranted){
                String[] perm = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // Request code 0; the answer arrives in onRequestPermissionsResult, which finishes
                // the autocomplete setup.
                requestPermissions(perm,0);
            }else{
                setupAutocompletePlace(autoComplete);
            }
        }
        setupTermConditionsClick(result.findViewById(R.id.TermConditions));
        return result;
    }

    /**
     * Sets up autocomplete whatever the user chose; if both permissions were denied, the setup
     * falls back to the fixed bounds. Because the request is only made when the address field
     * exists, autoComplete is non-null here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult");
        // This value is only logged; setup rechecks the permission itself.
        boolean bPermGranted = !(ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, "onRequestPermissionsResult bPermGranted:"+bPermGranted);
        setupAutocompletePlace(autoComplete);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has returned the inflated layout.
        View phoneInput = getView().findViewById(R.id.phone);
        // Clears any focus-change listener the phone field has at this point, so leaving the field
        // triggers nothing.
        phoneInput.setOnFocusChangeListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive when no submit action is in progress are ignored.
        if(!mActionProcessing)
            return;
        // 21 is the code getSubmition stores with the review intent. The returned intent gets two
        // flags and becomes the host activity's result, and the host then finishes.
        if (requestCode == 21) {
            data.putExtra("mobileupdate", true);
            data.putExtra(SignupProcessActivity.TAG, true);
            mProcess.setResult(SignupProcessActivity.RESULT_OK, data);
            mProcess.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Makes links inside the terms text tappable by locating the ClickableSpan under the finger on
     * a down-touch.
     */
    private void setupTermConditionsClick(final View v) {
        if(v == null)
            return;
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if( !(v instanceof TextView))
                    return false;

                // Only the down event is inspected; every other event returns false and goes on to
                // the view's normal handling.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;

                TextView widget = (TextView) v;
                Object text = widget.getText();
                Layout layout = widget.getLayout();
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll: a touch at x=50 with 40px left padding and no scroll lands at x=10 in
                // the text.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                // The line is found from the vertical position, then the character offset on that
                // line from the horizontal one.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                if (text instanceof Spanned) {
                    ClickableSpan[] link = ((Spanned) text).getSpans(off, off, ClickableSpan.class);
                    if (link.length != 0) {
                        // Only the first span at the offset fires, and true consumes the
                        // down-touch so the view's own handling of it is skipped.
                        link[0].onClick(v);
                        return true;
                    }
                }
                return false;

            }
        });
    }

    /**
     * Computes the bias bounds, creates the Places client and attaches a suggestion adapter plus a
     * click handler that fills the signup model.
     */
    private void setupAutocompletePlace(AutoCompleteTextView autoComplete) {
        LatLngBounds mylocation = QUANTIC_BOUNDS;
        boolean bPermGranted = !(ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, "onCreateView bPermGranted:"+bPermGranted);
        if(bPermGranted) {
            // GPS is tried first, with the network provider as fallback; with neither, the fixed
            // default bounds stay.
            LocationManager lm = (LocationManager) mProcess.getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null)
                lastKnownLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (lastKnownLocation != null) {
                // Set bounds
                double latitude = lastKnownLocation.getLatitude();
                double longitude = lastKnownLocation.getLongitude();
                // A box 0.003 degrees each way around the fix: at latitude 10.0 it spans 9.997 to
                // 10.003, and longitude is widened the same way.
                mylocation = new LatLngBounds(new LatLng(latitude - 0.003, longitude - 0.003), new LatLng(latitude + 0.003, longitude + 0.003));
                Log.d(TAG, "Get last location: " + lastKnownLocation.getProvider());
            }
        }

        // Initialize the SDK
        Places.initialize(mProcess, getString(R.string.androidApiKey));

// Create a new Places client instance
        mPlacesClient = Places.createClient(mProcess);

        // The adapter receives the client and the bounds, so suggestions are requested biased to
        // that box. Places must be initialized and the client created before this line.
        final AutocompletePlaceAdapter adapter = new AutocompletePlaceAdapter(mProcess, mPlacesClient, mylocation);
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen suggestion's description is stored at once as the billing address. If
                // the description is null, nothing is stored here, but details are still fetched.
                final AutocompletePlaceAdapter.AutocompletePlace item = adapter.getItem(position);
                final String placeid = String.valueOf(item.placeId);
                Log.i(TAG, "Autocomplete item description: " + item.description + ", id:" + item.placeId);

                final SignupProcessModel model = mProcess.getSignupModel();
                if( item.description != null ) {
                    model.setPlaceId(placeid);
                    model.setBillingAddress(item.description.toString());
                }

                // Specify the fields to return.
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                // Construct a request object, passing the place ID and fields array.
                FetchPlaceRequest request = FetchPlaceRequest.builder(placeid, placeFields).build();

                // The fetch is asynchronous, so these listeners run after onItemClick returns.
                // They write into the same model object that was captured above.
                mPlacesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {
                        // Each non-null field overwrites the matching model value, so the
                        // formatted address replaces the description stored earlier. The buffer
                        // only builds the log line.
                        final Place place = response.getPlace();
                        final StringBuffer sb = new StringBuffer();
                        CharSequence v = place.getAddress();
                        if( v != null ){
                            model.setBillingAddress(v.toString());
                            sb.append(", Address:");
                            sb.append(v);
                        }
                        v = place.getName();
                        if( v != null ){
                            model.setPlaceName(v.toString());
                            sb.append(", Name:");
                            sb.append(v);
                        }
                        v = place.getPhoneNumber();
                        if( v != null ){
                            model.setPlacePhone(v.toString());
                            sb.append(", PhoneNumber:");
                            sb.append(v);
                        }
                        v = place.getId();
                        if( v != null ){
                            model.setPlaceId(v.toString());
                            sb.append(", Id:");
                            sb.append(v);
                        }

                        Log.i(TAG, "fetchPlace details received: " + sb.toString());
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Every failure is logged with its stack trace, but the user sees a toast
                        // only for API errors.
                        Log.e(TAG, "fetchPlace onFailure: " );
                        exception.printStackTrace();
                        if (exception instanceof ApiException) {
                            Toast.makeText(mProcess, ""+ exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * validateInput is used as returning the offending field, or null when the input is valid. The
     * result is the password field if it fails, otherwise the confirmation field's result.
     */
    private EditText checkPasswordInput(View v) {
        if (v == null)
            return null;
        EditText pwd = v.findViewById(R.id.password);
        EditText pwd2 = v.findViewById(R.id.pwd2);
        return (validateInput(pwd,true) != null)?pwd:validateInput(pwd2,true);
    }

    /**
     * Returns the terms checkbox while it is unchecked, so it counts as the invalid view, and null
     * once it is checked.
     */
    private View checkTermCondition(View v) {
        if (v == null)
            return null;
        CheckBox cbox = v.findViewById(R.id.TermConditions);
        return cbox.isChecked()? null:cbox;
    }

    /**
     * Serves items from a string array resource rather than from the base adapter's list; a
     * missing array falls back to empty. getPosition does an exact equals match and returns -1
     * when nothing matches.
     */
    private class SpinnerAdapter extends ArrayAdapter<String>{
        private String[] objects;
        public SpinnerAdapter(int strRes){
            super(SignupPersonalInfo.this.mProcess, android.R.layout.simple_list_item_1);
            objects = getResources().getStringArray(strRes);
            if( objects == null )
                objects = new String[0];
        }
        @Override
        public int getCount() {
            return objects.length;
        }
        @Override
        public String getItem(int i) {
            return objects[i];
        }
        @Override
        public int getPosition(String obj){
            for(int idx=0; idx<objects.length; idx++)
                if( objects[idx].equals(obj) )
                    return idx;
            return -1;
        }
    }

    /**
     * For the terms checkbox and for spinners, adds a zero-height, non-editable EditText beside
     * the view. That text field mirrors the view's state as text.
     */
    @Override
    protected void addOtherTitlesAndInput(View titleView, final View inputView) {
        if( titleView instanceof CheckBox && titleView.getId() == R.id.TermConditions){
            final CheckBox termConditionsButt = (CheckBox)titleView;
            final ViewGroup parent = (ViewGroup)termConditionsButt.getParent();
            final EditText hiddenInput = new EditText(mProcess);
            hiddenInput.setKeyListener(null);
            parent.addView(hiddenInput,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            termConditionsButt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checked becomes "true" and unchecked becomes empty text.
                    hiddenInput.setText(b?"true":"");
                }
            });
        }else if( titleView instanceof Spinner) {
            final Spinner spin = (Spinner)titleView;
            final ViewGroup parent = (ViewGroup)spin.getParent();
            final EditText hiddenInput = new EditText(getActivity());
            hiddenInput.setKeyListener(null);
            parent.addView(hiddenInput,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parentView) { }
                @Override
                public void onItemSelected(AdapterView<?> parentView, View itemView, int position, long id) {
                    // Position 0 counts as no choice and clears the mirror. Any other position
                    // stores the item's trimmed string form.
                    if(position == 0)
                        hiddenInput.setText("");
                    else
                        hiddenInput.setText((parentView.getItemAtPosition(position)+"").trim());

                }
            });
            // When a down-touch meets every one of these focus and validation conditions, focus
            // moves to the hidden field and the touch is consumed, so the spinner does not open on
            // it. Otherwise the touch passes through.
            spin.setOnTouchListener(new View.OnTouchListener() {
                private EditText email = (EditText)parent.findViewById(R.id.email);
                private EditText pwd2 = (EditText)parent.findViewById(R.id.pwd2);

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && email != null && email.hasFocus()
                            && validateInput(email, false)!= null
                            && pwd2 != null && pwd2.hasFocus()
                            && validateInput(pwd2, false)!= null) {
                        hiddenInput.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The base class checks run first, then email, passwords and terms in that order. The first
     * invalid view found is returned, or null when all pass.
     */
    @Override
    protected View findFirstInvalidInput() {
        View result = super.findFirstInvalidInput();
        final View v = getView();
        if (result == null) {
            result = validateInput((EditText) v.findViewById(R.id.email), true);
        }
        if (result == null) {
            result = checkPasswordInput(v);
        }
        if (result == null) {
            result = checkTermCondition(v);
        }
        return result;
    }

    /**
     * Names, phone and email are trimmed before storing; both passwords and the company name are
     * stored exactly as typed.
     */
    @Override
    protected void updateData() {
        SignupProcessModel SignupModel = mProcess.getSignupModel();
        View v = getView();
        SignupModel.setFirstName(((TextView) v.findViewById(R.id.first_name)).getText().toString().trim());
        SignupModel.setLastName(((TextView) v.findViewById(R.id.last_name)).getText().toString().trim());
        SignupModel.setPhoneNumber(((TextView) v.findViewById(R.id.phone)).getText().toString().trim());
        SignupModel.setEmail(((TextView) v.findViewById(R.id.email)).getText().toString().trim());
        SignupModel.setPassword(((TextView) v.findViewById(R.id.password)).getText().toString());
        SignupModel.setPwdConfirm(((TextView) v.findViewById(R.id.pwd2)).getText().toString());
        SignupModel.setCompanyName(((TextView) v.findViewById(R.id.company)).getText().toString());
        // String concatenation turns a null spinner selection into the text "null".
        SignupModel.setIndustry((""+((Spinner) v.findViewById(R.id.industry)).getSelectedItem()));
        SignupModel.setCompanySize((""+((Spinner) v.findViewById(R.id.company_size)).getSelectedItem()));
        SignupModel.setJobFunction((""+((Spinner) v.findViewById(R.id.JobFunction)).getSelectedItem()));
        SignupModel.setSubscribe(((CheckBox) v.findViewById(R.id.Subscribe)).isChecked());
    }

    /**
     * Puts the current model into the review intent and sets request code 21, which
     * onActivityResult matches.
     */
    @Override
    protected Intent getSubmition() {
        Intent intent = new Intent(mProcess, SignupReviewSubmitActivity.class);
        intent.putExtra(SignupProcessModel.CLASSNAME, mProcess.getSignupModel());
        mRequestCode = 21;
        return intent;
    }

    /**
     * Connection failures from the Google API client are only logged with their error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: " + connectionResult.getErrorCode());
    }

}
