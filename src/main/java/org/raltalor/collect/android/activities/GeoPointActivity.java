/*
 * Captures a device location and hands it back as this activity's result. onCreate reads the
 * accuracy threshold and prompt delay from the starting intent and prepares a three-minute
 * countdown. onResume registers for GPS and/or network updates, asking for location permissions if
 * registering throws, and then shows the dialog recorded in mCurrentDlg. Each location update
 * either returns the fix once its accuracy is within mGpsMaxError, or reveals the capture and wait
 * buttons after a delay; if the countdown runs out, the progress dialog is swapped for a timeout
 * dialog. When no provider is enabled, an inform dialog offers a provider's last known fix or the
 * coordinates that returnLocation saved in shared preferences.
 */
package org.raltalor.collect.android.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.List;

/**
 * Get the current location and returns it to startingIntent
 */
public class GeoPointActivity extends doFormsActivity implements LocationListener {

    private static final String TAG = "GeoPointActivity";

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentDlg, so a recreated activity
     * reopens the same dialog id.
     */
    private static final String KEY_CURRENT_DIALOG = "key current dialog";
    /**
     * Id of the dialog that initLocations shows on resume: PROGRESS_DIALOG, TIMEOUT_DIALOG or
     * INFORM_DIALOG. It stays 0 only until onCreate assigns it.
     */
    private int mCurrentDlg = 0;
    /**
     * Request code passed to requestPermissions in onResume and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 456;
    /**
     * Shared-preferences file that holds the last returned location as strings under the
     * KEY_LAST_* keys.
     */
    public static final String PREFS_NAME = "LocationPrefsFile";

    // Intent parameters:
    public static final String KEY_MINIMUM_ERROR = "minimum_error";
    /**
     * Intent extra giving the accuracy threshold, read as a double and compared with
     * Location.getAccuracy; a negative value falls back to MAX_ERROR.
     */
    public static final String KEY_MAXIMUM_ERROR = "maximum_error";
    /**
     * Intent extra giving the prompt delay in seconds; onCreate accepts it as either an Integer or
     * a Double.
     */
    public static final String KEY_SECONDS_PROMT_USER = "seconds_promt_user";
    public static final String KEY_DIRECTION = "direction";

    public static double LOCATION_ACCURACY = 100.0;
    /**
     * Default accuracy threshold, used when the maximum-error extra is absent or negative.
     */
    public static double MAX_ERROR = 100.0;
    /**
     * Also the fallback when the delay extra is negative; the value is multiplied by 1000 before
     * it is passed to postDelayed.
     */
    public static int SECOND_PROMT_USER = 5; // seconds to wait before prompting the user
                                             // when the location is not accurate enough

    public static final String KEY_LOCATION_RESULT = "LOCATION_RESULT";
    /**
     * Result extra that returnLocation always sets to false.
     */
    public static final String KEY_LOCATION_CHECK_MIN = "LOCATION_CHECK_MIN";
    /**
     * Preference keys for the last returned location. Values are written with
     * Float/Double.toString and parsed back with valueOf, defaulting to "0" when a key is missing.
     */
    public static final String KEY_LAST_ACCURACY = "lastAccuracy";
    public static final String KEY_LAST_ALTITUTE = "lastAltitute";
    public static final String KEY_LAST_LATTITUTE = "lastLatitude";
    public static final String KEY_LAST_LONGTITUTE = "lastLongitude";

    /**
     * Obtained once in onCreate; initLocations registers this listener with it and onPause
     * unregisters it.
     */
    private LocationManager mLocationManager;

    /**
     * Latest fix from onLocationChanged, or the last-known or saved location picked in the inform
     * dialog. When it is null, returnLocation writes no result.
     */
    private Location mLocation;

