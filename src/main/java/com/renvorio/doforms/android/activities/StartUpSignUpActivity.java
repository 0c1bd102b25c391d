/*
 * Runs the app's start-up and sign-up sequence before the main menu opens. onStart requests
 * runtime permissions if needed and then calls init. init checks storage and camera, reads the
 * stored mobile record, and branches to the PIN lock, a sign-in screen, partner setup, a
 * slideshow, white-label download or startApplication. Setup screens chain through
 * startActivityForResult and onActivityResult, keyed by the *_SCR request codes. A registered user
 * runs FormSynchronizerTask, then ServerNoticeTask, then the app-version check, and ends in
 * moveToMainMenu. Dialogs are numeric ids built in onCreateDialog from mArrResult and
 * mArrNoticeResult, and the static bLaunched flag lets only one launcher-started instance proceed.
 */
package com.renvorio.doforms.android.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.listeners.DownloadFileListener;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.popup.CustomDialog;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.doFormsHeader;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.MobileSettings;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Implements both task listener interfaces, so FormSynchronizerTask calls back progressFormUpdate,
 * progressRecordUpdate, progressLookupUpdate and downloadingComplete on this activity, and
 * ServerNoticeTask calls back updateComplete.
 */
public class StartUpSignUpActivity extends doFormsActivity implements
		FormAndRecordDownloaderListener, ServerNoticeListener {

	/**
	 * The same string also serves as an intent extra key, holding the "mobileupdate" flag for
	 * moveToMainMenu, and as a default-preferences marker key that makes the use_gcm enforcement
	 * run once.
	 */
	private final String logTag = "StartUpSignUpActivity";

	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult. They
	 * share a number space with each other but not with the dialog ids or the mState values below.
	 */
	private static final int DEMO_WELCOME_ACTIVITY = 1001;

	private static final int WHATS_NEW_ACTIVITY = 1000;

	/**
	 * SCREEN_STATE_START and SCREEN_STATE_SETUP are the only values mState takes.
	 * SCREEN_STATE_SETUP equals SETUP_OPTIONS_SCR numerically, but the two are never compared with
	 * each other.
	 */
	private static final int SCREEN_STATE_START = 0;

	private static final int TERMS_CONDITIONS_SCR = 1;

	private static final int WELCOME_SCR = 2;

	protected static final int SETUP_OPTIONS_SCR = 3;

	protected static final int BAYADA_SIGNIN_SCR = 6;

	protected static final int HUBTRUCK_SIGNIN_SCR = 7;

	private static final int SCREEN_STATE_SETUP = 3;

	/**
	 * Dialog id, not a request code, despite sitting among them. It is shown in place of the
	 * form-progress dialog whenever isBayadaAccount is true.
	 */
	private static final int UPDATE_BAYADA_PROGRESS = 16;

	private static final int MAIN_MENU_SCR = 4;

	private static final int SELECT_LANGUATE_SCR = 5;

	public static final String ACCEPT_EULA_PREFS_NAME = "AcceptEULA";

	public static final String KEY_ACCEPTED = "Accepted";

	/**
	 * Dialog ids for showDialog/onCreateDialog. All fifteen ids are distinct and none is 0,
	 * because mCurrentDlg uses 0 to mean that no deferred dialog is pending.
	 */
	private static final int PROGRESS_DIALOG = 1;

	private static final int NOTICE_RESULT_DIALOG = 4;

	private static final int UPDATE_INFORM_DIALOG = 3;

	private static final int ALERT_NO_INTERNET_DIALOG = 6;

	private static final int ALERT_NO_SD_CARD_DIALOG = 7;

	private static final int ALERT_UPDATE_FORM_FAILED_DIALOG = 8;

	private static final int UPDATE_FORM_PROGRESS_DIALOG = 9;

	private static final int ALERT_SKIP_DIALOG = 10;

	private static final int CANCEL_PROGRESS_DIALOG = 11;

	private static final int UPDATE_FORM_SIGNUP_PROCESS = 15;

	private static final int ALERT_NEW_APP_VER_DIALOG = 13;

	private static final int NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG = 14;

	private static final int NOTICE_PROGRESS_DIALOG = 5;

	private static final int UPDATE_FORM_PROGRESS_DIALOG_2 = 12;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in init. The phone, PIN and
	 * nickname use literal keys instead.
	 */
	private static final String KEY_PROGRESS_COUNT = "progresscount";

	private static final String KEY_PROGRESS_RECORD_COUNT = "progressrecordcount";

	private static final String KEY_PROGRESS_TOTAL = "progresstotal";

	private static final String KEY_PROGRESS_RECORD_TOTAL = "progressrecordtotal";

	private static final String KEY_SCREEN_STATE = "screenstate";

	private static final String KEY_RESULT = "key result";

	private static final String KEY_NOTICE_RESULT = "key notice result";

	private static final String KEY_CURRENT_DIALOG = "key current dialog";

	/**
	 * Dialog references are kept so the task progress callbacks can rewrite their title text while
	 * the dialogs are showing.
	 */
	private ProgressDialog mCancelProgressDialog;

	private ProgressDialog mProgressDialog;

	private AlertDialog mInformDialog;

	private String mMobileKey = "";

	private Dialog mAlertNoInternetDialog;

	private AlertDialog mAlertNoSdCardDialog;

	private Dialog mUpdateFormFailedDialog;

	private ServerNoticeTask mServerNoticeTask;

	private FormSynchronizerTask mFormSynchronizerTask;

	private ProgressDialog mProgressNoticeDialog;

	private AlertDialog mAlertNoticeDialog;

	private AlertDialog mSkipDialog;

	/**
	 * Filled from the stored mobile record, the intent extras (isSwitchPartner) or the activity
	 * preferences (isOldPartner), and forwarded to SetupOptionsActivity in the partner path.
	 */
	private String mPhoneNumber = "", mPIN = "", mNickname = "";

	/**
	 * Guards setupView so it starts the first setup screen only while mState is still
	 * SCREEN_STATE_START. Callers then move it to SCREEN_STATE_SETUP.
	 */
	private int mState = SCREEN_STATE_START;

	/**
	 * Stays true for a launcher or boot start, meaning an intent with an action. init and onResume
	 * clear it when the intent has no action. Many branches choose between going on to the main
	 * menu and simply finishing based on it.
	 */
	private boolean bStartUp = true;

	/**
	 * Form and record counters; progressRecordUpdate zeroes the form pair, so at most one pair is
	 * non-zero when createUpdateFormProgressDialog picks its title.
	 */
	private int mProgress = 0;

	private int mProgressTotal = 0;

	private int mRecordProgress = 0;

	private int mRecordProgressTotal = 0;

	private AlertDialog mAlertNewAppVerDialog;

	private AlertDialog mCameraAlertDialog;

	private ProgressDialog mUpdateFormProgressDialog;

	/**
	 * Result list from FormSynchronizerTask, with a code at index 0 and extra entries read by the
	 * dialogs. While it is null, buildView starts a fresh sync; once set, no new sync starts until
	 * it is cleared again.
	 */
	private ArrayList<String> mArrResult = null;

	/**
	 * Result list from ServerNoticeTask. Entry 0 is a code and entry 1 holds JSON text when entry
	 * 0 is "1".
	 */
	private ArrayList<String> mArrNoticeResult = null;

	/**
	 * Id of a dialog whose showing was deferred because the activity was paused. onResume shows it
	 * and resets the field to 0.
	 */
	private int mCurrentDlg = 0;

	/**
	 * Set in onPause and cleared in onResume. showDialogInPause reads it to decide whether to show
	 * a dialog now or defer it.
	 */
	boolean isPaused = false;

	/**
	 * Static, so it is shared by every instance in the process. The first launcher-started init
	 * sets it, later launcher-started instances finish themselves, and onDestroy of an instance
	 * with an action clears it.
	 */
	public static boolean bLaunched = false;

	protected boolean bSignup;

	/**
	 * Kept from onCreate because init does not run there; it runs later from onStart or from the
	 * permission result and needs the saved state then.
	 */
	private Bundle mSavedInstanceState = null;

	private static final int REQUEST_PERMISSION = 10001;
	/**
	 * Time at which the permission request was sent; onRequestPermissionsResult only logs the
	 * elapsed time since then.
	 */
	private long permTime;
	/**
	 * Acts only when the request code matches and the returned array has as many entries as the
	 * activity's permissions array. If everything is granted, or isAllRequiredToStart holds,
	 * start-up continues through init. Otherwise the app's system settings page opens and this
	 * activity finishes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(logTag, "onRequestPermissionsResult requestPermissions len:"+permissions.length);
		if (requestCode == REQUEST_PERMISSION && this.permissions.length == permissions.length) {
			tracePermissions();
			if (isAllPermit()) {
				init(mSavedInstanceState);
				App app = (App) getApplicationContext();
				app.startLogcat();
				if (ZebraActivity.isDataWedgeExist(this)) {
					app.copyProfileToDataWedge();
				}
			} else {
				long ellapse = System.currentTimeMillis() - permTime;
				Log.i(logTag, "onRequestPermissionsResult ellapse:"+ellapse);
				if (isAllRequiredToStart()) {
					init(mSavedInstanceState);
					App app = (App) getApplicationContext();
					app.startLogcat();
					if (ZebraActivity.isDataWedgeExist(this)) {
						app.copyProfileToDataWedge();
					}
				} else {
					// Opens the system application-details screen for this package so permissions
					// can be granted there. A toast explains why, and finish() ends start-up.
					Intent intent = new Intent();
					intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					Log.i(logTag, "onRequestPermissionsResult start Settings-Apps-doForms");
					startActivity(intent);
					Log.i(logTag, "onRequestPermissionsResult finish Activity");
					CommonUtils.getInstance().showCustomToast(StartUpSignUpActivity.this, getString(R.string.required_perm_to_start));
					finish();
				}
			}
		}
	}

	/**
	 * Runtime permissions exist only from API 23 (M), so older devices never ask. On newer ones
	 * the answer is the negation of isAllPermit after tracePermissions has run.
	 */
	protected boolean needForAskPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tracePermissions();
			return !isAllPermit();
		}
		return false;
	}
	/**
	 * The install counts as first when fetchMobile returns no rows. The nested finally closes the
	 * read-only adapter even if closing the cursor throws.
	 */
	protected boolean isFisrtInstall() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor cur = null;
		boolean res;
		try {
			cur = fda.fetchMobile();
			res = (cur.getCount() == 0);
		} finally {
			try {
				cur.close();
			} finally {
				fda.closeReadOnly();
			}
		}
		Log.i(logTag, "isFisrtInstall " + res);
		return res;
	}

	/**
	 * onStart runs every time the activity becomes visible, not only once, so the branches here
	 * decide whether init may run now.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(logTag, "onStart action"+getIntent().getAction());
		// Permissions are requested only for an intent with an action. init then runs from
		// onRequestPermissionsResult instead of from here.
		if (needForAskPermission() && getIntent().getAction() != null) {
			permTime = System.currentTimeMillis();
			Log.i(logTag, "onStart requestPermissions "+permTime);
			requestPermissions(permissions, REQUEST_PERMISSION);
		} else {
			// An already-launched instance started with an action does not re-run init. An
			// instance whose intent has no action falls to the else branch and runs init on every
			// onStart.
			if (bLaunched && getIntent().getAction() != null) {
				// Reads the flag that onActivityResult stores under the logTag key from the
				// "mobileupdate" result extra.
				boolean isTheFirstTimeOpenApplication = getIntent().getBooleanExtra(logTag, false);
				Log.d(logTag, "onStart isTheFirstTimeOpenApplication:"+isTheFirstTimeOpenApplication);
				if (!isTheFirstTimeOpenApplication && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
					final Handler handler = new Handler();
					// After 2 seconds, looks at up to 10 running tasks. Unless some task's top
					// activity is NavBarStyleMainActivity, it sends a back key down/up pair so
					// this activity handles back as if the user pressed it.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(logTag, "onStart dispatchKeyEvent");
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
							boolean bFound = false;
							ActivityManager.RunningTaskInfo rti;
							for (Iterator<ActivityManager.RunningTaskInfo> idx = taskInfo.iterator(); idx.hasNext(); ) {
								rti = idx.next();
								Log.i(logTag, "generateNotification numActivities:" + rti.numActivities + ", baseActivity:" + rti.baseActivity.getPackageName() + ", topActivity:" + rti.topActivity.getClassName());
								if ("com.renvorio.doforms.android.activities.NavBarStyleMainActivity".equals(rti.topActivity.getClassName())) {
									bFound = true;
									break;
								}
							}
							Log.d(logTag, "onStart dispatchKeyEvent bFound:" + bFound);
							if (!bFound) {
								// main menu is not on top: simulate a back press
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
							}
						}
					}, 2000);  //2 sec delay
				} else if (!isTheFirstTimeOpenApplication && Intent.ACTION_BOOT_COMPLETED.equals(getIntent().getAction())) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.d(logTag, "onStart BOOT_COMPLETED dispatchKeyEvent");
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
							boolean bFound = false;
							ActivityManager.RunningTaskInfo rti;
							for (Iterator<ActivityManager.RunningTaskInfo> idx = taskInfo.iterator(); idx.hasNext(); ) {
								rti = idx.next();
								Log.i(logTag, "generateNotification BOOT_COMPLETED numActivities:" + rti.numActivities + ", baseActivity:" + rti.baseActivity.getPackageName() + ", topActivity:" + rti.topActivity.getClassName());
								if ("com.renvorio.doforms.android.activities.NavBarStyleMainActivity".equals(rti.topActivity.getClassName())
										|| "com.renvorio.doforms.android.activities.FormEntryActivity".equals(rti.topActivity.getClassName())
									) {
									bFound = true;
									break;
								}
							}
							Log.d(logTag, "onStart BOOT_COMPLETED dispatchKeyEvent bFound:" + bFound);
							if (!bFound) {
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
								dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
							}
						}
					}, 500);  //0.5 sec delay
				}
			} else {
				init(mSavedInstanceState);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout and title are set here; start-up logic waits for init, called from
		// onStart or the permission callback, so it runs after permissions are settled.
		mSavedInstanceState = savedInstanceState;
		Log.i(logTag, "onCreate");
		if (CommonUtils.getInstance().isHubTruck(this)) {
			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.start_up_layout_2);
		} else {
			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.start_up_layout);
		}
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.start_up));

		findViewById(android.R.id.empty).setVisibility(View.GONE);

		// For the two model strings listed, a task containing only this activity whose intent has
		// no action gets ACTION_MAIN. init then takes the launcher branch instead of the in-app
		// branch.
		Vector<String> vhuaweiModels = new Vector<String>();
		vhuaweiModels.add("VM1A");
		vhuaweiModels.add("Pixel 2 XL");
		Log.i(logTag, "onCreate MODEL:"+Build.MODEL+", BRAND:"+Build.BRAND);
		if (vhuaweiModels.contains(Build.MODEL)) {
			// on these models a lone instance of this activity may start without an action: treat it as MAIN
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo rti: taskInfo) {
				Log.i(logTag, "onCreate numActivities:" + rti.numActivities +
						", Intent action:"+getIntent().getAction() +
						", baseActivity:" + rti.baseActivity.getPackageName() +
						", topActivity:" + rti.topActivity.getClassName());
				if (rti.topActivity.getClassName().equals(getClass().getName()) && getIntent().getAction() == null && rti.numActivities == 1) {
					getIntent().setAction(Intent.ACTION_MAIN);
					Log.i(logTag, "onCreate set Intent action:"+getIntent().getAction());
				}
			}
		}
	}

	/**
	 * init reads shared state (intent action, bLaunched, saved bundle, stored mobile record,
	 * preferences) and ends by starting exactly one next step: a dialog, another activity, a task,
	 * or startApplication. Several branches return early after starting theirs.
	 */
	protected void init(Bundle savedInstanceState) {
		Log.i(logTag, "init");

		Intent intent = this.getIntent();

		Log.i(logTag, "onCreate bLaunched 1: " + bLaunched);
		Log.i(logTag, "onCreate intent.getAction(): " + intent.getAction());
		// Passes the current bStartUp on to CommonUtils before the action check below possibly
		// switches it to false.
		CommonUtils.getInstance().setStartUp(bStartUp);

		// find out if this is main luncher
		if (intent.getAction() == null) {

			bStartUp = false;
			CommonUtils.getInstance().setStartUp(false);

			CommonUtils.getInstance().setdoFormsTitle(this, " ");

			this.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			doFormsHeader topHeader = (doFormsHeader) findViewById(R.id.top_header);
			if (topHeader != null) {
				topHeader.setVisibility(View.GONE);
			}
		} else {

			// Launcher branch: applies the branding color, hides the back button, shows the header
			// menu unless isBayadaAccount or isHubTruck holds, and sets a white background.
			CommonUtils.getInstance().getBrandingBannerColor(this);
			Button back = (Button) findViewById(R.id.header_button);
			if (back != null) {
				back.setVisibility(View.GONE);
			}

			View headerMenu = findViewById(R.id.header_menu);
			if (headerMenu != null
					&& !(CommonUtils.getInstance().isBayadaAccount(this) || CommonUtils
							.getInstance().isHubTruck(this))) {
				headerMenu.setVisibility(View.VISIBLE);
			}

			getWindow().setBackgroundDrawableResource(R.drawable.white);

			// Copies the current language setting, default "en", into a separate preferences file
			// named by KEY_LANGUAGE_CHANGED.
			String lang = PreferenceManager.
					getDefaultSharedPreferences(this).
					getString(ServerPreferences.KEY_LANGUAGE, "en");
			Log.i(logTag, "onCreate new KEY_LANGUAGE: " +	lang);
			SharedPreferences langPrefs = getSharedPreferences(
					ServerPreferences.KEY_LANGUAGE_CHANGED, MODE_PRIVATE);
			SharedPreferences.Editor langPrefsEdit = langPrefs.edit();
			langPrefsEdit.putString(ServerPreferences.KEY_LANGUAGE_CHANGED,
					lang);
			langPrefsEdit.commit();

			// A second launcher-started instance finishes at once. Clearing its action first keeps
			// its onDestroy from resetting bLaunched, which the running instance still owns.
			if (bLaunched) {
				intent.setAction(null);
				finish();
				Log.i(logTag, "onCreate finish.....");
				return;
			} else {
				bLaunched = true;
			}
		}
		Log.i(logTag, "onCreate bLaunched 2: " + bLaunched);

		// Restores fields that onSaveInstanceState wrote, so a recreated activity resumes the same
		// screen state, progress counts and task results.
		if (savedInstanceState != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");
			mState = savedInstanceState.getInt(KEY_SCREEN_STATE);
			mPhoneNumber = savedInstanceState.getString("phonenumber");
			mPIN = savedInstanceState.getString("pin");
			mNickname = savedInstanceState.getString("nickname");
			mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
			mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
			mRecordProgress = savedInstanceState
					.getInt(KEY_PROGRESS_RECORD_COUNT);
			mRecordProgressTotal = savedInstanceState
					.getInt(KEY_PROGRESS_RECORD_TOTAL);
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mArrNoticeResult = savedInstanceState
					.getStringArrayList(KEY_NOTICE_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		}

		// Start-up continues only when storage is available and has enough space. Otherwise the
		// no-SD-card dialog is shown, and only on a fresh create, because the framework restores
		// managed dialogs after recreation.
		if (FileUtils.isStorageAvailable() && FileUtils.isAvailableSDCardSize()) {
			// Without a ready camera, the configuration dialog replaces start-up unless
			// ZebraActivity.isDataWedgeExist is true. That dialog's OK button later resumes
			// routing.
			if ((!CommonUtils.getInstance().isCameraReady(this)) && !ZebraActivity.isDataWedgeExist(this)) {
				Log.i(logTag, "onCreate - Camera is not ready.");
				showDialog(NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG);
			} else {

				// one-time migration of the old auto-backup value 10 --> 60
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				// The marker key makes this migration run once per install. A stored value of "10"
				// becomes "60", any other value is left alone, and the marker is written in both
				// cases.
				if (!prefs.contains("Change-Auto-Backup-10-To-60")) {
					prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String autobackupSetting = prefs.getString(
							ServerPreferences.KEY_AUTO_BACKUP, "60");
					Long autobackupUoT = Long.valueOf(autobackupSetting);
					Log.i(logTag, "onCreate - Change-Auto-Backup-10-To-60 currSetting:" + autobackupUoT);
					if (autobackupUoT == 10) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(ServerPreferences.KEY_AUTO_BACKUP,
								"60");
						editor.commit();
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("Change-Auto-Backup-10-To-60", "SET");
					editor.commit();
				}

				// The device counts as registered when the mobile table has a row. The phone, PIN,
				// nickname and mobile key are then loaded into the fields.
				Cursor c = null;
				boolean isRegistered = false;
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();
				try {
					c = fda.fetchMobile();
					if (c.getCount() > 0) {
						startManagingCursor(c);
						mPhoneNumber = c.getString(c
								.getColumnIndex("phonenumber"));
						mPIN = c.getString(c.getColumnIndex("pin"));
						mNickname = c.getString(c
								.getColumnIndex("nickname"));
						mMobileKey = c
								.getString(c
										.getColumnIndex("mobilekey"));
						stopManagingCursor(c);
						isRegistered = true;
					} else {
						isRegistered = false;
					}
				} finally {
					try {
						c.close();
					} finally {
						fda.closeReadOnly();
					}
				}

				boolean bayadaAccount = CommonUtils.getInstance()
						.isBayadaAccount(this);
				// On a launcher start, a registered device whose PIN is required goes to
				// PinChecker.lock, tagged with this class name in "action_from", and this activity
				// finishes. This does not apply when isBayadaAccount holds.
				if (bStartUp && isRegistered
						&& PinChecker.isPinRequired(this) && !bayadaAccount) {

					Intent pinIntent= new Intent();
					pinIntent.putExtra("action_from", StartUpSignUpActivity.this.getClass().getName());
					PinChecker.lock(this, pinIntent);
					finish();
					return;
				} else if ((CommonUtils.getInstance().isLogout(this) || !isRegistered)
						&& bayadaAccount) {

					Intent intent2 = new Intent(StartUpSignUpActivity.this,
							BayadaSignInActivity.class);
					Log.d(logTag, "onActivityResult init BayadaSignInActivity");
					startActivityForResult(intent2, BAYADA_SIGNIN_SCR);
					return;
				}

				// isSwitchPartner is evaluated first and, when true, overwrites the phone and PIN
				// fields from the intent. Because of the short-circuit OR, isOldPartner then never
				// runs.
				boolean partner = isSwitchPartner();
				if (partner || isOldPartner()) {
					final Context ctx = this;
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// SetupOptionsActivity receives the stored or switched credentials
							// plus the partner name from this activity's intent, and replies as
							// SETUP_OPTIONS_SCR.
							Intent intent = new Intent(ctx,
									SetupOptionsActivity.class);
							intent.putExtra("pin",
									mPIN)
									.putExtra(
											"SignupPartnerInfo",
											true)
									.putExtra(
											"mobilekey",
											mMobileKey)
									.putExtra(
											"accountpartner",
											getIntent()
													.getStringExtra(
															"accountpartner"))
									.putExtra(
											"phonenumber",
											mPhoneNumber);
							startActivityForResult(intent,
									SETUP_OPTIONS_SCR);
						}
					};
					CustomDialog dialog =
									new CustomDialog(StartUpSignUpActivity.this)
											.setMessage(	getString(R.string.signup_help_partner_upgrade))
											.setPositiveButton(R.string.ok,	listener);
					dialog.setCancelable(false);
					// A switch goes straight to setup options by calling the listener directly. An
					// old partner account first sees the upgrade message and continues only on OK.
					if (partner) {
						listener.onClick(dialog, 0);
					} else {
						dialog.show();
					}
				} else {
					Log.i(logTag, "onCreate - isRegistered:" + isRegistered);
					if (isRegistered) {
						SharedPreferences prefs2 = PreferenceManager
								.getDefaultSharedPreferences(this);
						Log.i(logTag,
								"onCreate KEY_FORM_MENU :"
										+ prefs2.contains(ServerPreferences.KEY_FORM_MENU));
						// Writes a default of true for KEY_FORM_MENU only when the key is absent,
						// so a value the user already chose is kept.
						if (!prefs2.contains(ServerPreferences.KEY_FORM_MENU)) {
							SharedPreferences.Editor editor2 = prefs2.edit();
							editor2.putBoolean(ServerPreferences.KEY_FORM_MENU,
									isRegistered);
							editor2.commit();
							Log.i(logTag, "onCreate SET KEY_FORM_MENU default:"
									+ isRegistered);
						}
						SharedPreferences prefs3 = PreferenceManager
								.getDefaultSharedPreferences(this);
						// The logTag key marks that use_gcm has been forced on once. After that,
						// this block, including the GCMUtils registration call, is skipped.
						if (!prefs3.contains(logTag)) {
							Log.d(logTag,
									"Force to use GCM from this version...enforce once from this version");
							SharedPreferences.Editor editor3 = prefs3.edit();
							editor3.putBoolean("use_gcm", true);
							editor3.putBoolean(logTag, true);
							editor3.commit();
							GCMUtils.getRegistrationId(this);
						}

						SharedPreferences wsPrefs = getSharedPreferences(
								WebSlideShow.TAG, MODE_PRIVATE);
						// After an app update, the "What's New" slides are marked unseen and
						// chosen as the slide tag, so the check below shows them on this start.
						if(WebSlideShow.isAppUpdated(this)) {
							//Reset (whatsnew) intro slides 
							SharedPreferences.Editor wsPrefsEdit =  wsPrefs.edit();
							wsPrefsEdit.putBoolean(WebSlideShow.TAG+"#"+ "What's New", false);
							wsPrefsEdit.putString(WebSlideShow.TAG, "What's New");
							wsPrefsEdit.commit();
						}

						// Slide-set flags are stored as "<TAG>#<set name>". With no stored tag,
						// "Getting Started" is used.
						String slideTag = wsPrefs.getString(WebSlideShow.TAG, "Getting Started");
						
						// The slideshow interrupts start-up only on a launcher start when its set
						// is unseen. Its result, WHATS_NEW_ACTIVITY, resumes with
						// startApplication(true).
						if (WebSlideShow.SHOW_ON_START 
							&& bStartUp 
							&& !wsPrefs.getBoolean(WebSlideShow.TAG+"#"+slideTag, false)) {
							Intent wsIntent = new Intent(this, WebSlideShow.class);
							wsIntent.putExtra(WebSlideShow.TAG, slideTag);
							startActivityForResult(wsIntent, WHATS_NEW_ACTIVITY);
							return;
						}
					} else if (CommonUtils.getInstance().isWhiteLabel(this)){
						fetchWhiteLabelInfo();
						return;
					}
					startApplication(isRegistered);
				}
			}
		} else {
			if (savedInstanceState == null) {
				Log.i(logTag, "onCreate - show no sd card dialog");
				showDialog(ALERT_NO_SD_CARD_DIALOG);
			}
		}
	}

	/**
	 * With internet, a registered and logged-in device syncs through buildView; otherwise the
	 * setup screens start once. Without internet, a fresh start either skips to the main menu or
	 * shows the no-internet dialog.
	 */
	private void startApplication(boolean isRegistered) {
		if (CommonUtils.getInstance().isInternetReady(this)) {
			if (isRegistered && !CommonUtils.getInstance().isLogout(this)) {
				buildView();
			} else {
				if (mState == SCREEN_STATE_START) {
					setupView();
					mState = SCREEN_STATE_SETUP;
				}
			}
		} else {
			// Skipped after recreation, since any dialog shown earlier is restored by the
			// framework.
			if (mSavedInstanceState == null) {
				boolean checkForUpdatesOnStartup = MobileSettings
						.isCheckForUpdatesOnStartup(this);
				boolean canCheckForUpdates = MobileSettings
						.canCheckForUpdates(this);
				boolean skipAutoUpdate = false;
				// The non-short-circuit | gives the same result as ||: a false value for either
				// setting marks auto-update as skipped. For example, check-on-startup true with
				// can-check false gives skipAutoUpdate true.
				if (!checkForUpdatesOnStartup | !canCheckForUpdates) {
					skipAutoUpdate = true;
				}

				Log.i(logTag, "buildView: Skip auto-update = " + skipAutoUpdate + " bStartUp = " + bStartUp);
				if (bStartUp && skipAutoUpdate) {
					Log.i(logTag, "onCreate - Skip auto-update on startup");
					moveToMainMenu();
				} else {
					Log.i(logTag, "onCreate - show no internet dialog");
					showDialog(ALERT_NO_INTERNET_DIALOG);
				}
			}
		}
	}

	/**
	 * Detects a partner account from a fixed table of three number/PIN pairs, or from credentials
	 * stored earlier in this activity's own preferences. When it returns true, the intent carries
	 * an "accountpartner" extra for SetupOptionsActivity.
	 */
	private boolean isOldPartner() {

		try {
			int vc = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			// Installs with versionCode below 100 are never treated as partners.
			if (vc < 100) {
				Log.d(logTag, "Too old version: " + vc);
				return false;
			}
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
			return false;
		}

		Intent intent = this.getIntent();
		String[][] vaccounts = {{"5550100101","0101"},
				{"5550100202", "0202"},
				{"5550100303","0303"}};

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// With no phone or PIN in memory, the values stored in the activity preferences are
		// loaded. These assignments remain even when the method then returns false.
		if (StringUtils.isNullOrEmpty(mPhoneNumber)
				|| StringUtils.isNullOrEmpty(mPIN)) {

			mPhoneNumber = prefs.getString("phonenumber",
					null);
			mPIN = prefs.getString("pin", null);
			mMobileKey = prefs.getString("mobilekey", null);

			if (!(StringUtils.isNullOrEmpty(mPhoneNumber) || StringUtils
					.isNullOrEmpty(mPIN))) {
				intent.putExtra(
						"accountpartner",
						prefs.getString(
								"accountpartner", null));
				return true;
			}
		} else {
			// With credentials in memory, a table match fills a missing partner name from the
			// preferences and saves all four values. A later start with empty fields then succeeds
			// through the first branch.
			String accountpartner = intent.getStringExtra("accountpartner");

			for (String[] ac : vaccounts) {
				if (ac[0].equals(mPhoneNumber)
						&& ac[1].equals(mPIN)) {

					if (StringUtils
							.isNullOrEmpty(accountpartner)) {
						accountpartner = prefs.getString("accountpartner",
								null);
						intent.putExtra("accountpartner", accountpartner);

					}
					prefs.edit()
							.putString(
									"phonenumber",
									mPhoneNumber)
							.putString("pin", mPIN)
							.putString("mobilekey",
									mMobileKey)
							.putString("accountpartner", accountpartner)
							.commit();

					return true;

				}
			}
		}
		return false;
	}
	
	/**
	 * True only when the intent carries an "accountpartner" extra plus non-empty "phonenumber" and
	 * "pin" extras. It copies those two into the fields.
	 */
	private boolean isSwitchPartner() {

		Intent intent = this.getIntent();
		
		String phoneNumber = intent
				.getStringExtra("phonenumber");
		String pin = intent
				.getStringExtra("pin");

		if (intent.hasExtra("accountpartner")
				&& !StringUtils.isNullOrEmpty(phoneNumber)
				&& !StringUtils
						.isNullOrEmpty(pin)) {
		
			mPhoneNumber = phoneNumber;
			mPIN = pin;

			// Removing the two extras consumes them, so a later call on the same intent returns
			// false. The "accountpartner" extra stays for SetupOptionsActivity.
			intent.removeExtra("phonenumber");
			intent.removeExtra("pin");
			
			return true;
		}
		return false;
	}

	/**
	 * Chooses the first setup screen from mState. SCREEN_STATE_SETUP opens WelcomeActivity.
	 * Otherwise the phone is cleared and SelectLanguageActivity opens, or SetupOptionsActivity
	 * when SignupProcessActivity.NEW_PROCESS is set.
	 */
	private void setupView() {
		Class cls = SelectLanguageActivity.class;
		int requestCode = SELECT_LANGUATE_SCR;
		if (mState == SCREEN_STATE_SETUP) {
			cls = WelcomeActivity.class;
			requestCode = WELCOME_SCR;
		} else {
			mPhoneNumber = "";
			if (SignupProcessActivity.NEW_PROCESS) {
				cls = SetupOptionsActivity.class;
				requestCode = SETUP_OPTIONS_SCR;
			}
		}

		Intent i = new Intent(getApplicationContext(), cls);
		startActivityForResult(i, requestCode);
	}

	/**
	 * bIntro forces a real sync, with no shortcut to the main menu. Callers pass true after a
	 * sign-up or sign-in result and false for an ordinary registered start.
	 */
	private void buildView(boolean bIntro) {

		boolean checkForUpdatesOnStartup = MobileSettings
				.isCheckForUpdatesOnStartup(this);
		boolean canCheckForUpdates = MobileSettings.canCheckForUpdates(this);
		boolean skipAutoUpdate = false;
		if (!checkForUpdatesOnStartup | !canCheckForUpdates) {
			skipAutoUpdate = true;
		}

		// Force update when google Map key is null
		if (StringUtils.isNullOrEmpty(CustomLayoutUtils.getInstance()
				.getGoogleMapKey(StartUpSignUpActivity.this))) {
			Log.i(logTag,
					"buildView: Force update due to Google Map Key is null");
			skipAutoUpdate = false;
		}

		Log.i(logTag, "buildView: Skip auto-update = " + skipAutoUpdate + " FirstRun = " + bIntro + " bStartUp = " + bStartUp);

		// Shortcut to the main menu only when all of these hold: not intro, launcher start,
		// auto-update skipped, and not a demo account. A boot start always takes the shortcut,
		// whatever the settings.
		if (!bIntro && bStartUp && skipAutoUpdate && !DemoWelcomeActivity.isDemoAccount(this)) {
			moveToMainMenu();
			return;
		} else if ("android.intent.action.BOOT_COMPLETED".equals(getIntent().getAction())) {
			Log.i(logTag, "buildView - Skip auto-update on startup due to ACTION_BOOT_COMPLETED");
			moveToMainMenu();
			return;
		}
		// After a configuration change, the retained object is whichever task
		// onRetainNonConfigurationInstance returned. It is reattached below instead of starting a
		// second task.
		final Object data = getLastNonConfigurationInstance();
		// A new sync starts only when nothing was retained and no result is held. If a result
		// exists but no task, nothing new starts here.
		if (data == null && mArrResult == null) {

			Log.i(logTag, "buildView null !");
			mFormSynchronizerTask = (FormSynchronizerTask) data;
			if (CommonUtils.getInstance().isBayadaAccount(this)) {
				showDialog(UPDATE_BAYADA_PROGRESS);
			} else {
				showDialog(UPDATE_FORM_PROGRESS_DIALOG);
			}
			// execute form sync task
			mFormSynchronizerTask = new FormSynchronizerTask();
			mFormSynchronizerTask.setSynchronizerListener(this);
			mFormSynchronizerTask.setGlobalContext(this);
			mFormSynchronizerTask
					.setDownloadServer("https://app-server.example/formList");
			boolean bDemoAccount = DemoWelcomeActivity.isDemoAccount(this);
			mFormSynchronizerTask.setGlobalDemoAccount(bDemoAccount);
			mFormSynchronizerTask.setStartup(bStartUp);
			// A demo sync is limited to one project: the intent's "selectedProject", else
			// "lastSelectedProject" from the FirstStartPress preferences, else no list at all.
			if (bDemoAccount) {
				Log.i(logTag, "buildView: isGlobalDemoAccount = "
						+ bDemoAccount);
				String projectId = this.getIntent().getStringExtra("selectedProject");
				if (projectId != null && !projectId.equals("")) {
					List<String> projectIdList = new ArrayList<String>();
					projectIdList.add(projectId);
					mFormSynchronizerTask.setProjectList(projectIdList);
				} else {
					SharedPreferences prefs = getSharedPreferences("FirstStartPress", 0);
					String lastSelectedProject = prefs.getString("lastSelectedProject", "");
					if (lastSelectedProject != null && !lastSelectedProject.equals("")) {
						List<String> projectIdList = new ArrayList<String>();
						projectIdList.add(lastSelectedProject);
						mFormSynchronizerTask.setProjectList(projectIdList);
					} else {
						mFormSynchronizerTask.setProjectList(null);
					}
				}
			}

			mFormSynchronizerTask.execute();
		} else {
			// Points the retained task's callbacks at this new instance, so progress and
			// completion reach the current dialogs.
			if (data instanceof FormSynchronizerTask) {
				Log.i(logTag, "buildView mFormSynchronizerTask !");
				mFormSynchronizerTask = (FormSynchronizerTask) data;
				mFormSynchronizerTask.setSynchronizerListener(this);
			} else if (data instanceof ServerNoticeTask) {
				Log.i(logTag, "buildView mServerNoticeTask !");
				mServerNoticeTask = (ServerNoticeTask) data;
				mServerNoticeTask.setServerNoticeListener(this);
			}
		}
	}

	private void buildView() {
		buildView(false);
	}

	/**
	 * Writes the same keys init reads back. Its string results may be null, and init restores them
	 * as null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SCREEN_STATE, mState);
		outState.putString("phonenumber", mPhoneNumber);
		outState.putString("pin", mPIN);
		outState.putString("nickname", mNickname);
		outState.putInt(KEY_PROGRESS_COUNT, mProgress);
		outState.putInt(KEY_PROGRESS_RECORD_COUNT, mRecordProgress);
		outState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
		outState.putInt(KEY_PROGRESS_RECORD_TOTAL, mRecordProgressTotal);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putStringArrayList(KEY_NOTICE_RESULT, mArrNoticeResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}

	/**
	 * Handles results in two stages. MAIN_MENU_SCR, DEMO_WELCOME_ACTIVITY and WHATS_NEW_ACTIVITY
	 * are checked first, and the last two return early. Then a cancelled result exits, and any
	 * other result is routed by its "action" extra and the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		Log.d(logTag,  String.format("request:%d result:%d data:%s",
				requestCode, resultCode, ((intent == null) ? "null" : intent.getExtras())));

		// Returning from the main menu after sign-out restarts setup: BayadaSignInActivity when
		// isBayadaAccount holds, else setupView. Setting mState to START first makes setupView
		// open the language or options screen, and SETUP afterwards blocks a repeat.
		if (requestCode == MAIN_MENU_SCR) {
			boolean bSignOutSuccess = CommonUtils.getInstance().isLogout(this);
			if (bSignOutSuccess) {
				mState = SCREEN_STATE_START;

				if (CommonUtils.getInstance().isBayadaAccount(this)) {
					this.mArrResult = null;
					Intent intent2 = new Intent(StartUpSignUpActivity.this,
							BayadaSignInActivity.class);
					Log.d(logTag,
							"onActivityResult startActivityForResult BayadaSignInActivity");
					startActivityForResult(intent2, BAYADA_SIGNIN_SCR);
				} else {
					setupView();
				}

				mState = SCREEN_STATE_SETUP;
				return;
			}

			// android.R.id.empty is shown only after a main-menu return without logout and hidden
			// for other routed results. The result then falls through to the generic handling.
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

		} else if (requestCode == DEMO_WELCOME_ACTIVITY) {
			moveToMainMenu();
			return;

		} else if (requestCode == WHATS_NEW_ACTIVITY) {
			startApplication(true);
			return;
		} else {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}

		// A cancelled result from any screen finishes and calls exitdoForms. OutOfMemoryError and
		// other exceptions from the exit are only logged, so the activity still ends.
		if (resultCode == RESULT_CANCELED) {
			finish();
			try {
				Log.i(logTag, "onActivityResult requestCode: " + requestCode
						+ ", resultCode: " + resultCode);
				CommonUtils.getInstance().exitdoForms();

			} catch (OutOfMemoryError err) {
				Log.e(logTag, "onActivityResult OutOfMemoryError: ");
				err.printStackTrace();
			} catch (Exception e) {
				Log.e(logTag, "onActivityResult Exception: ");
				e.printStackTrace();
			}
			return;

		} else {
			// The result's "action" extra chooses the step. "cancel_back" always finishes, and the
			// other values are read per screen below.
			String action = intent.getStringExtra("action");
			if ("cancel_back".equals(action)) {
				finish();
				return;
			} else {
				switch (requestCode) {
				case WELCOME_SCR: {
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(),
								SetupOptionsActivity.class);
						startActivityForResult(i, SETUP_OPTIONS_SCR);
					}
					break;
				}
				// SETUP_OPTIONS_SCR: "action_back" returns to language selection, "next_back"
				// starts the sync, and "retry" reruns setupView.
				case SETUP_OPTIONS_SCR: {

					if ("action_back".equals(action)) {
						Intent i = new Intent(this,
								SelectLanguageActivity.class);
						startActivityForResult(i, SELECT_LANGUATE_SCR);
						break;
					}

					if ("next_back".equals(action)) {


						// The sign-up flags from the result are copied onto this activity's own
						// intent, or removed when absent. isNewSignUp and isStartFromProcess read
						// them later, after the result intent is gone.
						if (intent.hasExtra("signup")) {
							setNewSignUp(intent.getBooleanExtra("signup", false));
						} else {
							setNewSignUp(null);
						}
						boolean isStartUp = false;
						if (intent.hasExtra(SignupProcessActivity.TAG)) {
							isStartUp = intent.getBooleanExtra(SignupProcessActivity.TAG, false);
							setStartFromProcess(isStartUp);
						} else {
							setStartFromProcess(null);
						}
						boolean mobileUpdate = intent.getBooleanExtra(
								"mobileupdate", false);
						// Stores the "mobileupdate" flag under the logTag key, where
						// moveToMainMenu and closeListener3 look for it before showing the demo
						// slideshow.
						getIntent().putExtra(logTag, mobileUpdate);

						if (CommonUtils.getInstance().isLogout(this)) {

							// After a logout, clearing mArrResult is what lets buildView start a
							// new sync, since buildView starts none while a result is held.
							// Without the need-update flag it goes straight to the main menu, and
							// the logout flag is cleared in both cases.
							if (CommonUtils.getInstance().isNeedUpdateAfterLogout(this)) {
								mArrResult = null;
								buildView(mobileUpdate || isStartUp);
							} else {
								moveToMainMenu();
							}
							CommonUtils.getInstance().clearLogout(this);
						} else {
							buildView(mobileUpdate || isStartUp);
						}
					} else if ("retry".equals(action)) {
						setupView();
					}
					break;
				}
				case SELECT_LANGUATE_SCR: {
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(),
								SetupOptionsActivity.class);
						startActivityForResult(i, SETUP_OPTIONS_SCR);
					}
					break;
				}
				// A completed sign-in is treated like a finished sign-up process of an existing
				// account, with no new sign-up. buildView(true) then forces the sync.
				case BAYADA_SIGNIN_SCR: {
					getIntent().putExtra(SignupProcessActivity.TAG, true);
					getIntent()
							.putExtra("signup", false);
					buildView(true);
					if (CommonUtils.getInstance().isLogout(this)) {
						CommonUtils.getInstance().clearLogout(this);
					}
					break;
				}
				case HUBTRUCK_SIGNIN_SCR: {
					getIntent().putExtra(SignupProcessActivity.TAG, true);
					getIntent()
							.putExtra("signup", false);
					buildView(true);
					break;
				}
				case TERMS_CONDITIONS_SCR: {
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(),
								WelcomeActivity.class);
						startActivityForResult(i, WELCOME_SCR);
					}
					break;
				}

				case MAIN_MENU_SCR: {
					finish();
					break;
				}
				case DEMO_WELCOME_ACTIVITY:
					moveToMainMenu();
					break;
				default:
					// reset to the default state
					break;

				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds the error dialog used while started from the sign-up process. It returns null, so
	 * nothing is shown, when no result is held or the code at index 0 has no message.
	 */
	private Dialog createErrorDialog() {
		int msgId = 0;
		DialogInterface.OnClickListener retryLookupFormButton = null;
		if (mArrResult == null || mArrResult.isEmpty()) {
			return null;
		}
		// Only index 0 matters here. Codes "17" and "18" share a message, which becomes the
		// account-number variant for white-label installs: with PIN when a white-label PIN is
		// required, without it otherwise.
		String opt = mArrResult.get(0);
		if ("0".equals(opt)) {
			msgId = R.string.signup_err_download_forms;
		} else if ("3".equals(opt)) {
			msgId = R.string.could_not_connect;
		} else if ("2".equals(opt)) {
			msgId = R.string.signup_err_timeout;
		} else if ("4".equals(opt)) {
			msgId = R.string.out_of_memory;
		} else if ("6".equals(opt)) {
			msgId = R.string.account_changed;
		} else if ("26".equals(opt)) {
			msgId = R.string.account_devideid_diff;
		} else if ("28".equals(opt)) {
			msgId = R.string.require_8_digit_pin;
		} else if ("27".equals(opt)) {
			msgId = R.string.mobile_user_disable;
		} else if ("30".equals(opt)) {
			msgId = R.string.license_used_on_another_device;
		} else if ("29".equals(opt)) {
			msgId = R.string.device_used_in_multi_demo_account;
		} else if ("17".equals(opt) || "18".equals(opt)) {
			msgId = R.string.signup_err_mismatch_num_pin;
			if (CommonUtils.getInstance().isWhiteLabel(StartUpSignUpActivity.this)) {
				msgId = CommonUtils.getInstance().isWhiteLabelPinRequired(StartUpSignUpActivity.this)?
					R.string.signup_err_mismatch_account_number_pin:
					R.string.signup_err_mismatch_account_number;
			}
		}

		if (msgId == 0) {
			Log.d(logTag, "There is no error code to display dialog");
			return null;
		}

		// Retry starts a new sync with no demo project list, and its completion returns to
		// downloadingComplete. Cancel deletes the partial registration through closeListener2 when
		// started from the process, and otherwise runs the app-version check.
		retryLookupFormButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					showDialog(UPDATE_FORM_PROGRESS_DIALOG);
					mFormSynchronizerTask = new FormSynchronizerTask();
					mFormSynchronizerTask.setSynchronizerListener(StartUpSignUpActivity.this);
					mFormSynchronizerTask.setGlobalContext(StartUpSignUpActivity.this);
					mFormSynchronizerTask.setDownloadServer("https://app-server.example/formList");
					mFormSynchronizerTask.setStartup(bStartUp);
					mFormSynchronizerTask.execute();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if (isStartFromProcess()) {
						closeListener2.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					} else {
						doChekingAppVersion();
					}
					break;
				}
			}
		};
		CustomDialog dialog =
				new CustomDialog(this)
					.setMessage(getString(msgId))
					.setPositiveButton(R.string.retry, retryLookupFormButton)
					.setNegativeButton(R.string.cancel, retryLookupFormButton);

		dialog.setCancelable(false);
		dialog.setOnKeyListener(onKeyDialog);
		return dialog;
	}

	/**
	 * Registered devices get a Close button that continues to the main menu through
	 * closeListener2. Unregistered devices, which cannot proceed offline, get one that only
	 * finishes.
	 */
	private Dialog createNoInternetDialog() {
		Cursor c = null;
		View title = View.inflate(this, R.layout.no_internet_dialog, null);
		((ImageView) title.findViewById(R.id.image))
				.setImageResource(android.R.drawable.ic_dialog_info);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setCustomTitle(title);

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {
				((TextView) title.findViewById(android.support.v4.R.id.text))
						.setText(getString(R.string.no_internet_msg));
				dialog.setButton(getString(R.string.close), closeListener2);
			} else {
				((TextView) title.findViewById(android.support.v4.R.id.text))
						.setText(getString(R.string.no_internet_start_setup_msg));
				dialog.setButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}
		} finally {
			try {
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}

		dialog.setOnKeyListener(onKeyDialog);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Message and button are chosen from the storage state when the dialog is built. On click, the
	 * state is checked again: missing storage finishes, and storage that is present but full goes
	 * on to the app-version check.
	 */
	private Dialog createNoSDCardDialog() {
		mAlertNoSdCardDialog = new AlertDialog.Builder(this).create();
		mAlertNoSdCardDialog.setTitle(getString(R.string.warning));
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					if (FileUtils.isStorageAvailable() == false) {
						finish();
					} else {
						if (!FileUtils.isAvailableSDCardSize()) {
							doChekingAppVersion();
						}
					}
				}
			}
		};
		if (!FileUtils.isStorageAvailable()) {
			mAlertNoSdCardDialog.setMessage(getString(R.string.sd_card_is_not_available));
			mAlertNoSdCardDialog.setButton(getString(R.string.exit), clickListener);
		} else {
			if (!FileUtils.isAvailableSDCardSize()) {
				mAlertNoSdCardDialog.setMessage(getString(R.string.sdcard_full,
						10));
				mAlertNoSdCardDialog.setButton(getString(R.string.ok), clickListener);
			}
		}
		mAlertNoSdCardDialog.setCancelable(false);
		mAlertNoSdCardDialog.setOnKeyListener(onKeyDialog);
		return mAlertNoSdCardDialog;
	}

	/**
	 * Failure dialog outside the sign-up process. setButton fills the positive slot and setButton2
	 * the negative one, so the "Cancel" label goes through closeListener2 and "Retry" reaches
	 * retryButton's BUTTON_NEGATIVE case.
	 */
	private Dialog createUpdateFormFailedDialog() {
		if (mArrResult == null) {
			return null;
		}

		String opt = mArrResult.get(0);

		// The positive button defaults to Cancel via closeListener2. Branches for codes "27", "29"
		// and "30" replace it, and "30" uses closeListener3.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.update_failed));
		dialog.setButton(getString(R.string.cancel), closeListener2);

		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					doChekingAppVersion();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					if (CommonUtils.getInstance().isBayadaAccount(
							StartUpSignUpActivity.this)) {
						showDialog(UPDATE_BAYADA_PROGRESS);
					} else {
						showDialog(UPDATE_FORM_PROGRESS_DIALOG);
					}
					mFormSynchronizerTask = new FormSynchronizerTask();
					mFormSynchronizerTask
							.setSynchronizerListener(StartUpSignUpActivity.this);
					mFormSynchronizerTask
							.setGlobalContext(StartUpSignUpActivity.this);
					mFormSynchronizerTask
							.setDownloadServer("https://app-server.example/formList");
					boolean bDemoAccount = DemoWelcomeActivity
							.isDemoAccount(StartUpSignUpActivity.this);
					mFormSynchronizerTask
							.setGlobalDemoAccount(bDemoAccount);
					mFormSynchronizerTask.setStartup(bStartUp);
					if (bDemoAccount) {
						String projectId = getIntent().getStringExtra(
								"selectedProject");
						Log.i(logTag, "Retry: projectId = " + projectId);
						if (projectId != null && !projectId.equals("")) {

							List<String> projectIdList = new ArrayList<String>();
							projectIdList.add(projectId);
							mFormSynchronizerTask
									.setProjectList(projectIdList);
						} else {
							mFormSynchronizerTask.setProjectList(null);
						}
					}
					mFormSynchronizerTask.execute();
					break;
				}
			}
		};

		// A result with more than one entry always shows entry 1 with Retry, whatever its code.
		// For example, ["6", "text"] shows "text", not the account-changed message.
		if (mArrResult.size() > 1) {
			dialog.setMessage(mArrResult.get(1));
			// When dispatch data is ready and at least four entries exist, an entry 3 other than
			// "1" replaces that message with the generic no-internet text.
			if (Config.isDispatchDataReady()) {
				if (mArrResult.size() >= 4) {
					if (!mArrResult.get(3).equals("1")) {
						dialog.setMessage(getString(R.string.no_internet_msg2));
					}
				}
			}
			dialog.setButton2(getString(R.string.retry), retryButton);

		} else if ("0".equals(opt)) {
			dialog.setMessage(getString(R.string.no_internet_msg2));
			dialog.setButton2(getString(R.string.retry), retryButton);

		} else if ("2".equals(opt)) {
			dialog.setMessage(getString(R.string.connection_timeout_msg));
			dialog.setButton2(getString(R.string.retry), retryButton);
		} else if ("4".equals(opt)) {
			dialog.setMessage(getString(R.string.out_of_memory));
		} else if ("6".equals(opt)) {
			dialog.setMessage(getString(R.string.account_changed));
			dialog.setButton(getString(R.string.cancel), closeListener2);
		} else if ("26".equals(opt)) {
			dialog.setMessage(getString(R.string.account_devideid_diff));
			dialog.setButton(getString(R.string.cancel), closeListener2);
		} else if ("28".equals(opt)) {
			dialog.setMessage(getString(R.string.require_8_digit_pin));
			dialog.setButton(getString(R.string.cancel), closeListener2);
		} else if ("27".equals(opt)) {
			dialog.setMessage(getString(R.string.mobile_user_disable));
			dialog.setButton(getString(R.string.button_ok), closeListener2);
		} else if ("30".equals(opt)) {
			dialog.setMessage(getString(R.string.license_used_on_another_device));
			dialog.setButton(getString(R.string.ok), closeListener3);
		} else if ("29".equals(opt)) {
			dialog.setMessage(getString(R.string.device_used_in_multi_demo_account));
			dialog.setButton(getString(R.string.ok), closeListener2);
		} else if ("17".equals(opt) || "18".equals(opt)) {
			int msgId = R.string.signup_err_mismatch_num_pin;
			if (CommonUtils.getInstance().isWhiteLabel(StartUpSignUpActivity.this)) {
				msgId = CommonUtils.getInstance().isWhiteLabelPinRequired(StartUpSignUpActivity.this)?
					R.string.signup_err_mismatch_account_number_pin:
					R.string.signup_err_mismatch_account_number;
			}
			dialog.setMessage(CommonUtils.getInstance().fromHtml(getString(msgId)).toString());
			dialog.setButton(getString(R.string.ok), closeListener2);
		}
		dialog.setOnKeyListener(onKeyDialog);
		return dialog;
	}

	/**
	 * Progress dialog for a running sync. bInf only decides the fallback title when no counts are
	 * known: true for UPDATE_FORM_PROGRESS_DIALOG_2, which follows a lookup skip.
	 */
	private Dialog createUpdateFormProgressDialog(boolean bInf) {
		mUpdateFormProgressDialog = new ProgressDialog(this);
		View title = View.inflate(this, R.layout.form_update_title, null);
		mUpdateFormProgressDialog.setCustomTitle(title);

		// Skip behaves differently during the lookup phase. While the title shows lookup text, it
		// only sets bCancelLookup and swaps to dialog 12. Otherwise it cancels the whole task and
		// shows the skipping spinner, and downloadingComplete then gets RESULT_SKIP.
		DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(logTag, "onClick mFormSynchronizerTask: " + mFormSynchronizerTask);
				if(mFormSynchronizerTask==null){
					return;
				}
				
				TextView txt = (TextView) mUpdateFormProgressDialog.findViewById(android.support.v4.R.id.text);
				
				// Matches the title texts that progressLookupUpdate writes: the generic lookup
				// string, or the English "Updating lookup record" prefix of the per-record text.
				if (!txt.getText().toString().equals(getString(R.string.update_lookup_data)) &&
					!txt.getText().toString().contains("Updating lookup record")) {
					mFormSynchronizerTask.cancel(true);
					showDialog(CANCEL_PROGRESS_DIALOG);
				} else {
					mFormSynchronizerTask.bCancelLookup = true;
					showDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				}
			}
		};
		TextView updateFormText = (TextView) title
				.findViewById(android.support.v4.R.id.text);
		
		

		// Title priority: the free-account sign-up text first, then forms X of Y, then records X
		// of Y, then the fallback. With mProgress 2 and mProgressTotal 5, the title reads form 2
		// of 5.
		if (CommonUtils.getInstance().isSigningupFreeAccount()) {
			updateFormText.setText(getString(R.string.downloading_demo_forms_for_free_account));			
		} else if (mProgressTotal != 0) {
			String msg = getString(R.string.updating_formXofY, mProgress,
					mProgressTotal);
			updateFormText.setText(msg);
		} else if (mRecordProgressTotal != 0) {
			String msg = getString(R.string.dispatch_recordXofY,
					mRecordProgress, mRecordProgressTotal);
			updateFormText.setText(msg);
		} else {
			// UPDATE_FORM_PROGRESS_DIALOG_2
			if (bInf) {
				updateFormText.setText(getString(R.string.update_form_data));
			} else {
				updateFormText
						.setText(getString(R.string.checking_for_form_update));
			}
		}
		mUpdateFormProgressDialog.setMessage(getString(R.string.please_wait));
		mUpdateFormProgressDialog.setIndeterminate(true);
		mUpdateFormProgressDialog.setCancelable(false);

		// Skip is offered only outside the sign-up process, and only when the custom layout flag
		// preventSkipOfUpdate is false.
		if (!isStartFromProcess()) {
			boolean preventSkipOfUpdate = CustomLayoutUtils.getInstance().
					getCustomBoolean(this, "preventSkipOfUpdate", false);
			if (!preventSkipOfUpdate) {
				mUpdateFormProgressDialog.setButton(getString(R.string.skip), loadingButtonListener);
			}
		}
		mUpdateFormProgressDialog.setOnKeyListener(onKeyDialog);

		// On API 28 and later, the message is rewritten one second after creation with a trailing
		// line break and tab.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mUpdateFormProgressDialog.setMessage(getString(R.string.please_wait) + "\n\t");
				}
			}, 1000);
		}
		return mUpdateFormProgressDialog;
	}

	private Dialog createUpdateFormSignupProcess() {
		View title = View.inflate(this, R.layout.form_update_title, null);
		TextView textView = (TextView) title
				.findViewById(android.support.v4.R.id.text);
		// isNewSignUp defaults to true when the "signup" extra is absent, so the trial-forms text
		// is shown unless the extra is explicitly false.
		if (!isNewSignUp()) {
			textView.setText(R.string.signup_download_forms);
		} else {
			textView.setText(R.string.signup_download_trial_forms);
		}

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCustomTitle(title);
		dialog.setMessage(getString(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Dialog shown in place of the form and notice progress dialogs when isBayadaAccount holds. It
	 * has no buttons and cannot be cancelled.
	 */
	private Dialog createBayadUpdateFormProcess() {
		View title = View.inflate(this, R.layout.bayada_form_update_title,
				null);
		TextView textView = (TextView) title
				.findViewById(android.support.v4.R.id.text);
		textView.setText(R.string.bayada_wait_for_update);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setCustomTitle(title);
		dialog.setCancelable(false);
		return dialog;
	}

	private Dialog createSkipDialog() {
		View title = View.inflate(this, R.layout.no_internet_dialog, null);
		((ImageView) title.findViewById(R.id.image))
				.setImageResource(android.R.drawable.ic_dialog_info);

		mSkipDialog = new AlertDialog.Builder(this).create();
		mSkipDialog.setCancelable(false);
		mSkipDialog.setCustomTitle(title);
		mSkipDialog.setCancelable(false);
		mSkipDialog.setOnKeyListener(onKeyDialog);

		((TextView) title.findViewById(android.support.v4.R.id.text))
				.setText(getString(R.string.skip_for_update));
		// "Done" goes through closeListener. On a launcher start it leads to the app-version
		// check, otherwise to fetching server notices.
		mSkipDialog.setButton(getString(R.string.done), closeListener);
		return mSkipDialog;
	}

	/**
	 * The framework calls this once per id until removeDialog discards it. Contents come from the
	 * fields at that moment, which is why callers remove dialogs before showing them again with
	 * new results.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Applies the app language before any getString below, so dialog texts follow the chosen
		// language.
		setLocalLanguage(this);
		Log.i(logTag, "onCreateDialog id: " + id);
		switch (id) {
		case PROGRESS_DIALOG: {
			mProgressDialog = new ProgressDialog(this);
			View title = View.inflate(this, R.layout.form_update_title, null);
			mProgressDialog.setCustomTitle(title);
			// Skip cancels the sync task if one exists and turns on sensor-driven orientation
			// again.
			DialogInterface.OnClickListener skipButton = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mFormSynchronizerTask != null) {
						mFormSynchronizerTask.cancel(true);
					}
					CommonUtils.getInstance().setSensorOrientation(
							StartUpSignUpActivity.this, true);
				}
			};
			TextView updateFormText = (TextView) title
					.findViewById(android.support.v4.R.id.text);
			if (mProgressTotal != 0) {
				String msg = getString(R.string.updating_formXofY, mProgress,
						mProgressTotal);
				updateFormText.setText(msg);
			} else {
				updateFormText
						.setText(getString(R.string.checking_for_form_update));
			}
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.skip), skipButton);
			mProgressDialog.setOnKeyListener(onKeyDialog);
			return mProgressDialog;

		}
		case NOTICE_PROGRESS_DIALOG: {
			mProgressNoticeDialog = new ProgressDialog(this);
			// Cancelling the notice fetch also clears the task's listener, so updateComplete does
			// not fire afterwards. Start-up then continues with the app-version check.
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Log.d(logTag, "loadingButtonListener2");
					if (mServerNoticeTask != null) {
						mServerNoticeTask.cancel(true);
						mServerNoticeTask.setServerNoticeListener(null);
					}
					doChekingAppVersion();
				}
			};

			mProgressNoticeDialog.setTitle(getString(R.string.server_notice));
			mProgressNoticeDialog.setMessage(getString(R.string.please_wait));
			mProgressNoticeDialog.setIndeterminate(true);
			mProgressNoticeDialog.setCancelable(false);
			mProgressNoticeDialog.setButton(getString(R.string.cancel),
					loadingButtonListener);
			mProgressNoticeDialog.setOnKeyListener(onKeyDialog);
			return mProgressNoticeDialog;

		}

		case UPDATE_INFORM_DIALOG: {

			View title = View.inflate(this, R.layout.no_internet_dialog, null);
			((ImageView) title.findViewById(R.id.image))
					.setImageResource(android.R.drawable.ic_dialog_info);
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			mInformDialog.setCustomTitle(title);
			// The inform dialog reads entries 1 and 2. With dispatch enabled and at least four
			// entries it also reads 3, and reads 4 and 5 when entry 3 is "1".
			if (mArrResult == null) {
				return null;
			}

			String message;

			// An entry 2 of "0" selects the no-forms text. Otherwise entries 1 and 2 fill the
			// success message, for example "5" and "3".
			if (mArrResult.get(2).equals("0")) {
				message = getString(R.string.no_form_for_update);
			} else {
				message = getString(R.string.successfully_update,
						mArrResult.get(1), mArrResult.get(2));
			}

			if (Config.isDispatchDataReady() && mArrResult.size() >= 4) {
				if (mArrResult.get(3).equals("1")) {
					if (!mArrResult.get(4).equals("0")) {
						message = message
								+ "\n"
								+ getString(R.string.dispatch_successfully,
										mArrResult.get(4), mArrResult.get(5));
					}
				}
			}

			((TextView) title.findViewById(android.support.v4.R.id.text)).setText(message);
			mInformDialog.setOnKeyListener(onKeyDialog);
			mInformDialog.setCancelable(false);
			final Handler handler = new Handler();
			// The inform dialog dismisses itself after one second and continues: the app-version
			// check on a launcher start, a notice fetch otherwise.
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						dismissDialog(UPDATE_INFORM_DIALOG);
						if (bStartUp) {
							doChekingAppVersion();
						} else {
							getServerNotice();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
			return mInformDialog;
		}
		case NOTICE_RESULT_DIALOG: {
			if (mArrNoticeResult == null) {
				return null;
			}

			JSONObject jsn = null;
			// A result of "1" with non-empty JSON lists the notice values ordered by key. Keys
			// compare as strings, so "1", "10", "2" sort in that order. A parse error returns null
			// and no dialog appears.
			if (mArrNoticeResult.get(0).equals("1")
					&& !mArrNoticeResult.get(1).equals("")) {
				try {
					jsn = new JSONObject(mArrNoticeResult.get(1));
					JSONArray jArr = jsn.names();
					List<String[]> lilist = new ArrayList<String[]>();
					for(int i=0;i<jArr.length();i++){
						String[] val = new String[2];
						val[0] = jArr.getString(i);
						val[1] = jsn.getString(val[0]);
						lilist.add(val);
					}
					Collections.sort(lilist,
									new Comparator<String[]>() {
										public int compare(String[] val1,
												String[] val2) {
											return val1[0].compareTo(val2[0]);
										}
									});
					String[] json = new String[lilist.size()];
					for(int l=0;l<lilist.size();l++){
						json[l] = lilist.get(l)[1];
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_simple_list_item_1,
							json);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(adapter, null);

					builder.setItems(json, null);
					mAlertNoticeDialog = builder.create();
					mAlertNoticeDialog.setTitle(R.string.server_notice);
					mAlertNoticeDialog.setCancelable(false);
					DialogInterface.OnClickListener cancelOption = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							doChekingAppVersion();
						}
					};
					mAlertNoticeDialog
							.setButton(getString(R.string.ok), cancelOption);
					mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
					return mAlertNoticeDialog;
				} catch (Exception e) {
					return null;
				}
			}

			// Any other result shows a failure: code "3" gives the connect message, "2" the
			// timeout message, anything else the no-internet text.
			mAlertNoticeDialog = new AlertDialog.Builder(this).create();
			mAlertNoticeDialog.setTitle(getString(R.string.update_failed));
			if ("3"
					.equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog
						.setMessage(getString(R.string.could_not_connect));
			} else if ("2"
					.equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog
						.setMessage(getString(R.string.connection_timeout_msg));
			} else {
				mAlertNoticeDialog
						.setMessage(getString(R.string.no_internet_msg2));
			}
			DialogInterface.OnClickListener cancelOption = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						doChekingAppVersion();
						break;
					}
				}
			};
			mAlertNoticeDialog.setButton(getString(R.string.cancel),
					cancelOption);

			// Retry in the negative slot removes this dialog so it is rebuilt from the next
			// result, then fetches notices again.
			DialogInterface.OnClickListener retryLookupFormButton2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						removeDialog(NOTICE_RESULT_DIALOG);
						getServerNotice();
						break;

					}
				}
			};
			mAlertNoticeDialog.setButton2(getString(R.string.retry),
					retryLookupFormButton2);
			mAlertNoticeDialog.setCancelable(false);
			mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
			return mAlertNoticeDialog;
		}

		// In the sign-up process, mArrResult is replaced with ["3"] so createErrorDialog shows the
		// could-not-connect message with its Retry/Cancel handling.
		case ALERT_NO_INTERNET_DIALOG: {
			if (isStartFromProcess()) {
				mArrResult = new ArrayList<String>();
				mArrResult.add("3");
				mAlertNoInternetDialog = createErrorDialog();
			} else {
				mAlertNoInternetDialog = createNoInternetDialog();
			}
			return mAlertNoInternetDialog;
		}
		case ALERT_NO_SD_CARD_DIALOG: {
			return createNoSDCardDialog();
		}
		

		// The result dialog depends on the flow: the process error dialog during sign-up, the
		// detailed failure dialog otherwise.
		case ALERT_UPDATE_FORM_FAILED_DIALOG: {
			if (isStartFromProcess()) {
				mUpdateFormFailedDialog = createErrorDialog();
			} else {
				mUpdateFormFailedDialog = createUpdateFormFailedDialog();
			}
			return mUpdateFormFailedDialog;
		}
		case ALERT_SKIP_DIALOG: {
			return createSkipDialog();
		}
		case UPDATE_FORM_PROGRESS_DIALOG:
			return createUpdateFormProgressDialog(false);
		case UPDATE_FORM_PROGRESS_DIALOG_2:
			return createUpdateFormProgressDialog(true);
		// Shown after a full skip while the cancelled task finishes. downloadingComplete removes
		// it when RESULT_SKIP arrives.
		case CANCEL_PROGRESS_DIALOG: {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			mCancelProgressDialog = new ProgressDialog(this);
			mCancelProgressDialog.setIndeterminate(true);
			mCancelProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCancelProgressDialog.setCancelable(false);
			mCancelProgressDialog.setMessage(getString(R.string.skipping_update));
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
			return mCancelProgressDialog;

		}
		case UPDATE_FORM_SIGNUP_PROCESS: {
			return createUpdateFormSignupProcess();
		}
		case UPDATE_BAYADA_PROGRESS: {
			return createBayadUpdateFormProcess();
		}
		case ALERT_NEW_APP_VER_DIALOG: {
			return createNewAppVerAlertDialog();
		}
		
		case NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG: {
			return createCheckCameraResultDialog();
		}
		}
		return null;
	}

	@Override
	public void progressRecordUpdate(int progress, int progressTotal) {
		Log.i(logTag, "progressRecordUpdate");
		// otherwise the rotation of the phone during downloading, will cause
		// inconsistent display.
		mProgress = 0;
		mProgressTotal = 0;

		// Zeroing the form counters matters because createUpdateFormProgressDialog gives form
		// counts priority over record counts when the dialog is rebuilt.
		String msg = getString(R.string.dispatch_recordXofY, progress,
				progressTotal);
		mRecordProgress = progress;
		mRecordProgressTotal = progressTotal;
		if (mUpdateFormProgressDialog != null) {
			Log.i(logTag, "progressRecordUpdate " + msg);
			TextView updateFormText = (TextView) mUpdateFormProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		}
	}

	/**
	 * Stores the counts for later dialog rebuilds and rewrites the title of whichever of the two
	 * progress dialogs has been created.
	 */
	@Override
	public void progressFormUpdate(int progress, int progressTotal) {
		Log.i(logTag, "progressFormUpdate");
		String msg = getString(R.string.updating_formXofY, progress,
				progressTotal);
		mProgress = progress;
		mProgressTotal = progressTotal;
		if (mProgressDialog != null) {
			TextView updateFormText = (TextView) mProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		}

		if (mUpdateFormProgressDialog != null) {
			Log.i(logTag, "progressFormUpdate " + msg);
			TextView updateFormText = (TextView) mUpdateFormProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		}
	}

	/**
	 * A running sync task is returned before a running notice task. If neither is running, the
	 * sync task reference is returned as is, possibly finished or null. buildView tells them apart
	 * by type.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(logTag, "onRetainNonConfigurationInstance");
		if (mFormSynchronizerTask != null && !mFormSynchronizerTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return mFormSynchronizerTask;
		} else if (mServerNoticeTask != null
				&& !mServerNoticeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return mServerNoticeTask;
		}

		return mFormSynchronizerTask;
	}

	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");
		isPaused = true;
		super.onPause();
	}

	/**
	 * Only an instance with an action releases bLaunched. Duplicates cleared their action in init,
	 * so their destruction leaves the flag set.
	 */
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		Intent intent = this.getIntent();
		Log.i(logTag, "onDestroy intent.getAction(): " +	intent.getAction());
		if (intent.getAction()!= null) {
			bLaunched = false;
		}
		Log.i(logTag, "onDestroy bLaunched: " + bLaunched);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isPaused = false;
		Log.i(logTag, "onResume mCurrentDlg:"+mCurrentDlg);
		// Shows a dialog deferred by showDialogInPause while paused, then clears the id so it
		// appears only once.
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:"+mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}

		super.onResume();

		// Repeats init's action test, since onResume also runs after returning from other screens.
		if (this.getIntent().getAction() == null) {
			bStartUp = false;
			CommonUtils.getInstance().setStartUp(false);
			CommonUtils.getInstance().setdoFormsTitle(this, " ");
		} else {
			CommonUtils.getInstance().setdoFormsTitle(this,
					getString(R.string.start_up));
		}

		if (CommonUtils.getInstance().isHubTruck(this)) {
			refreshTopBanner();
		}
	}

	/**
	 * Entry point after a sync ends. It stores the result, detaches the listener, and routes the
	 * code at index 0: failure codes to the failure dialog, RESULT_SKIP to the skip handling,
	 * anything else to success handling.
	 */
	@Override
	public void downloadingComplete(ArrayList<String> arrResult) {
		this.mArrResult = arrResult;

		mFormSynchronizerTask.setSynchronizerListener(null);

		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			removeDialog(UPDATE_BAYADA_PROGRESS);
		}

		if (mArrResult == null) {
			return;
		}

		boolean bSignup = isStartFromProcess();
		// Only the codes listed here count as failures and go to ALERT_UPDATE_FORM_FAILED_DIALOG.
		// Code "3" is not among them and falls through to the later branches.
		if ("0".equals(mArrResult
				.get(0))
				|| "2"
						.equals(mArrResult.get(0))
				|| "4"
						.equals(mArrResult.get(0))
				|| "26"
						.equals(mArrResult.get(0))
				|| "28"
						.equals(mArrResult.get(0))
				|| "27"
						.equals(mArrResult.get(0))
				|| "30".equals(mArrResult.get(0))
				|| "29".equals(mArrResult.get(0))
				|| "18".equals(mArrResult.get(0))
				|| "17".equals(mArrResult.get(0))
				|| "6"
								.equals(mArrResult.get(0))) {
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
			showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);

		} else if (FormSynchronizerTask.RESULT_SKIP.equals(mArrResult.get(0))) {

			// After a skip on a launcher start, the app-version check runs directly. Otherwise all
			// progress dialogs close and the skip dialog explains.
			if (bStartUp) {
				removeDialog(CANCEL_PROGRESS_DIALOG);
				doChekingAppVersion();
			} else {
				removeDialog(CANCEL_PROGRESS_DIALOG);
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				showDialogInPause(ALERT_SKIP_DIALOG);
			}

		} else {
			// Success path: records the check time and then either continues to notices or shows
			// the summary dialog.
			MobileSettings.saveLastTimeCheckForUpdates(this);

			// During the sign-up process, notices are fetched only on a launcher start with
			// notices active, and updateComplete then shows the success screen; otherwise the
			// success screen comes at once.
			if (bSignup) {
				if (bStartUp
						&& CommonUtils.getInstance().isMobileNoticeActive(this)) {
					getServerNotice();
				} else {
					showSuccessNewSignupConnect();
				}
			} else {
				if (bStartUp) {
					getServerNotice();
				} else {
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					// When dispatch is ready and entry 3 is present but not "1", the failure
					// dialog is used. For example, four entries with entry 3 "0" show the
					// no-internet text.
					if (Config.isDispatchDataReady()) {
						if (mArrResult.size() >= 4) {
							if (!mArrResult.get(3).equals("1")) {
								showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
							} else {
								showDialogInPause(UPDATE_INFORM_DIALOG);
							}
						} else {
							showDialogInPause(UPDATE_INFORM_DIALOG);
						}
					} else {
						showDialogInPause(UPDATE_INFORM_DIALOG);
					}
				}
			}

		}

	}

	/**
	 * Shows a short success title. After 3 seconds it opens the "Getting Started" slides, whose
	 * DEMO_WELCOME_ACTIVITY result goes to the main menu, or opens the main menu directly, and
	 * then dismisses the title.
	 */
	private void showSuccessNewSignupConnect() {
		removeDialog(UPDATE_FORM_SIGNUP_PROCESS);

		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		title.setPadding(20, 20, 20, 20);
		title.setText(R.string.signup_connect_success);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);

		try {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setCustomTitle(title).show();

			WebSlideShow.isAppUpdated(this);
			
			final Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					if (WebSlideShow.SHOW_ON_START) {
						Intent intent = new Intent(StartUpSignUpActivity.this, WebSlideShow.class);
						intent.putExtra(WebSlideShow.TAG, "Getting Started");
						startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
					} else {
						moveToMainMenu();
					}
					dialog.dismiss();
				}
			};
			handler.postDelayed(r, 1000 * 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog now when resumed. When paused, it stores the id for onResume, so a result
	 * arriving in the background is not shown on a paused activity.
	 */
	private void showDialogInPause(int dialog) {
		mCurrentDlg = 0;
		if (!isPaused) {
			showDialog(dialog);
		} else {
			mCurrentDlg = dialog;
		}
	}

	@Override
	public void updateComplete(ArrayList<String> arrNoticeResult) {
		Log.i(logTag, "updateComplete Notice update completed !");

		// On a launcher start, getServerNotice showed no dialog of its own, so the sync and
		// sign-up progress dialogs still up are closed here. Otherwise the notice progress dialog
		// is closed.
		if (bStartUp) {
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
			removeDialog(UPDATE_FORM_SIGNUP_PROCESS);
		} else {
			removeDialog(NOTICE_PROGRESS_DIALOG);
		}

		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			removeDialog(UPDATE_BAYADA_PROGRESS);
		}

		this.mArrNoticeResult = arrNoticeResult;
		// Entry 1 is a JSON object whose names are display indexes and whose values are notice
		// objects. Missing fields become empty strings.
		if (arrNoticeResult.get(0).equals("1")) {

			List<Notice> notices = new ArrayList<Notice>();
			JSONObject jsnList = null;

			try {
				jsnList = new JSONObject(arrNoticeResult.get(1));
				Log.d(logTag, jsnList.toString());
				JSONArray jArr = jsnList.names();
				for(int i=0;i<jArr.length();i++){
					JSONObject jsnNotice = jsnList.getJSONObject(jArr.getString(i));
					Notice notice = new Notice();
					// Each name is parsed as an integer. A non-numeric name throws, and the
					// exception handler keeps only the notices parsed before it.
					notice.setDispIndex(jArr.getInt(i));
					if(jsnNotice.has("Key"))
						notice.setNoticeKey(jsnNotice.getString("Key"));
					else
						notice.setNoticeKey("");
					if(jsnNotice.has("Title"))
						notice.setTitle(jsnNotice.getString("Title"));
					else
						notice.setTitle("");
					if(jsnNotice.has("Body"))
						notice.setBody(jsnNotice.getString("Body"));
					else
						notice.setBody("");
					if(jsnNotice.has("Body"))	
						notice.setBody(jsnNotice.getString("Body"));
					else
						notice.setBody("");
					if(jsnNotice.has("Url"))
						notice.setUrl(jsnNotice.getString("Url"));
					else 
						notice.setUrl("");
					if(jsnNotice.has("Expired"))			
						notice.setExpiryDate(jsnNotice.getString("Expired"));
					else 
						notice.setExpiryDate("");
					if(jsnNotice.has("updateDate"))		
						notice.setUpdateDate(jsnNotice.getString("updateDate"));
					else 
						notice.setUpdateDate("");
					notices.add(notice);
				}


			} catch (Exception ie2) {
			}

			// An empty list clears the stored notices; a non-empty one is merged by updateNotices.
			if (notices.size() > 0) {
				updateNotices(notices);
			} else {
				cleanNotices();
			}
			
			// doChekingAppVersion returns at once inside the sign-up process, so in that case only
			// the success screen follows.
			doChekingAppVersion();
			if (isStartFromProcess()) {
				showSuccessNewSignupConnect();
			}
		} else {
			showDialogInPause(NOTICE_RESULT_DIALOG);
		}

	}

	private void cleanNotices() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		// Clean all notices
		fda.cleanNotices();
		fda.close();
	}

	/**
	 * Fetches notices for the stored phone and PIN. With notices inactive or no stored record, it
	 * skips straight to the app-version check, and inactive notices are also cleared.
	 */
	private void getServerNotice() {

		if (!CommonUtils.getInstance().isMobileNoticeActive(this)) {
			try {
				cleanNotices();
			} catch (Exception e) {
				e.printStackTrace();
			}
			doChekingAppVersion();
			return;
		}

		Cursor c = null;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {
				startManagingCursor(c);
				String phoneNumber = c.getString(c.getColumnIndex("phonenumber"));
				String pin = c.getString(c.getColumnIndex("pin"));
				stopManagingCursor(c);
				String parameters[] = new String[] { phoneNumber, pin };

				mServerNoticeTask = new ServerNoticeTask();
				mServerNoticeTask.setServer("https://app-server.example/mobilenoticelist");
				mServerNoticeTask.setActivity(this);
				mServerNoticeTask.setServerNoticeListener(this);
				// A progress dialog appears only when not on a launcher start. On a launcher
				// start, the sync progress dialog stays up until updateComplete.
				if (!bStartUp) {
					if (CommonUtils.getInstance().isBayadaAccount(this)) {
						showDialog(UPDATE_BAYADA_PROGRESS);
					} else {
						showDialog(NOTICE_PROGRESS_DIALOG);
					}
				}
				mServerNoticeTask.execute(parameters);
			} else {
				doChekingAppVersion();
			}
		} finally {
			try {
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	/**
	 * The final step of most paths. It opens the demo slideshow once, when the flag stored under
	 * logTag is set, or the free-account slideshow once, or NavBarStyleMainActivity. It only
	 * finishes when not on a launcher start.
	 */
	private void moveToMainMenu() {
		// Removing the extra before opening the slideshow means its DEMO_WELCOME_ACTIVITY result,
		// which calls this method again, goes on to the main menu.
		if (WebSlideShow.SHOW_ON_START && DemoWelcomeActivity.isDemoAccount(this) && getIntent().getBooleanExtra(logTag, false)) {
			getIntent().removeExtra(logTag);
			Intent intent = new Intent(StartUpSignUpActivity.this, WebSlideShow.class);
			intent.putExtra(WebSlideShow.TAG, "Getting Started");
			startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
		} else {
			if (bStartUp) {
				if (WebSlideShow.SHOW_ON_START 
					&& CommonUtils.getInstance().isSigningupFreeAccount()) {
					WebSlideShow.isAppUpdated(this);
					CommonUtils.getInstance().setSigningupFreeAccount(false);
					Intent intent = new Intent(StartUpSignUpActivity.this, WebSlideShow.class);
					intent.putExtra(WebSlideShow.TAG, "Getting Started");
					startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
				} else {
					Intent intent = new Intent(getApplicationContext(), NavBarStyleMainActivity.class);
					// A boot start passes the boot action on to the main menu, whose MAIN_MENU_SCR
					// result returns to onActivityResult.
					if (Intent.ACTION_BOOT_COMPLETED.equals(getIntent().getAction())) {
						intent.setAction(Intent.ACTION_BOOT_COMPLETED);
					}
					startActivityForResult(intent, MAIN_MENU_SCR);
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The texts written here are the ones the skip button compares against to choose between a
	 * lookup-only skip and a full skip. A progress of 0 keeps the generic text.
	 */
	@Override
	public void progressLookupUpdate(int progress, int progressTotal) {
		setLocalLanguage(this);
		String msg = getString(R.string.update_lookup_data);
		if (progress > 0) {
			msg = getString(R.string.update_lookup_record, progress, progressTotal);
		}
		if (mUpdateFormProgressDialog != null) {
			if (progress == progressTotal) {
				Log.i(logTag, "progressLookupUpdate " + msg);
			}
			TextView updateFormText = (TextView) mUpdateFormProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		}
	}

	/**
	 * Prefers the older progress dialog when it exists and otherwise uses the update-form progress
	 * dialog.
	 */
	public void progressBayadaUpdate() {
		setLocalLanguage(this);
		String msg = getString(R.string.update_bayada_submission_data);
		Log.i(logTag, "progressBayadaUpdate " + mProgressDialog + ", " + mUpdateFormProgressDialog);
		if (mProgressDialog != null) {
			TextView updateFormText = (TextView) mProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		} else if (mUpdateFormProgressDialog != null) {
			TextView updateFormText = (TextView) mUpdateFormProgressDialog
					.findViewById(android.support.v4.R.id.text);
			updateFormText.setText(msg);
		}
	}

	/**
	 * Continues after the skip dialog: the app-version check on a launcher start, the notice fetch
	 * otherwise.
	 */
	private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (bStartUp) {
					doChekingAppVersion();
				} else {
					getServerNotice();
				}
			}
		}
	};

	/**
	 * Consumes the search and back keys so these non-cancelable dialogs cannot be closed from the
	 * keyboard and leave the start-up sequence stuck.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}

			return false;
		}
	};

	/**
	 * Inside the sign-up process, it undoes the partial registration by deleting the mobile record
	 * and clearing all default preferences before finishing. Outside it, it continues to the main
	 * menu.
	 */
	private DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {

		private Context app = StartUpSignUpActivity.this;

		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (isStartFromProcess()) {
					FileDbAdapter fda = new FileDbAdapter(app);
					fda.open();
					fda.deleteMobile();
					PreferenceManager.getDefaultSharedPreferences(app)
					.edit().clear().commit();
					finish();
				} else {
					moveToMainMenu();
				}
			}
		}
	};
	/**
	 * Used for code "30". It mirrors moveToMainMenu except in the last two cases: the main menu
	 * gets a "LicenseUsedOnAnotherDevice" extra, and a start from inside the app returns result 1
	 * after marking the license locked.
	 */
	private DialogInterface.OnClickListener closeListener3 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (isStartFromProcess()) {
					FileDbAdapter fda = new FileDbAdapter(StartUpSignUpActivity.this);
					fda.open();
					fda.deleteMobile();
					PreferenceManager.getDefaultSharedPreferences(StartUpSignUpActivity
							.this).edit().clear().commit();
					finish();
				} else {
					if (WebSlideShow.SHOW_ON_START 
							&& DemoWelcomeActivity.isDemoAccount(StartUpSignUpActivity.this) 
							&& getIntent().getBooleanExtra(logTag, false)) {
						getIntent().removeExtra(logTag);
						Intent intent = new Intent(StartUpSignUpActivity.this, WebSlideShow.class);
						intent.putExtra(WebSlideShow.TAG, "Getting Started");
						startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
					} else {
						if (bStartUp) {
							if (WebSlideShow.SHOW_ON_START 
									&& CommonUtils.getInstance().isSigningupFreeAccount()) {
								WebSlideShow.isAppUpdated(StartUpSignUpActivity.this);
								CommonUtils.getInstance().setSigningupFreeAccount(false);
								Intent intent = new Intent(StartUpSignUpActivity.this, WebSlideShow.class);
								intent.putExtra(WebSlideShow.TAG, "Getting Started");
								startActivityForResult(intent, DEMO_WELCOME_ACTIVITY);
							} else {
								Intent intent = new Intent(getApplicationContext(), NavBarStyleMainActivity.class);
								intent.putExtra("LicenseUsedOnAnotherDevice", true);
								startActivityForResult(intent, MAIN_MENU_SCR);
							}
						} else {
							setResult(1);
							CommonUtils.getInstance().setLicenseLocked(StartUpSignUpActivity.this, true);
							finish();
						}
					}
				}
			}
		}
	};
	/**
	 * Compares the installed version with the latest one stored in preferences and shows the
	 * new-version dialog only when the installed one is lower. Every other outcome goes to the
	 * main menu, and nothing happens inside the sign-up process.
	 */
	private void doChekingAppVersion() {

		if (isStartFromProcess()) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean checkAppVersion = prefs.getBoolean(ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING, true);
		Log.i(logTag, "doCheckingAppVersion. Automatic app version checking: " + checkAppVersion);

		if (checkAppVersion) {
			String mobileAppVersion = CommonUtils.getInstance()
					.getAppVersion(StartUpSignUpActivity.this);
			// Defaulting the latest version to the installed one means no stored value compares
			// equal and goes to the main menu.
			String lastestAppVersion = prefs.getString(ServerPreferences.KEY_LATEST_MOBILE_APP_VER,
					mobileAppVersion);
			Log.i(logTag, "doChekingAppVersion. Mobile App Version: "
					+ mobileAppVersion + " .Latest App Version: " + lastestAppVersion);

			boolean isRightFormatMobileVers = isValidVersion(mobileAppVersion);
			boolean isRightFormatlatestVers = isValidVersion(lastestAppVersion);

			if (isRightFormatMobileVers && isRightFormatlatestVers) {
				// Versions compare as numbers after dropping the dots. "3.1.5" becomes 315 and
				// "3.2.0" becomes 320, so 315 < 320 shows the dialog.
				String mobAppVerCheck = mobileAppVersion.replace(".", "");
				String lateAppVerCheck = lastestAppVersion.replace(".", "");

				if (Double.parseDouble(mobAppVerCheck) < Double
						.parseDouble(lateAppVerCheck)) {
					showDialog(ALERT_NEW_APP_VER_DIALOG);
				} else {
					moveToMainMenu();
				}
			} else {
				moveToMainMenu();
			}
		} else {
			moveToMainMenu();
		}
	}

	/**
	 * Defaults to false when the extra is missing; the log line only records that absence.
	 */
	private boolean isStartFromProcess() {
		Intent intent = this.getIntent();
		if (!intent.hasExtra(SignupProcessActivity.TAG)) {
			Log.d(logTag, "There is no extras: " + SignupProcessActivity.TAG);
		}
		return intent.getBooleanExtra(SignupProcessActivity.TAG, false);
	}

	private void setStartFromProcess(Boolean isStartUp) {
		Intent intent = this.getIntent();
		if (isStartUp == null) {
			intent.removeExtra(SignupProcessActivity.TAG);
		} else {
			intent.putExtra(SignupProcessActivity.TAG, isStartUp);
		}
	}

	private boolean isNewSignUp() {
		// check if user new signup or existing
		Intent savedIntent = this.getIntent();
		if (!savedIntent.hasExtra("signup")) {
			Log.d(logTag, "There is no extras: signup");
		}
		return savedIntent.getBooleanExtra("signup", true);

	}

	private void setNewSignUp(Boolean isNewSingup) {
		Intent savedIntent = this.getIntent();
		if (isNewSingup == null) {
			savedIntent.removeExtra("signup");
		} else {
			savedIntent.putExtra("signup", isNewSingup);
		}
	}

	/**
	 * Accepts a non-empty string whose dot-free form parses as a double. For example "3.1.5"
	 * passes as "315", and "3.1-beta" fails.
	 */
	private boolean isValidVersion(String ver) {
		if (ver == null || ver.equals("")) {
			return false;
		}

		try {
			Double.parseDouble(ver.replace(".", ""));	
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Close saves the opposite of "do not show again" into KEY_AUTOMATIC_APP_VER_CHECKING. Ticking
	 * it therefore makes doChekingAppVersion skip the check on later starts.
	 */
	private Dialog createNewAppVerAlertDialog() {
		Log.i(logTag, "createNewAppVerAlertDialog");
		View title = View.inflate(this, R.layout.new_app_ver_dialog, null);
		((ImageView) title.findViewById(R.id.image))
				.setImageResource(android.R.drawable.ic_dialog_info);
		mAlertNewAppVerDialog = new AlertDialog.Builder(this).create();
		mAlertNewAppVerDialog.setCancelable(false);
		mAlertNewAppVerDialog.setCustomTitle(title);
		((TextView) title.findViewById(android.support.v4.R.id.text))
				.setText(getString(R.string.new_app_ver_alert_msg));
		mAlertNewAppVerDialog.setButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CheckBox donotShowAgainChkBox = (CheckBox) mAlertNewAppVerDialog.findViewById(R.id.chkDonotShowAgain);
						if (donotShowAgainChkBox != null) {
							boolean donotShowAgain = donotShowAgainChkBox.isChecked();
							boolean checkAppVersion = !donotShowAgain;
							SharedPreferences.Editor prefsEdit = PreferenceManager
									.getDefaultSharedPreferences(StartUpSignUpActivity.this)
									.edit();
							prefsEdit.putBoolean(ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING,
									checkAppVersion);
							prefsEdit.commit();
							Log.i(logTag, "createNewAppVerAlertDialog. checkAppVersion: " + checkAppVersion);
						}
						if (bStartUp) {
							moveToMainMenu();
						} else {
							finish();
						}
					}
				});
		mAlertNewAppVerDialog.setOnKeyListener(onKeyDialog);
		mAlertNewAppVerDialog.setCancelable(false);
		return mAlertNewAppVerDialog;
	}
	
	private Dialog createCheckCameraResultDialog() {
		Log.i(logTag, "createCheckCameraResultDialog");
		View title = View.inflate(this, R.layout.not_support_camera_config_dialog, null);
		((ImageView) title.findViewById(R.id.image))
				.setImageResource(android.R.drawable.ic_dialog_info);
		mCameraAlertDialog = new AlertDialog.Builder(this).create();
		mCameraAlertDialog.setCancelable(false);
		mCameraAlertDialog.setCustomTitle(title);
		((TextView) title.findViewById(android.support.v4.R.id.text))
				.setText(getString(R.string.not_support_camera_configuration));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK resumes routing after the camera warning: with internet, a stored record
				// syncs through buildView, and no record starts setup once. Without internet, the
				// no-internet dialog appears on a fresh create.
				if (CommonUtils.getInstance().isInternetReady(StartUpSignUpActivity.this)) {
					Cursor c = null;
					FileDbAdapter fda = new FileDbAdapter(StartUpSignUpActivity.this);
					fda.openReadOnly();
					try {
						c = fda.fetchMobile();
						if (c.getCount() > 0) {
							startManagingCursor(c);
							mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
							mPIN = c.getString(c.getColumnIndex("pin"));
							mNickname = c.getString(c.getColumnIndex("nickname"));
							stopManagingCursor(c);

							buildView();
						} else {
							if (mState == SCREEN_STATE_START) {
								setupView();
								mState = SCREEN_STATE_SETUP;
							}
						}
					} finally {
						try {
							c.close();
						} finally {
							fda.closeReadOnly();
						}
					}
				} else {
					if (mSavedInstanceState == null) {
						Log.i(logTag, "onCreate - show no internet dialog");
						showDialog(ALERT_NO_INTERNET_DIALOG);
					}
				}
			}
		};
		mCameraAlertDialog.setButton(getString(R.string.ok), listener);
		mCameraAlertDialog.setOnKeyListener(onKeyDialog);
		mCameraAlertDialog.setCancelable(false);
		return mCameraAlertDialog;
	}
	
	/**
	 * Merges server notices into the database. Undismissed rows are deleted first. Each notice is
	 * then inserted when its key is absent, or replaced when its stored update_date differs. An
	 * existing row with an unchanged date is kept as it is.
	 */
	private void updateNotices(List<Notice> notices) {
		FileDbAdapter fda = null;
		try {
			fda = new FileDbAdapter(this);
			fda.open();

			// Delete undismissed notices
			fda.deleteUndismissedNotices();

			// Errors are only logged, and the adapter is closed in finally either way.
			if (notices != null && notices.size() > 0) {
				for (Notice notice : notices) {
					Cursor holderCursor = fda.getNotice(notice.getNoticeKey());
					if(holderCursor == null || holderCursor.getCount() < 1){
						fda.insertNotice(notice.getNoticeKey(),
								notice.getTitle(), notice.getBody(),
								notice.getUrl(), notice.getExpiryDate(),
								notice.getDispIndex(), notice.getUpdateDate());
					} else {
						startManagingCursor(holderCursor);
						String oldUpdateDate = holderCursor.getString(holderCursor.getColumnIndex("update_date"));
						Log.i(logTag, "Notices:" + notice.getTitle() +  
								"update date: "+ "Current = " + oldUpdateDate + " New = " + notice.getUpdateDate());
						// A changed update date deletes the stored row for that key and inserts
						// the new one.
						if (!notice.getUpdateDate().equals(oldUpdateDate)) {
							Log.i(logTag, "Notices: Delete Dissmissed Noticed due to update date changed and insert new one");
							//Undismissed Notice with new update date status
							fda.deleteNotices(notice.getNoticeKey());
							fda.insertNotice(notice.getNoticeKey(),
									notice.getTitle(), notice.getBody(),
									notice.getUrl(), notice.getExpiryDate(),
									notice.getDispIndex(), notice.getUpdateDate());
						}
						stopManagingCursor(holderCursor);
					}
					holderCursor.close();
				}
			}
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		} finally {
			if (fda != null) {
				fda.close();
			}
		}
	}
	
	/**
	 * Both idle hooks are overridden with empty bodies, so the inherited idle checking does
	 * nothing while this activity is active.
	 */
	@Override
	protected void idleChecking() {}

	@Override
	protected void removeIdleChecking() {}
	
	
	
	/**
	 * Shows a blocking progress dialog, kept in the package-level dialog field so the task can
	 * dismiss it, and starts the white-label download. It always returns true.
	 */
	public boolean fetchWhiteLabelInfo() {
		dialog = new ProgressDialog(StartUpSignUpActivity.this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));
		dialog.show();
        DownloadTask downloadTask=new DownloadTask();
        downloadTask.execute();
		return true;
	}
	
	ProgressDialog dialog;
	/**
	 * Downloads the white-label settings file, stores the account name, PIN requirement and
	 * enabled languages through CommonUtils, then resumes start-up as unregistered.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		int responseCode = 0;

		public DownloadTask() {
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				String url = "https://app-server.example/WhiteLableServlet?appName="
						+ CommonUtils.getInstance().getWhiteLabelAppName(StartUpSignUpActivity.this);

				// Any earlier copy is deleted before the download, so the existence check below
				// sees only the file from this run.
				String newFilePath = GlobalConstants.APP_PATH + "whitelabel.txt";
				File deleteDownloadFile = new File(newFilePath);
				deleteDownloadFile.delete();

				FileUtils.createFolder(GlobalConstants.APP_PATH);
				FileUtils.createFolder(GlobalConstants.CACHE_PATH);
				// A failed download returns false. A parse error is only logged and still returns
				// true; onPostExecute ignores the result either way.
				if (!CommonUtils.getInstance().downloadFileToTemp(url,newFilePath,new DownloadFileListener() {

					@Override
					public void setResponseCode(int code) {
						responseCode = code;

					}

					@Override
					public void setHeader(Map<String, List<String>> headerFields) {}

					@Override
					public boolean isDownloadCancelled() {
						return false;
					}

				})){
					return false;
				}

				File fileToCheck = new File(newFilePath);
				if (fileToCheck.exists()) {
					Log.d(logTag, "DownloadTask parse file downloaded");

					FileInputStream is = null;
					try {
						File f = new File(newFilePath);
						is = new FileInputStream(f);
						StringBuffer jsonStr = new StringBuffer("");
						byte[] buf = new byte[1024];
						int bytesRead = -1;
						while((bytesRead = is.read(buf)) != -1) {
							jsonStr.append(new String(buf, 0, bytesRead));
						}

						Log.i(logTag, "DownloadTask jsonStr:"+jsonStr.toString());

						String[] whiteLabelLanguage = {"Italian","Greek","Russian","English","French","Portuguese","Spanish"};
						String json = jsonStr.toString();
						if(json != null && !"{}".equals(json)){
							JSONObject jsn = new JSONObject(json);
							if(jsn.has("websiteName"))
								CommonUtils.getInstance().setWhiteLabelAccountName(StartUpSignUpActivity.this, jsn.getString("websiteName"));
							if(jsn.has("whiteLabelRequired"))
								CommonUtils.getInstance().setWhiteLabelPinRequired(StartUpSignUpActivity.this, jsn.getBoolean("whiteLabelRequired"));
							// Builds a space-separated list from the fixed language names whose
							// "whiteLabel<name>" flag is true. With the Italian and French flags
							// true, it stores "Italian French".
							String sLangs = "";
							for(String lang : whiteLabelLanguage){
								if(jsn.has("whiteLabel"+lang) && jsn.getBoolean("whiteLabel"+lang)){
									sLangs += " " + lang;
								}
							}
							CommonUtils.getInstance().setWhiteLabelLanguages(StartUpSignUpActivity.this, sLangs.trim());
						}
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
				Log.i(logTag, "DownloadTask url:"+url
								+", responseCode:"+responseCode
								);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Start-up resumes as unregistered whatever the download result, so setup begins
				// even without white-label settings.
				startApplication(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Banner for installs where isHubTruck holds, refreshed on each resume. It hides the standard
	 * header and shows a configured graphic, or hides the image when none can be loaded.
	 */
	private void refreshTopBanner() {
		doFormsHeader topHeader = (doFormsHeader) findViewById(R.id.top_header);
		if (topHeader != null) {
			topHeader.setVisibility(View.GONE);
		}
		View baner = findViewById(R.id.top_banner);
		if (baner != null) {
			baner.setVisibility(View.VISIBLE);
			ImageView image = (ImageView) findViewById(R.id.top_banner_image);
			Bitmap imageBitmap = null;


			double screenSize = CommonUtils.getInstance().getScreenSizeInInch(this);
			double bannerNarrowGraphicScreenSize =
					CustomLayoutUtils.getInstance().getBannerNarrowGraphicScreenSize(this);

			Uri uri = null;
			// The narrow graphic applies only when a positive threshold is configured and the
			// screen is no larger. With a threshold of 5.0 and a 4.7-inch screen it is used;
			// otherwise the wide graphic is used.
			if (0 < bannerNarrowGraphicScreenSize
				&& screenSize <= bannerNarrowGraphicScreenSize) {
				uri = CustomLayoutUtils.getInstance().getHeaderBannerNarrowGraphic(this);
			}
			if (uri == null) {
				uri = CustomLayoutUtils.getInstance().getHeaderBannerWideGraphic(this);
			}
			if (uri != null) {
				String path = uri.getPath();
				File file = new File(path);
				if (file.exists()) {
					imageBitmap = BitmapFactory.decodeFile(path);
				}
			}

			if (imageBitmap != null) {
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				int deviceWidth = displayMetrics.widthPixels;
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				// The image view is a quarter of the screen height, and FIT_XY stretches the
				// bitmap to fill it. For example, a 1920-pixel-high screen gives 480 pixels.
				int newHeight = (int) (displayMetrics.heightPixels * 0.25);
				image.getLayoutParams().height = newHeight;

				// The bitmap is scaled with the device width as both target values before being
				// set.
				ImageUtils.BitmapInfo bitmapInfo = new ImageUtils.BitmapInfo(imageBitmap);
				Bitmap scaledBitmap = ImageUtils.createScaleBitmap(bitmapInfo,
						deviceWidth, deviceWidth);
				image.setImageDrawable(new BitmapDrawable(getResources(),scaledBitmap));
				image.setVisibility(View.VISIBLE);


			} else {
				image.setImageDrawable(null);
				image.setVisibility(View.GONE);
				image.setOnClickListener(null);
			}
		}
	}
}
