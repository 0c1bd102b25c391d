/*
 * Locks the app behind a PIN screen and enforces a failed-attempt limit and an idle timeout.
 * lock() stores the calling context and, unless a lock is already under way, starts a host
 * activity that carries a new PinChecker; IdleChecker schedules lock() once the idle time passes.
 * On Sign In, onNext compares the entry with the PIN read from FileDbAdapter. A match runs the
 * time-in-activity action, marks the session checked and finishes the host. A mismatch stores the
 * try count and a reset time in private SharedPreferences, and at the limit the input is disabled
 * behind a one-second countdown.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.SendSupportLogActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.activities.doFormsEmptyFragment;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormListTitleView;
import com.renvorio.powereqmobile.android.R;

import java.io.Serializable;

import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

public class PinChecker extends EmptyBaseFragment implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Default idle timeout, already in milliseconds (300000); getIdleTime returns it unchanged
     * when parsing fails, while parsed custom values are minutes.
     */
    private static final int IDLE_TIME_DEFAULT = 5 * 60 * 1000; // ms
    /**
     * Default lockout length, already in milliseconds (900000); like the idle default, it skips
     * the minutes-to-ms conversion that parsed values get.
     */
    private static final int BLOCK_TIME_DEFAULT = 15 * 60 * 1000;
    /**
     * Default failure limit; with it, the fifth consecutive wrong PIN locks input.
     */
    private static final int MAX_TRY_DEFAULT = 5;
    /**
     * Prefs key for the epoch ms when the lockout ends; every mismatch sets it to now plus the
     * block time.
     */
    private static final String KEY_TIME_RESET = "PinCheckerResetTime";
    private static final String KEY_TIME_TRIED = "PinCheckerTriedTime";
    /**
     * Prefs key for consecutive failures; it is removed when the prefs are cleared after a correct
     * PIN or an expired lockout.
     */
    private static final String KEY_TRIED_COUNT = "PinCheckerCounter";
    private static final String HINT_DEFAULT = "Please enter your PIN";
    private static final String ALERT_MSG = "You have entered an incorrect PIN and exceeded the allowed number of failed attempts. If you do not have a PIN then please contact your companies Acme administrator.";
    public static final String TAG = "PinChecker";

    private TextView txtStatus;

    private TextView nextButton;
    /**
     * Together these gate Sign In through refreshSubmitButton: it is enabled only when lenAccepted
     * is true and limitLocked is false.
     */
    private boolean lenAccepted = false;
    private boolean limitLocked = false;

    private ProgressDialog waitingDialog;

    /**
     * Created lazily on the first lockout and drives the countdown; onDestroy empties it so that
     * no queued run touches a destroyed view.
     */
    private Handler handle;

    /**
     * Public names of the custom-text keys; the getters below pass these same literals to
     * CustomLayoutUtils.
     */
    public static final String PIN_CHECKER_LOCK_MSG = "errorMessage";
    public static final String PIN_CHECKER_HINT = "hint";
    public static final String PIN_CHECKER_IDLE_TIME = "activityTimeoutAfter";
    public static final String PIN_CHECKER_LOCK_TIME = "retryLockTime";
    public static final String PIN_CHECKER_MAX_TRY = "errorRetryTimes";
    public static final String PIN_CHECKER_REQUIRED = "isAskForPin";
    /**
     * Broadcast action for the time-in-activity step; initTimeInActivity and lock() set it to the
     * package name plus ".timeinactivity" before timeInActivity sends it.
     */
    public static String TIME_IN_ACTIVITY = ""; // will be overriden
    private static final String TIME_IN_ACTIVITY_DEFAULT = "userLeftOff";
    private static final String TIME_IN_ACTIVITY_FORMSCREEN = "formsScreen";
    private static final String TIME_IN_ACTIVITY_SPECIFIC_FORM = "specificForm";

    /**
     * isChecked is process-wide and becomes true after a correct PIN, which makes isPinRequired
     * return false; nothing in this class sets it back to false.
     */
    private static boolean isChecked;
    /**
     * Set by lock() and cleared in onDestroy, so repeated lock() calls open only one PIN screen at
     * a time.
     */
    private static boolean lockingFlag;
    /**
     * timeInActivity acts on this context, so lock() has to have stored it before a PIN can
     * succeed.
     */
    private static Context currentApp; // set in lock()

    /**
     * Cached after the first database read, so later attempts on the same screen skip the query.
     */
    private String mobilePin;

    /**
     * The host intent's "action_from" extra; it decides how back presses are handled and whether a
     * successful PIN reboots the app.
     */
    private String actionFrom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pin_checker, container, false);
        nextButton = (TextView) v.findViewById(R.id.next);
        nextButton.setText("Sign In");
        ((TextView) v.findViewById(R.id.pin))
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        // Sign In becomes possible at four or more characters; for example, "123"
                        // keeps the button disabled.
                        setLenAccepted(s.length() >= 4);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

        ViewGroup.LayoutParams lp = nextButton.getLayoutParams();
        // Clears the horizontal margins only when the params support margins; other layout types
        // are left as they are.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = ((ViewGroup.MarginLayoutParams) lp).rightMargin = 0;
        }

        ((FormListTitleView) v.findViewById(R.id.pin_title))
                .setCustomHint(getHint());

        // Hides the header controls, so the PIN is the only way past this screen.
        v.findViewById(R.id.header_button).setVisibility(View.GONE);
        v.findViewById(R.id.back).setVisibility(View.GONE);
        v.findViewById(R.id.cancel).setVisibility(View.GONE);
        v.findViewById(R.id.txt_title).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getView().setBackgroundColor(Color.TRANSPARENT);
        CustomLayoutUtils.getInstance().setWallpaper(mApp);

        actionFrom = mApp.getIntent().getStringExtra("action_from");

        // Restores a lockout stored by an earlier PIN screen: isTryingLimit may restart the
        // countdown, and its result disables or enables the input.
        setLimitLocked(isTryingLimit());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handle != null) {
            // Drops the queued countdown so that it cannot call getView() after destruction.
            handle.removeCallbacksAndMessages(null);
        }
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        // Clearing the flag lets the next lock() call open a new PIN screen.
        lockingFlag = false;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press (returns true) unless the screen was opened from
        // StartUpSignUpActivity, in which case the base's false is returned.
        return !StartUpSignUpActivity.class.getName().equals(actionFrom) ? true
                : super.onBackPressed();
    }

    @Override
    protected void onNext(View v) {
        final SharedPreferences prefs = getPrefs(mApp);
        final long current = System.currentTimeMillis();
        // Count that includes this attempt; it is stored only on a mismatch, so a stored 2 becomes
        // 3.
        final int tries = prefs.getInt(KEY_TRIED_COUNT, 0) + 1;
        // Read once so that the stored reset time and the countdown use the same duration.
        final int block = PinChecker.getBlockTime(mApp);

        SharedPreferences.Editor editor = prefs.edit();

        // Read mobile pin if it's not had value yet.
        if (StringUtils.isNullOrEmpty(mobilePin)) {
            FileDbAdapter db = new FileDbAdapter(mApp);
            db.open();
            Cursor c = db.fetchMobile();
            if (c == null) {
                Log.d(TAG,
                        "There is no mobile in database, please check again! This shouldn't be occured!");
                // Returns before editor.apply(), so this attempt is neither counted nor
                // timestamped.
                return;
            }
            mobilePin = c.getString(c
                    .getColumnIndex("pin"));
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                db.close();
            }
        }

        // Set tried time to now.
        editor.putLong(KEY_TIME_TRIED, current);

        TextView pinTxt = ((TextView) getView().findViewById(R.id.pin));
        String pin = pinTxt.getText().toString();
        // Exact string match; an empty entry cannot get here because the button needs four
        // characters.
        if (mobilePin.equals(pin)) {
            // Runs the configured post-unlock action against the context that called lock().
            timeInActivity();
            hideKeyboard(v);

            waitingDialog = ProgressDialog.show(mApp, "",
                    getString(R.string.please_wait), false, false);
            isChecked = true;
            onPinCheckedSuccess();
            // Android applies clear() before any puts on commit, so the count and reset time are
            // removed while the tried time written above stays.
            editor.clear();
            mApp.finish();
        } else {
            Log.d(TAG, "PIN Mismatch. Trying..." + tries);
            pinTxt.setText("");
            setStatus("Access has been denied please contact your company for more Information.");

            // Set tried count to what we expect.
            editor.putInt(KEY_TRIED_COUNT, tries);
            // Set reset limited tried time to now + block time.
            editor.putLong(KEY_TIME_RESET, current + block);
            checkLimitedTrying(v, tries, block);
        }
        // A single apply() persists the edits of either branch asynchronously.
        editor.apply();
    }

    /**
     * All three checks use contains on the same setting, so a value that holds several keywords
     * can satisfy more than one; an unset value matches only the default.
     */
    private static boolean isTimeInActivityDefault(Context context){
        return CustomLayoutUtils.getInstance()
                .getCustomText(context, "timeInActivity", PinChecker.TIME_IN_ACTIVITY_DEFAULT)
                .contains(PinChecker.TIME_IN_ACTIVITY_DEFAULT);
    }

    public static boolean isTimeInActivityFormScreen(Context context){
        return CustomLayoutUtils.getInstance()
                .getCustomText(context, "timeInActivity", PinChecker.TIME_IN_ACTIVITY_DEFAULT)
                .contains(PinChecker.TIME_IN_ACTIVITY_FORMSCREEN);
    }

    public static boolean isTimeInActivitySpecificForm(Context context){
        return CustomLayoutUtils.getInstance()
                .getCustomText(context, "timeInActivity", PinChecker.TIME_IN_ACTIVITY_DEFAULT)
                .contains(PinChecker.TIME_IN_ACTIVITY_SPECIFIC_FORM);
    }

    /**
     * Need to set an appropriate value (package name of current activity as string suffix) to this static variable.
     * @param context
     */
    public static void initTimeInActivity(Context context){
        // We need to make string variable unique to Time In Activity receiver
        PinChecker.TIME_IN_ACTIVITY = context.getPackageName() + ".timeinactivity";
        Log.d(TAG, "initTimeInActivity: " + PinChecker.TIME_IN_ACTIVITY);
    }

    private void timeInActivity(){
        String str = CustomLayoutUtils.getInstance()
                .getCustomText(currentApp, "timeInActivity",
                        TIME_IN_ACTIVITY_DEFAULT);
        Log.d(TAG, "timeInActivity: currentApp: " + currentApp.getClass().getName() + ", str:" + str);

        // The action runs only when scanning for saved forms is allowed and the setting is not the
        // default; otherwise it only logs.
        if (!CustomLayoutUtils.getInstance().isAllowedScanForOpenSavedForm(currentApp)) {
            Log.d(TAG, "timeInActivity do nothing:" + str);
        }else if(isTimeInActivityDefault(currentApp)){
            Log.d(TAG, "timeInActivity do nothing:" + str);
        }else{
            // A form screen saves and exits by itself, and no broadcast is sent in this branch.
            if(currentApp instanceof FormEntryActivity){
                FormEntryActivity form = (FormEntryActivity)currentApp;
                form.saveAndExitForTimeInActivity();

            }else if(currentApp instanceof NavBarStyleMainActivity){
                Intent fdIntent = new Intent(TIME_IN_ACTIVITY);
                currentApp.sendBroadcast(fdIntent);
            }else if(currentApp instanceof SearchActivity){
                Activity searchActivity = (Activity) currentApp;
                Activity parent = searchActivity.getParent();
                // Under NavBarStyleMainActivity the search screen stays open and only broadcasts;
                // otherwise it is finished first.
                if(parent instanceof NavBarStyleMainActivity){
                    Intent fdIntent = new Intent(TIME_IN_ACTIVITY);
                    currentApp.sendBroadcast(fdIntent);
                }else{
                    SearchActivity activity = (SearchActivity)currentApp;
                    activity.finish();
                    Intent fdIntent = new Intent(TIME_IN_ACTIVITY);
                    currentApp.sendBroadcast(fdIntent);
                }
            }else if( currentApp instanceof SendSupportLogActivity ||
                      currentApp instanceof TrackingSettings ||
                      currentApp instanceof PinEditActivity ||
                      currentApp instanceof PhoneNumberEditActivity ){
                // These settings-type screens are finished before the broadcast goes out.
                Activity activity = (Activity)currentApp;
                activity.finish();
                Intent fdIntent = new Intent(TIME_IN_ACTIVITY);
                currentApp.sendBroadcast(fdIntent);
            } else {
                Intent fdIntent = new Intent(TIME_IN_ACTIVITY);
                currentApp.sendBroadcast(fdIntent);
            }

            // Walks the parent chain for logging only and changes nothing.
            if(currentApp instanceof Activity){
                Activity currentAct = (Activity)currentApp;
                Activity parent = currentAct.getParent();
                while(parent != null){
                    Log.d(TAG, "timeInActivity: parent: " + parent.getClass().getName());
                    parent = parent.getParent();
                }
            }
        }
    }

    private void setLenAccepted(boolean accepted) {
        lenAccepted = accepted;

        refreshSubmitButton();
    }

    private void setLimitLocked(boolean locked) {
        limitLocked = locked;

        // Needs getView() to be non-null, so callers must run after onCreateView.
        View txtPin = getView().findViewById(R.id.pin);

        txtPin.setEnabled(!locked);
        txtPin.setFocusable(!locked);
        txtPin.setFocusableInTouchMode(!locked);

        if (!locked) {
            // The keyboard is requested only when unlocking; locking leaves it hidden.
            txtPin.requestFocus();

            InputMethodManager imm = (InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtPin, InputMethodManager.SHOW_IMPLICIT);
        }

        refreshSubmitButton();
    }

    private void checkLimitedTrying(View v, int tried, int block) {
        // If tried times exceeded the limit.
        if (tried >= PinChecker.getMaxTries(mApp)) {
            hideKeyboard(v);
            setLimitLocked(true);

            if (handle == null) {
                handle = new Handler();
            }

            // Removes any earlier countdown so that only one runnable ticks.
            handle.removeCallbacksAndMessages(null);
            handle.post(createTimer(block));
        }
    }

    private boolean isTryingLimit() {
        SharedPreferences prefs = getPrefs(mApp);
        int tried = prefs.getInt(KEY_TRIED_COUNT, 0);
        // A missing reset key reads as 0, which makes leftTime negative.
        long leftTime = prefs.getLong(KEY_TIME_RESET, 0) - System.currentTimeMillis();

        // Still locked when the count is at the limit and the reset time is not reached; the
        // countdown resumes from the time that remains.
        if (tried >= PinChecker.getMaxTries(mApp) && leftTime >= 0) {
            if (handle == null) {
                handle = new Handler();
            }
            handle.removeCallbacksAndMessages(null);
            handle.post(createTimer(leftTime));
            return true;
        } else if (leftTime < 0) {
            // commit() is synchronous, so the cleared state holds before onNext reads the count
            // again.
            prefs.edit().clear().commit();
        }
        return false;
    }

    private void setStatus(String msg) {
        if(txtStatus == null) {
            txtStatus = (TextView) getView().findViewById(R.id.status);
        }

        // A null or empty message hides the status line instead of showing blank space.
        if (StringUtils.isNullOrEmpty(msg)) {
            txtStatus.setVisibility(View.GONE);
        } else {
            txtStatus.setText(msg);
            txtStatus.setVisibility(View.VISIBLE);
        }
    }

    private Runnable createTimer(final long remainTimeInMilis) {
        return new Runnable() {
            // The lock message is read once, when the timer is built.
            private String lockMsg = PinChecker.getLockMsg(mApp);
            private int waitingTime = 0;

            @Override
            public void run() {
                // The first run is posted immediately with waitingTime at 0, and each later run
                // adds 1000 ms; for a 3500 ms lockout it shows 00:03, 00:02, 00:01 and 00:00, then
                // unlocks when waitingTime reaches 4000.
                if (remainTimeInMilis <= waitingTime) {
                    setStatus("");
                    handle.removeCallbacks(this);
                    // Clearing the prefs resets the count, so the next failure starts again from
                    // 1.
                    getPrefs(mApp).edit().clear().apply();
                    setLimitLocked(false);
                    return;
                }
                setStatus(lockMsg + String.format("\n\nYou may try again in %s", milis2String(remainTimeInMilis - waitingTime)));
                handle.postDelayed(this, 1000);
                waitingTime += 1000;
            }
        };
    }

    /**
     * Formats as zero-padded mm:ss with no cap on minutes; for example, 75000 gives "01:15" and
     * 6000000 gives "100:00".
     */
    private String milis2String(long milis) {
        long sec = milis / 1000;
        String s = ":" + (int) (sec % 60);
        if ((sec % 60) < 10) {
            s = ":" + "0" + (int) (sec % 60);
        }
        String m = sec / 60 + s;
        if (sec / 60 < 10) {
            m = "0" + m;
        }
        return m;
    }

    private void refreshSubmitButton() {
        if (nextButton != null) {
            boolean enable = lenAccepted && !limitLocked;
            nextButton.setEnabled(enable);
            nextButton.setTextColor(enable ? Color.WHITE : Color.LTGRAY);
        }
    }

    private void onPinCheckedSuccess() {
        if (StartUpSignUpActivity.class.getName().equals(actionFrom)) {
            CommonUtils.getInstance().reboot(mApp, null);
        }
    }

    private String getHint() {
        return CustomLayoutUtils.getInstance().getCustomText(mApp, "hint", HINT_DEFAULT);
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PinChecker.class.getName(),
                Context.MODE_PRIVATE);
    }

    private static String getLockMsg(Context ctx) {
        String msg = CustomLayoutUtils.getInstance().getCustomText(ctx, "errorMessage",
                ALERT_MSG);
        // Turns line-break tags such as <br>, <BR /> and < br/> into newlines for the plain-text
        // status view.
        msg = msg.replaceAll("<[ ]*[bB][rR][ ]*/{0,1}>", "\n");
        return msg;
    }

    /**
     * A custom value in minutes becomes milliseconds, so "10" gives 600000; a blank or non-numeric
     * value returns the millisecond default.
     */
    private static int getBlockTime(Context ctx) {
        String minus = CustomLayoutUtils.getInstance().getCustomText(ctx,
                "retryLockTime", "");
        int files;
        try {
            files = Integer.parseInt(minus.trim());
        } catch (NumberFormatException e) {
            files = BLOCK_TIME_DEFAULT;
            return files;
        }
        return files * 60 * 1000;
    }

    private static int getIdleTime(Context ctx) {
        String minus = CustomLayoutUtils.getInstance().getCustomText(ctx,
                "activityTimeoutAfter", "");
        int files;

        // For accounts that CommonUtils flags, its own timeout overrides the custom setting.
        if (CommonUtils.getInstance().isBayadaAccount(ctx)) {
            return CommonUtils.getInstance().getBayadaTimeOut(ctx);
        }

        try {
            files = Integer.parseInt(minus.trim());
        } catch (NumberFormatException e) {
            files = IDLE_TIME_DEFAULT;
            return files;
        }
        return files * 60 * 1000;
    }

    /**
     * The custom value is used as is, so "3" gives 3; a blank or non-numeric value falls back to
     * 5.
     */
    private static int getMaxTries(Context ctx) {
        String files = CustomLayoutUtils.getInstance().getCustomText(ctx,
                "errorRetryTimes", "");
        try {
            return Integer.parseInt(files.trim());
        } catch (NumberFormatException e) {
            return MAX_TRY_DEFAULT;
        }
    }

    /**
     * Flagged accounts require a PIN when their CommonUtils timeout is positive; all other
     * accounts use the "isAskForPin" setting, which defaults to false.
     */
    private final static boolean isPinRequiredEnabled(Context ctx) {
        if (CommonUtils.getInstance().isBayadaAccount(ctx)) {
            return CommonUtils.getInstance().getBayadaTimeOut(ctx) > 0;
        }

        return CustomLayoutUtils.getInstance().getCustomBoolean(ctx, "isAskForPin",
                false);
    }

    public final static boolean isPinRequired(Context ctx) {
        return !isChecked && isPinRequiredEnabled(ctx);
    }

    public final static void lock(Context context, final Intent it, int rc) {
        // Does nothing when PIN protection is off, so IdleChecker can call it freely.
        if (!isPinRequiredEnabled(context)) {
            return;
        }

        currentApp = context;

        // We need to make string variable unique to Time In Activity receiver
        TIME_IN_ACTIVITY = currentApp.getPackageName() + ".timeinactivity";

        Log.d(TAG, "Locked from " + context.getClass().getName() + ": " + !lockingFlag);

        // The stored context and action name are updated before this check, so a second call still
        // redirects timeInActivity to the newest context.
        if (lockingFlag) {
            return; // We already proceed lock action.
        }

        // Flagged accounts are logged out and rebooted instead of shown the PIN screen, and
        // lockingFlag stays unset.
        if (CommonUtils.getInstance().isBayadaAccount(context)) {
            Log.d(TAG, "Locked Contoso log out !");

            CommonUtils.getInstance().setLogout(context);
            CommonUtils.getInstance().logoutBayada(context);
            CommonUtils.getInstance().reboot(context, null);
            return;
        }
        lockingFlag = true;
        Intent lockIntent = new Intent(context, doFormsEmptyFragment.class);
        // PinChecker is Serializable so that it can travel as an intent extra under the host
        // activity's key.
        lockIntent.putExtra("com.renvorio.doforms.android.activities.doFormsEmptyFragment", new PinChecker());

        if (it != null) {
            // Copies the caller's extras, including the "action_from" value that onActivityCreated
            // reads.
            lockIntent.putExtras(it);
        }

        // A result is requested only for Activity contexts with a positive request code; the
        // two-argument overload passes 0 and so always uses startActivity.
        if (context instanceof Activity && rc > 0) {
            ((Activity) context).startActivityForResult(lockIntent, rc);
        } else {
            context.startActivity(lockIntent);
        }
    }

    public final static void lock(Context context, final Intent it) {
        lock(context, it, 0);
    }

    /**
     * A process-wide idle timer: each reset moves the pending lock() one idle period into the
     * future.
     */
    public static class IdleChecker {
        private static Handler idleHandle;
        private static Runnable idleChecker;
        private static Activity currentApp;

        public static void resetIdleChecker(Activity curApp) {
            if (!isPinRequiredEnabled(curApp)) {
                return;
            }

            if (idleHandle == null) {
                idleHandle = new Handler();
            }

            if (idleChecker == null) {
                // One runnable is created and reused so that removeCallbacks can always find the
                // pending one.
                idleChecker = new Runnable() {

                    @Override
                    public void run() {
                        PinChecker.lock(currentApp, null);
                    }
                };
            }

            if (curApp.getParent() != null) {
                // When the activity has a parent and one is already tracked, it returns without
                // rescheduling.
                if (currentApp != null) {
                    return; // will not reset idle time for child activities.
                }
                currentApp = curApp.getParent();
                Log.d(TAG, "The first time to check idle: "
                        + currentApp.getClass().getName());
            }

            // Removing before posting keeps a single pending lock; with the default, every reset
            // restarts a 300000 ms wait.
            idleHandle.removeCallbacks(idleChecker);
            currentApp = curApp;
            idleHandle.postDelayed(idleChecker, PinChecker.getIdleTime(curApp));

        }

        public static void stopIdleChecker() {
            // Does nothing until resetIdleChecker has created the handler and runnable; afterwards
            // it cancels the pending lock and forgets the activity.
            if (idleHandle != null && idleChecker != null) {
                idleHandle.removeCallbacks(idleChecker);
                currentApp = null;
            }
        }
    }
}