    /**
     * A fix whose accuracy is <= this positive value is returned at once. A value of 0 means a fix
     * is never returned automatically, so updates keep refining until the user presses capture.
     */
    private double mGpsMaxError = MAX_ERROR;
    /**
     * Delay in seconds between an inaccurate fix and revealing the progress dialog's capture and
     * wait buttons.
     */
    private int mGpsSecondsPromtUser = SECOND_PROMT_USER;
    /**
     * The three dialog fields are assigned in onCreateDialog; onPause checks which one is showing
     * to update mCurrentDlg.
     */
    private ProgressDialog mLocationDialog;
    private AlertDialog mTimeoutDialog;
    private AlertDialog mInformDialog;

    /**
     * Dialog ids handled by onCreateDialog and passed to showDialog and removeDialog.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int TIMEOUT_DIALOG = 2;
    private static final int INFORM_DIALOG = 3;

    /**
     * Key listener shared by all three dialogs. Returning true consumes the search key so it
     * cannot dismiss them; every other key returns false and gets default handling.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Do not dismiss the dialog when clicking the search key.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            }
            return false;
        }
    };

    /**
     * Three-minute timeout, handed across configuration changes through
     * onRetainNonConfigurationInstance. When it finishes, the progress dialog is replaced by the
     * timeout dialog.
     */
    private CountDownTimer mCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // common layout
        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.empty_layout);
        CommonUtils.getInstance().setdoFormsTitle(this,
                getString(R.string.get_location));
        // find a location manager
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Reuse the timer object retained by the previous instance across a configuration change;
        // this is null on first launch.
        mCounter = (CountDownTimer) getLastNonConfigurationInstance();
        if (mCounter == null) {
            // 3 * 60 * 1000 = 180000 ms in total with one-second ticks. onTick does nothing, so
            // only onFinish matters.
            mCounter = new CountDownTimer(3 * 60 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Show message:
                    removeDialog(PROGRESS_DIALOG);
                    // Reached only after three minutes without a location update, because each
                    // update cancels the counter.
                    showDialog(TIMEOUT_DIALOG);
                }
            };
        }

        // Restore the dialog that was showing before recreation; a fresh start begins with the
        // progress dialog.
        final Object data = savedInstanceState;
        if (data != null) {
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        } else {
            mCurrentDlg = PROGRESS_DIALOG;
        }

        Log.i(TAG, "onCreate mCurrentDlg " + mCurrentDlg);

        CommonUtils.getInstance().setSensorOrientation(this, false);

        if (getIntent() != null) {

            // Only negative thresholds are replaced. Zero is kept, and onLocationChanged then
            // never returns a fix by itself.
            mGpsMaxError = getIntent().getDoubleExtra(KEY_MAXIMUM_ERROR,
                    MAX_ERROR);
            if (mGpsMaxError < 0) {
                mGpsMaxError = MAX_ERROR;
            }
            
            Bundle bundle = getIntent().getExtras();
            if(bundle != null)
            {
                // The extra's runtime type picks the matching getter. A Double is truncated, so
                // 7.9 becomes 7 seconds; any other type keeps the default.
                Object obj = bundle.get((KEY_SECONDS_PROMT_USER));
                if(obj instanceof Integer)
                {
                    mGpsSecondsPromtUser = getIntent().getIntExtra(
                            KEY_SECONDS_PROMT_USER, SECOND_PROMT_USER);
                }
                else if(obj instanceof Double)
                {
                    double db = getIntent().getDoubleExtra(
                            KEY_SECONDS_PROMT_USER, SECOND_PROMT_USER);
                    mGpsSecondsPromtUser = (int) db;
                }
                // A negative delay, e.g. -1, reverts to SECOND_PROMT_USER (5).
                if (mGpsSecondsPromtUser < 0) {
                    mGpsSecondsPromtUser = SECOND_PROMT_USER;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: this runs the first time an id is shown, and removeDialog
        // discards the instance so the next showDialog builds it again.
        switch (id) {
            case PROGRESS_DIALOG:
                // BUTTON1, BUTTON2 and BUTTON3 are the positive, negative and neutral buttons,
                // used here as capture, wait and cancel. The runnable in onLocationChanged reveals
                // the positive and negative ones.
                mLocationDialog = new ProgressDialog(this);
                DialogInterface.OnClickListener progressDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            // Capture calls returnLocation only when there is a fix and the
                            // threshold is 0 or not met. A fix within a positive threshold, or no
                            // fix at all, just finishes.
                            case DialogInterface.BUTTON1:
                                if (mLocation != null) {
                                    if (mGpsMaxError > 0
                                            && mLocation.getAccuracy() <= mGpsMaxError) {
                                        finish();
                                    } else {
                                        returnLocation(false);
                                    }
                                } else {
                                    finish();
                                }
                                break;
                            case DialogInterface.BUTTON3:
                                finish();
                                break;
                        }
                    }
                };
                // Not cancelable, so the back key cannot close it; the user leaves only through
                // its buttons.
                mLocationDialog.setCancelable(false);
                mLocationDialog.setIndeterminate(true);
                mLocationDialog.setTitle(getString(R.string.capturing_location));
                mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
                mLocationDialog.setButton(DialogInterface.BUTTON1,
                        getString(R.string.capture), progressDialogListener);
                // Wait has no dialog listener. Its View listener, set in onShow, replaces the
                // button's default click handling, so pressing it hides capture and wait again
                // without closing the dialog.
                mLocationDialog.setButton(DialogInterface.BUTTON2,
                        getString(R.string.gps_wait),
                        (DialogInterface.OnClickListener) null);
                mLocationDialog.setButton(DialogInterface.BUTTON3,
                        getString(R.string.cancel), progressDialogListener);
                mLocationDialog.setOnKeyListener(onKeyDialog);
                // A dialog's buttons can be looked up only once it is shown, so capture and wait
                // are hidden here. They stay hidden until a delayed reveal from onLocationChanged.
                mLocationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        mLocationDialog.getButton(DialogInterface.BUTTON1)
                        .setVisibility(View.GONE);

                        mLocationDialog.getButton(DialogInterface.BUTTON2)
                        .setVisibility(View.GONE);

                        mLocationDialog.getButton(DialogInterface.BUTTON2)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mLocationDialog.getButton(
                                        DialogInterface.BUTTON1).setVisibility(
                                                View.GONE);

                                mLocationDialog.getButton(
                                        DialogInterface.BUTTON2).setVisibility(
                                                View.GONE);
                            }
                        });
                    }
                });
                return mLocationDialog;

            case TIMEOUT_DIALOG:
                // Continue dismisses the timeout dialog, reopens the progress dialog and restarts
                // the full three-minute counter. Cancel finishes without setting a result.
                DialogInterface.OnClickListener timeoutDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                showDialog(PROGRESS_DIALOG);
                                if (mCounter != null)
                                    mCounter.start();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                break;
                        }
                    }
                };

                mTimeoutDialog = new AlertDialog.Builder(this).create();

                // The title comes from an inflated layout whose text view carries the problem
                // message.
                View view = View.inflate(this, R.layout.form_update_title, null);

                TextView txt_title = (TextView) view.findViewById(R.id.text);
                txt_title.setText(getString(R.string.gps_problem_msg));
                mTimeoutDialog.setCustomTitle(view);

                mTimeoutDialog.setCancelable(false);
                mTimeoutDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.gps_continue), timeoutDialogListener);

                mTimeoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel), timeoutDialogListener);

                mTimeoutDialog.setOnKeyListener(onKeyDialog);
                return mTimeoutDialog;

            case INFORM_DIALOG:
                // Shown when no provider is enabled; OK falls back to an older location and Cancel
                // leaves.
                mInformDialog = new AlertDialog.Builder(this).create();
                mInformDialog.setTitle(getString(R.string.gps_not_available));
                mInformDialog.setMessage(getString(R.string.use_last_location_msg));

                DialogInterface.OnClickListener informDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try every provider and stop at the first non-null last known
                                // fix. A SecurityException for one provider is printed and the
                                // loop moves on to the next.
                                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                List<String> providers = lm.getAllProviders();
                                for (String provider : providers) {
                                    try
                                    {
                                        if (lm.getLastKnownLocation(provider) == null) {
                                            continue;
                                        }
                                        mLocation = lm
                                                .getLastKnownLocation(provider);
                                        break;

                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // No provider had a fix, so rebuild one from the values saved by
                                // the last returnLocation. Missing keys parse "0", which gives
                                // accuracy 0.
                                if (mLocation == null) {
                                    SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                                            0);

                                    mLocation = new Location("gps");
                                    mLocation.setAccuracy(Float.valueOf(settings.getString(
                                            KEY_LAST_ACCURACY, "0")));
                                    mLocation.setAltitude(Double.valueOf(settings.getString(
                                            KEY_LAST_ALTITUTE, "0")));
                                    mLocation.setLatitude(Double.valueOf(settings.getString(
                                            KEY_LAST_LATTITUTE, "0")));
                                    mLocation.setLongitude(Double.valueOf(settings.getString(
                                            KEY_LAST_LONGTITUTE, "0")));

                                    // Positive accuracy is taken as the sign that real data was
                                    // saved. With the "0" defaults nothing is returned and the
                                    // activity just finishes.
                                    if (mLocation.getAccuracy() > 0) {
                                        if (mLocation != null) {
                                            returnLocation(false);
                                        } else {
                                            finish();
                                        }
                                    }

                                } else if (mLocation.getAccuracy() > 0) {
                                    if (mLocation != null) {
                                        returnLocation(false);
                                    } else {
                                        finish();
                                    }
                                }
                                // Finishes on every OK path. If returnLocation already ran, the
                                // result it set stays in place.
                                finish();

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel drops any fix and finishes without setting a result.
                                mLocation = null;
                                finish();
                                break;
                        }
                    }
                };
                mInformDialog.setCancelable(false);
                mInformDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.ok), informDialogListener);
                mInformDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel), informDialogListener);
                mInformDialog.setOnKeyListener(onKeyDialog);
                return mInformDialog;
        }
        // Any other id yields no dialog.
        return null;
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause mCurrentDlg: " + mCurrentDlg);
        // Stop updates while paused; onResume registers again through initLocations.
        mLocationManager.removeUpdates(this);

        // Checked in the order inform, timeout, progress. If more than one is showing, the last
        // match wins and is reopened on resume.
        if (mInformDialog != null && mInformDialog.isShowing()) {
            mCurrentDlg = INFORM_DIALOG;
        }
        if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
            mCurrentDlg = TIMEOUT_DIALOG;
        }
        if (mLocationDialog != null && mLocationDialog.isShowing()) {
            mCurrentDlg = PROGRESS_DIALOG;
        }
        Log.i(TAG, "onPause mCurrentDlg: " + mCurrentDlg);

        // Stopped while paused. initLocations calls start again, which runs a fresh three minutes.
        if (mCounter != null)
            mCounter.cancel();

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume mCurrentDlg: " + mCurrentDlg);
        // initLocations throws SecurityException when location permission is missing. Both fine
        // and coarse are then requested, and the answer arrives in onRequestPermissionsResult.
        try {
            initLocations();
        } catch (SecurityException e) {
            e.printStackTrace();
            requestPermissions(new String[] { ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_LOCATION);
            Log.i(TAG, "onResume requestPermissions ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION");
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(TAG, "onRequestPermissionsResult");

        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Finish only when both permissions are denied; either one is enough to retry. A
            // second SecurityException also finishes.
            if ((ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED)) {
                Log.i(TAG, "onRequestPermissionsResult finish 2");
                finish();
            } else {
                Log.i(TAG, "onRequestPermissionsResult PERMISSION_GRANTED");

                try {
                    initLocations();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.i(TAG, "onRequestPermissionsResult finish");
                    finish();
                }
            }
        }

    }

    /**
     * Registers for updates on every change (0 ms, 0 m) from whichever of GPS and network are
     * enabled, and switches to the inform dialog when neither is. It then shows mCurrentDlg and
     * starts the counter. If the manager is null, it does nothing.
     */
    void initLocations() {
        if (mLocationManager != null) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && mLocationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.i(TAG, "onResume GPS_PROVIDER & NETWORK_PROVIDER");
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, this);
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else if (mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i(TAG, "onResume GPS_PROVIDER ");
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, this);
            } else if (mLocationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.i(TAG, "onResume NETWORK_PROVIDER ");
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else {
                Log.i(TAG, "onResume GPS_PROVIDER & NETWORK_PROVIDER disabled !");
                // Overrides any restored dialog id, so resuming with both providers off always
                // shows the inform dialog.
                mCurrentDlg = INFORM_DIALOG;
            }
            showDialog(mCurrentDlg);
            // The counter also runs while the inform dialog is up; if it finishes, the timeout
            // dialog is shown.
            if (mCounter != null)
                mCounter.start();
        }
    }

    /**
     * Builds a two-button progress dialog into mLocationDialog without showing it: OK returns the
     * current fix and Cancel finishes.
     */
    private void setupLocationDialog() {
        mLocationDialog = new ProgressDialog(this);
        DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        returnLocation(false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };
        mLocationDialog.setCancelable(false);
        mLocationDialog.setIndeterminate(true);
        mLocationDialog.setTitle(getString(R.string.getting_location));
        mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
        mLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok), mDialogListener);

        mLocationDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), mDialogListener);

    }

    /**
     * Builds the same inform dialog as INFORM_DIALOG in onCreateDialog into mInformDialog without
     * showing it and without the search-key listener.
     */
    private void setupInformDialog() {
        mInformDialog = new AlertDialog.Builder(this).create();
        mInformDialog.setTitle(getString(R.string.gps_not_available));
        mInformDialog.setMessage(getString(R.string.use_last_location_msg));

        DialogInterface.OnClickListener informDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        List<String> providers = lm.getAllProviders();
                        for (String provider : providers) {
                            try {
                                // Same provider scan as the managed inform dialog: the first
                                // non-null last known fix wins.
                                if (lm.getLastKnownLocation(provider) == null) {
                                    continue;
                                }
                                mLocation = lm.getLastKnownLocation(provider);
                                break;
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }

                        if (mLocation == null) {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            mLocation = new Location("gps");

                            mLocation.setAccuracy(Float.valueOf(settings.getString(
                                    KEY_LAST_ACCURACY, "0")));
                            mLocation.setAltitude(Double.valueOf(settings.getString(
                                    KEY_LAST_ALTITUTE, "0")));
                            mLocation.setLatitude(Double.valueOf(settings.getString(
                                    KEY_LAST_LATTITUTE, "0")));
                            mLocation.setLongitude(Double.valueOf(settings.getString(
                                    KEY_LAST_LONGTITUTE, "0")));
                            // Only a positive saved accuracy is returned; finish follows either
                            // way.
                            if (mLocation.getAccuracy() > 0) {
                                returnLocation(false);
                            }

                        } else if (mLocation.getAccuracy() > 0) {
                            returnLocation(false);
                        }
                        finish();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mLocation = null;
                        finish();
                        break;
                }
            }
        };
        mInformDialog.setCancelable(false);
        mInformDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok), informDialogListener);
        mInformDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), informDialogListener);
    }

    /**
     * Puts the current fix into the starting intent, sets RESULT_OK, saves the fix to preferences
     * and finishes. With no fix it only finishes, leaving any result already set, or the default
     * canceled result.
     */
    private void returnLocation(boolean check_accuracy) {

        Intent i = null;

        if (mLocation != null) {
            i = getIntent();
            // Four space-separated values: latitude 12.5, longitude -3.25, altitude 100.0 and
            // accuracy 8.0 give "12.5 -3.25 100.0 8.0".
            i.putExtra(KEY_LOCATION_RESULT,
                    mLocation.getLatitude() + " " + mLocation.getLongitude()
                    + " " + mLocation.getAltitude() + " "
                    + mLocation.getAccuracy());
            i.putExtra(KEY_LOCATION_CHECK_MIN, false);

            setResult(RESULT_OK, i);

            // Saved so the inform dialog can fall back to this location when no provider has a
            // last known fix.
            SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            Log.i(TAG,
                    "LOCATION_RESULT"
                            + mLocation.getLatitude()
                            + " "
                            + mLocation.getLongitude()
                            + " "
                            + mLocation.getAltitude()
                            + " "
                            + mLocation.getAccuracy());

            editor.putString(KEY_LAST_ACCURACY,
                    Float.toString(mLocation.getAccuracy()));
            editor.putString(KEY_LAST_ALTITUTE,
                    Double.toString(mLocation.getAltitude()));
            editor.putString(KEY_LAST_LATTITUTE,
                    Double.toString(mLocation.getLatitude()));
            editor.putString(KEY_LAST_LONGTITUTE,
                    Double.toString(mLocation.getLongitude()));

            // Commit the edits!
            editor.commit();

        }
        // Finishes whether or not a fix existed.
        finish();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called on the main thread for every update from either registered provider.
        Log.i(TAG, "onLocationChanged: accuracy = " + location.getAccuracy()
                + ", mGpsMaxError = " + mGpsMaxError);
        try {
            // Any update stops the timeout; it is not restarted here, so after one fix only a
            // resume or the Continue button can run it again.
            if (mCounter != null)
                mCounter.cancel();
            mLocation = location;
            if (mLocationDialog != null) {
                mLocationDialog
                        .setMessage(getString(R.string.location_accuracy,
                                String.format("%.1f", location.getAccuracy())));
            }
            // If the error threshold is 0 or not yet met, keep refining and show
            // the buttons after a delay. Otherwise return the location.
            if (mGpsMaxError == 0
                    || (mGpsMaxError > 0 && mLocation.getAccuracy() > mGpsMaxError)) {
                if (mLocationDialog != null) {
                    mLocationDialog.setTitle(getString(R.string.refining_location));

                    // Each inaccurate fix posts another reveal after mGpsSecondsPromtUser * 1000
                    // ms, e.g. 5 gives 5000 ms, and earlier posts are not cancelled. With
                    // threshold 20, accuracy 35 keeps refining while accuracy 12 is returned.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // getButton can fail if the dialog has been removed, so any exception
                            // is printed instead of propagated.
                            try {
                                mLocationDialog
                                        .getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setVisibility(View.VISIBLE);
                                mLocationDialog
                                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                                        .setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, mGpsSecondsPromtUser * 1000);
                }
            } else {
                // Accuracy is within a positive threshold: deliver the result and finish.
                returnLocation(true);
            }
        } catch (Exception ex) {
            // Any failure while handling an update is logged and the activity keeps waiting.
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Fires when any registered provider turns off, even if the other is still on. It stops the
     * counter, closes the timeout and progress dialogs and offers the last location.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (mCounter != null)
            mCounter.cancel();
        Log.i(TAG, "onProviderDisabled");
        if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
            removeDialog(TIMEOUT_DIALOG);
        }
        if (mLocationDialog != null && mLocationDialog.isShowing()) {
            removeDialog(PROGRESS_DIALOG);
        }
        showDialog(INFORM_DIALOG);
    }

    /**
     * Switches back to the progress dialog; the counter is not restarted here.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "onProviderEnabled");
        removeDialog(INFORM_DIALOG);
        showDialog(PROGRESS_DIALOG);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only AVAILABLE refreshes the accuracy text from the last fix; other statuses are
        // ignored.
        switch (status) {
            case LocationProvider.AVAILABLE:
                if (mLocation != null) {
                    mLocationDialog
                            .setMessage(getString(R.string.location_accuracy,
                                    String.format("%.1f", mLocation.getAccuracy())));
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Runs after onPause, which has already updated mCurrentDlg from whichever dialog was
        // visible.
        Log.i(TAG, "onSaveInstanceState mCurrentDlg " + mCurrentDlg);
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
    }

    /**
     * Hands the running counter to the next instance, which reads it back in onCreate with
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.i(TAG, "onRetainNonConfigurationInstance");
        return mCounter;
    }

    /**
     * The counter is cancelled even when it is being retained; the next instance's onResume starts
     * it again through initLocations.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mCounter != null)
            mCounter.cancel();
        mCounter = null;
        super.onDestroy();
    }
}
