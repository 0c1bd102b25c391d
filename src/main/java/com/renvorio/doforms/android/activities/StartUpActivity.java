/*
 * Runs the app's launch screen. It checks storage and connectivity, then either starts the
 * registration wizard when no mobile record is stored, or syncs forms from the server and fetches
 * server notices before opening the main menu. onCreate leads either to setupView, which chains
 * the wizard's child activities through onActivityResult by request code, or to buildView, which
 * starts a FormSynchronizerTask whose callbacks report progress and completion. Results are kept
 * in mArrResult and mArrNoticeResult and shown through managed dialogs built in onCreateDialog, so
 * removeDialog has to come before showDialog whenever a dialog's content must change. bStartUp
 * decides whether each path ends by opening the main menu or by just finishing, and state survives
 * recreation through the saved bundle and the retained task.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.MobileSettings;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Registers itself with the sync task through setSynchronizerListener and with the notice task
 * through setServerNoticeListener, so both tasks report back through the interface methods below.
 */
public class StartUpActivity extends Activity implements FormAndRecordDownloaderListener, ServerNoticeListener {

	private final String logTag = "StartUpActivity";

	private AlertDialog mAlertDialog;
	private AlertDialog mUpdateFormFailedDialog;

	private ProgressDialog mProgressDialog;
	private ProgressDialog mCancelProgressDialog;
	private ProgressDialog mUpdateFormProgressDialog;

	private AlertDialog mAlertNoInternetDialog;
	private AlertDialog mAlertNoSdCardDialog;

	private AlertDialog mSkipDialog;
	
	private AlertDialog mInformDialog;
	private AlertDialog mAlertNoticeDialog;

	private ProgressDialog mProgressNoticeDialog;

	private FormSynchronizerTask mFormSynchronizerTask;
	private ServerNoticeTask mServerNoticeTask;

	/**
	 * Account values typed in the wizard or read from the stored mobile record; they are passed
	 * forward as extras so each wizard step shows what was already entered.
	 */
	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";

	/**
	 * Screen state, starting at SCREEN_STATE_START and set to SCREEN_STATE_SETUP once the wizard
	 * is launched; it is saved in the bundle so a recreated activity does not launch the wizard
	 * again on top of the screens already running.
	 */
	private int mState = 0;

	/**
	 * Form counters kept so a progress dialog rebuilt after recreation repeats the last count; a
	 * non-zero total here wins over the record counters when the title is chosen.
	 */
	private int mProgress = 0;
	private int mProgressTotal = 0;
	
	/**
	 * Record counters, used for the title only when the form total is 0.
	 */
	private int mRecordProgress = 0;
	private int mRecordProgressTotal = 0;

	private static final String KEY_SCREEN_STATE = "screenstate";
	private static final String KEY_PROGRESS_COUNT = "progresscount";
	private static final String KEY_PROGRESS_TOTAL = "progresstotal";

	private static final String KEY_PROGRESS_RECORD_COUNT = "progressrecordcount";
	private static final String KEY_PROGRESS_RECORD_TOTAL = "progressrecordtotal";

	private static final String KEY_RESULT = "key result";
	private static final String KEY_NOTICE_RESULT = "key notice result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; their values overlap
	 * the dialog ids below (8 is also ALERT_UPDATE_FORM_FAILED_DIALOG), and onActivityResult
	 * switches on that dialog id as a request code too.
	 */
	private static final int FIRST_TIME_SETUP = 8;
	private static final int MAIN_MENU_SCR = 9;
	private static final int WELCOME_SCR = 7;
	private static final int PHONENUMBER_ADD = 1;
	private static final int PIN_ADD = 2;
	private static final int NICKNAME_ADD = 3;
	private static final int TEST_ACCOUNT = 4;
	private static final int SERVICE_NOTICE = 5;
	private static final int TERMS_CONDITIONS = 6;

	private static final int SCREEN_STATE_START = 0;
	private static final int SCREEN_STATE_NO_INTERNET = 1;
	private static final int SCREEN_STATE_NO_SDCARD = 2;
	private static final int SCREEN_STATE_SETUP = 3;

	/**
	 * Ids passed to showDialog, removeDialog and showDialogInPause and dispatched in
	 * onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int UPDATE_INFORM_DIALOG = 3;
	private static final int NOTICE_RESULT_DIALOG = 4;
	private static final int NOTICE_PROGRESS_DIALOG = 5;
	private static final int ALERT_NO_INTERNET_DIALOG = 6;
	private static final int ALERT_NO_SD_CARD_DIALOG = 7;
	private static final int ALERT_UPDATE_FORM_FAILED_DIALOG = 8;
	private static final int UPDATE_FORM_PROGRESS_DIALOG = 9;
	private static final int ALERT_SKIP_DIALOG = 10;
	private static final int CANCEL_PROGRESS_DIALOG = 11;
	private static final int UPDATE_FORM_PROGRESS_DIALOG_2 = 12;
	
	/**
	 * Sync result whose element 0 is a status code; later elements hold counts or a message,
	 * depending on the path. A non-null value also stops buildView from starting another sync
	 * after recreation.
	 */
	private ArrayList<String> mArrResult = null;
	/**
	 * Notice result: element 0 is a status code and element 1 a JSON object whose values are the
	 * notice texts.
	 */
	private ArrayList<String> mArrNoticeResult = null;

	/**
	 * Dialog id deferred by showDialogInPause while paused; 0 means none, and onResume shows it
	 * and clears it.
	 */
	private int mCurrentDlg = 0;
	
	/**
	 * Static, so it spans instances: it marks that a launch with an action is already running, and
	 * a second such launch finishes at once.
	 */
	public static boolean bLaunched = false;
	/**
	 * Set to false when the intent has no action; non-startup runs then finish instead of opening
	 * the main menu and use the notice progress dialog.
	 */
	private boolean bStartUp = true;

	/**
	 * Set in onPause and cleared in onResume; showDialogInPause reads it to decide whether to
	 * defer a dialog.
	 */
	boolean isPaused = false;
	
	// constructor
	public StartUpActivity() {}

	/**
	 * Order matters here: the duplicate-launch guard runs first, then saved state is restored,
	 * then storage and network are checked, and only then is the mobile record read to choose
	 * between syncing and setup.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.start_up_layout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_name) + " > " + getString(R.string.start_up));
		
		Intent intent = getIntent();
		Log.i(logTag, "onCreate bLaunched 1: " + bLaunched);
		Log.i(logTag, "onCreate intent.getAction(): " + intent.getAction());
		
		// An intent without an action marks a non-startup run, so the title drops the start-up
		// suffix.
		if (intent.getAction() == null) {
			bStartUp = false;
			((TextView) findViewById(R.id.title_text)).setText(getString(R.string.app_name));
		} else {
			if (bLaunched) {
				// Clearing the action on this duplicate's intent makes its onDestroy skip
				// resetting bLaunched, which still belongs to the instance already running.
				intent.setAction(null);
				finish();
				Log.i(logTag, "onCreate finish.....");

				return;
			} else {
				bLaunched = true;
			}
		}
		
		Log.i(logTag, "onCreate bLaunched 2: " + bLaunched);

		// Restores what onSaveInstanceState wrote, including a deferred dialog id and the sync
		// results that decide whether buildView syncs again.
		if (icicle != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");

			mState = icicle.getInt(KEY_SCREEN_STATE);
			mPhoneNumber = icicle.getString("phonenumber");
			mPIN = icicle.getString("pin");
			mNickname = icicle.getString("nickname");
			mProgress = icicle.getInt(KEY_PROGRESS_COUNT);
			mProgressTotal = icicle.getInt(KEY_PROGRESS_TOTAL);
			mRecordProgress = icicle.getInt(KEY_PROGRESS_RECORD_COUNT);
			mRecordProgressTotal = icicle.getInt(KEY_PROGRESS_RECORD_TOTAL);
			mArrResult = icicle.getStringArrayList(KEY_RESULT);
			mArrNoticeResult = icicle.getStringArrayList(KEY_NOTICE_RESULT);
			mCurrentDlg = icicle.getInt(KEY_CURRENT_DIALOG);
		}

		// Storage is checked before connectivity, so a missing or full card takes precedence. The
		// alert is shown only on a fresh create because managed dialogs that were showing before
		// recreation are restored by the framework.
		if(!FileUtils.isStorageAvailable() || !FileUtils.isAvailableSDCardSize()) {
			if (icicle == null) {
				Log.i(logTag, "onCreate - show no sd card dialog");

				showDialog(ALERT_NO_SD_CARD_DIALOG);
			}
			return;
		}

		// internet off
		if (!CommonUtils.getInstance().isInternetReady(this)) {
			if (icicle == null) {
				Log.i(logTag, "onCreate - show no internet dialog");

				showDialog(ALERT_NO_INTERNET_DIALOG);
			}

			return;
		}

		// A stored mobile record means the device is registered, so its credentials are loaded and
		// the sync starts; otherwise the setup wizard begins.
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		Cursor c = null;
		try {
			c = fda.fetchMobile();

			if (c.getCount() > 0) {
				startManagingCursor(c);
				mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
				mPIN = c.getString(c.getColumnIndex("pin")); 
				mNickname = c.getString(c.getColumnIndex("nickname"));
				buildView();
			} else {
				// The wizard starts only from the start state, because after recreation mState is
				// SCREEN_STATE_SETUP and the wizard screens are already on the stack. setupView
				// runs before mState changes, so it takes its default branch and opens the terms
				// screen.
				if(mState == SCREEN_STATE_START) {
					setupView();
					mState = SCREEN_STATE_SETUP;
				}
			}
		} finally {
			// The nested finally closes the database even if releasing the cursor throws.
			try {
				stopManagingCursor(c);
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	/**
	 * Picks the wizard's entry screen by mState. Any state except SCREEN_STATE_SETUP clears the
	 * phone number and opens the terms screen. SCREEN_STATE_SETUP skips the terms and opens the
	 * welcome screen, which is how a TEST_ACCOUNT retry restarts after the first pass.
	 */
	private void setupView() {
		switch (mState) {
			default:
				mPhoneNumber = "";
				
				Intent pAdd = new Intent(getApplicationContext(), TermConditionActivity.class);
				startActivityForResult(pAdd, TERMS_CONDITIONS);
				break;
			case SCREEN_STATE_SETUP:
				Intent intentTerm = new Intent( getApplicationContext(), WelcomeActivity.class);
				startActivityForResult(intentTerm, WELCOME_SCR);
				break;
		}
	}

	/**
	 * Starts or resumes the form sync. With no retained object and no saved result, it shows the
	 * progress dialog and runs a new FormSynchronizerTask. With a task retained by
	 * onRetainNonConfigurationInstance, it only registers this instance as listener so later
	 * callbacks reach it. A saved mArrResult with nothing retained starts nothing.
	 */
	private void buildView() {
		Object data = getLastNonConfigurationInstance();

		if (data == null && mArrResult == null) {
			Log.i(logTag, "buildView null !");
			
			mFormSynchronizerTask = (FormSynchronizerTask) data;
			// The dialog is shown before the task starts, so progress callbacks find
			// mUpdateFormProgressDialog to update.
			showDialog(UPDATE_FORM_PROGRESS_DIALOG);
			mFormSynchronizerTask = new FormSynchronizerTask();
			mFormSynchronizerTask.setSynchronizerListener(this);
			mFormSynchronizerTask.setGlobalContext(this);
			mFormSynchronizerTask.setDownloadServer("https://forms-server.example/formList");
			mFormSynchronizerTask.execute();
		} else if (data instanceof FormSynchronizerTask) {
			mFormSynchronizerTask = (FormSynchronizerTask) data;
			mFormSynchronizerTask.setSynchronizerListener(this);
		} else if (data instanceof ServerNoticeTask) {
			mServerNoticeTask = (ServerNoticeTask) data;
			mServerNoticeTask.setServerNoticeListener(this);
		}
	}

	/**
	 * Stores the counts for any later rebuild, then rewrites the title of whichever progress
	 * dialog exists; with progress 3 and total 12, the title is updating_formXofY formatted with 3
	 * and 12.
	 */
	@Override
	public void progressFormUpdate(int progress, int total) {
		String updateText = getString(R.string.updating_formXofY, progress, total);
		
		mProgress = progress;
		mProgressTotal = total;
		
		if(mProgressDialog != null)
			((TextView) mProgressDialog.findViewById(android.support.v4.R.id.text)).setText(updateText);

		if(mUpdateFormProgressDialog != null) {
			Log.i(logTag, "progressUpdate " + updateText);
			((TextView) mUpdateFormProgressDialog.findViewById(android.support.v4.R.id.text)).setText(updateText);
		}
	}

	/**
	 * Writes every key that onCreate reads back; the three account fields use literal keys that
	 * must match those reads.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i(logTag, "onSaveInstanceState");

		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_SCREEN_STATE, mState);
		savedInstanceState.putString("phonenumber", mPhoneNumber);
		savedInstanceState.putString("pin", mPIN);
		savedInstanceState.putString("nickname", mNickname);
		savedInstanceState.putInt(KEY_PROGRESS_COUNT, mProgress);
		savedInstanceState.putInt(KEY_PROGRESS_RECORD_COUNT, mRecordProgress);
		savedInstanceState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
		savedInstanceState.putInt(KEY_PROGRESS_RECORD_TOTAL, mRecordProgressTotal);
		savedInstanceState.putStringArrayList(KEY_RESULT, mArrResult);
		savedInstanceState.putStringArrayList(KEY_NOTICE_RESULT, mArrNoticeResult);
		savedInstanceState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}

	public void resetVirtualKey() {
	}

	/**
	 * Steps through the wizard: each child returns an action extra, where action_back goes to the
	 * previous screen and next_back to the next, in the order terms, welcome, phone number, PIN,
	 * nickname, test account. The value returned by each step is stored before moving on. A
	 * cancelled result or cancel_back ends this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == PHONENUMBER_ADD || requestCode == PIN_ADD || requestCode == NICKNAME_ADD) {
				resetVirtualKey();
			}

			finish();

			return;
		}

		String action = intent.getStringExtra("action");

		if ("cancel_back".equals(action)) {
			resetVirtualKey();
			
			finish();
			
			return;
		}

		switch (requestCode) {
			case PHONENUMBER_ADD:
				if ("action_back".equals(action)) {
					resetVirtualKey();
					
					mPhoneNumber = intent.getStringExtra("phonenumber");
					Intent pAdd = new Intent(getApplicationContext(), WelcomeActivity.class);
					startActivityForResult(pAdd, WELCOME_SCR);
				} else if ("next_back".equals(action)) {
					mPhoneNumber = intent.getStringExtra("phonenumber");
					Intent pAdd = new Intent(getApplicationContext(), PinEditActivity.class);
					pAdd.putExtra("pin", mPIN); 
					pAdd.putExtra("mobileupdate", true); 
					startActivityForResult(pAdd, PIN_ADD);
				}
				break;

			case PIN_ADD:
				if ("action_back".equals(action)) {
					mPIN = intent.getStringExtra("pin");
					Intent pAdd = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
					pAdd.putExtra("phonenumber", mPhoneNumber); 
					pAdd.putExtra("mobileupdate", true); 
					startActivityForResult(pAdd, PHONENUMBER_ADD);
				} else if ("next_back".equals(action)) {
					mPIN = intent.getStringExtra("pin");
					Intent pAdd = new Intent(getApplicationContext(), NicknameEditActivity.class);
					pAdd.putExtra("nickname", mNickname); 
					pAdd.putExtra("mobileupdate", true);
					startActivityForResult(pAdd, NICKNAME_ADD);
				}
				break;

			case NICKNAME_ADD:
				if ("action_back".equals(action)) {
					mNickname = intent.getStringExtra("nickname");
					Intent pAdd = new Intent(getApplicationContext(), PinEditActivity.class);
					pAdd.putExtra("pin", mPIN); 
					pAdd.putExtra("mobileupdate", true);
					startActivityForResult(pAdd, PIN_ADD);
				} else if ("next_back".equals(action)) {
					resetVirtualKey();
						
					mNickname = intent.getStringExtra("nickname");
						
					Intent pAdd = new Intent(getApplicationContext(), TestAccountActivity.class);
					pAdd.putExtra("phonenumber", mPhoneNumber); 
					pAdd.putExtra("pin", mPIN); 
					pAdd.putExtra("nickname", mNickname); 
					pAdd.putExtra("mobileupdate", true); 
					startActivityForResult(pAdd, TEST_ACCOUNT);
				}
				break;
			// next_back starts the sync; retry reruns setupView, and since mState is
			// SCREEN_STATE_SETUP after onCreate launched the wizard, it restarts from the welcome
			// screen.
			case TEST_ACCOUNT:
				if ("action_back".equals(action)) {
					Intent pAdd = new Intent(getApplicationContext(), NicknameEditActivity.class);
					pAdd.putExtra("mobileupdate", true); 
					pAdd.putExtra("nickname", mNickname); 
					startActivityForResult(pAdd, NICKNAME_ADD);
				}else if ("next_back".equals(action)) {
					buildView();
				}
				else if ("retry".equals(action)) {
					setupView();
				}
				break;

			// Finishes this screen and, on a startup run with a stored mobile record, opens the
			// main menu in its place.
			case SERVICE_NOTICE:
				finish();

				if(bStartUp) {
					FileDbAdapter fda = new FileDbAdapter(this);
					fda.openReadOnly();

					Cursor c = null;
					try {
						c = fda.fetchMobile();

						if(c.getCount() > 0) {
							Intent main = new Intent(getApplicationContext(), NavBarStyleMainActivity.class);
							startActivity(main);
						}
					} finally {
						try {
							c.close();
						} finally {
							fda.closeReadOnly();
						}
					}
				}

				break;
				
			// The main menu was opened for a result by moveToMainMenu, so when it returns this
			// activity closes as well.
			case MAIN_MENU_SCR:
				finish();
				
				break;
				
			case WELCOME_SCR:
				if ("next_back".equals(action)) {
					Intent pAdd = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
					pAdd.putExtra("phonenumber", mPhoneNumber); 
					pAdd.putExtra("mobileupdate", true); 
					startActivityForResult(pAdd, PHONENUMBER_ADD);
				}
				break;
				
			case TERMS_CONDITIONS:
				if ("next_back".equals(action)) {
					Intent intentTerm = new Intent( getApplicationContext(), WelcomeActivity.class);
					startActivityForResult(intentTerm, WELCOME_SCR);
				}
				break;
				
			// Request code 8: back goes to the welcome screen and next goes to phone number entry.
			case ALERT_UPDATE_FORM_FAILED_DIALOG:
				if ("action_back".equals(action)) {
					resetVirtualKey();
					
					Intent pAdd = new Intent(getApplicationContext(), WelcomeActivity.class);
					startActivityForResult(pAdd, WELCOME_SCR);
				} else if ("next_back".equals(action)) {
					Intent pAdd = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
					pAdd.putExtra("phonenumber", mPhoneNumber); 
					pAdd.putExtra("mobileupdate", true); 
					startActivityForResult(pAdd, PHONENUMBER_ADD);
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The framework calls this once per id until removeDialog discards the cached dialog, so the
	 * text built here is a snapshot of the fields at creation time. Unhandled ids and the early
	 * returns yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id: " + id);
		
		AlertDialog dialog = null;

		DialogInterface.OnClickListener okListener = null;
		DialogInterface.OnClickListener cancelListener = null;
		DialogInterface.OnClickListener retryListener = null;

		View titleView = null;

		switch(id) {
			case PROGRESS_DIALOG:
				
				// Form progress dialog whose Skip button cancels the sync task outright; its title
				// shows form counts when they are known.
				mProgressDialog = new ProgressDialog(this);

				titleView = View.inflate(this, R.layout.form_update_title, null);
				mProgressDialog.setCustomTitle(titleView);

				DialogInterface.OnClickListener progressMsListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mFormSynchronizerTask != null) {
							mFormSynchronizerTask.cancel(true);
						}
					}
				};

				String msgUpdate;
				// A total of 0 means no form counts have arrived yet, so the generic checking text
				// is shown instead.
				if (mProgressTotal != 0) {
					msgUpdate = getString(R.string.updating_formXofY, mProgress, mProgressTotal);
					TextView tv = (TextView) titleView.findViewById(android.support.v4.R.id.text);
					tv.setText(msgUpdate);
				} else {
					msgUpdate = getString(R.string.checking_for_form_update);
					TextView tv = (TextView) titleView.findViewById(android.support.v4.R.id.text);
					tv.setText(msgUpdate);
				}

				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(getString(R.string.skip), progressMsListener);

				mProgressDialog.setOnKeyListener(onKeyDialog);
				return mProgressDialog;

			case ALERT_NO_SD_CARD_DIALOG:
				return createNoSDCardDialog();

			case ALERT_NO_INTERNET_DIALOG:
				return createNoInternetDialog();

			case UPDATE_FORM_PROGRESS_DIALOG:

				return createUpdateFormProgressDialog(false);
				
			case UPDATE_FORM_PROGRESS_DIALOG_2:

				return createUpdateFormProgressDialog(true);
				
			case UPDATE_INFORM_DIALOG:
				
				// Success summary from mArrResult: index 2 compared with "0" picks the no-forms
				// text; otherwise indexes 1 and 2 fill the success text, so "5" and "3" give
				// successfully_update formatted with 5 and 3. With dispatch data ready, index 3
				// must be "1" and index 4 not "0" for the dispatch counts at indexes 4 and 5 to be
				// added.
				titleView = View.inflate(this, R.layout.no_internet_dialog, null);

				ImageView ivInternet = (ImageView) titleView.findViewById(R.id.image);
				ivInternet.setImageResource(android.R.drawable.ic_dialog_info);
				
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setCancelable(false);
				mInformDialog.setCustomTitle(titleView);

				String sUpdateInfo = null;
				
				// Without a sync result there is nothing to summarise, so no dialog is created.
				if(mArrResult == null) {
					return null;
				}
				
				if (mArrResult.get(2).equals("0")) {
					sUpdateInfo = getString(R.string.no_form_for_update);
				} else {
					sUpdateInfo = getString(R.string.successfully_update, mArrResult.get(1), mArrResult.get(2));
				}

				if(Config.isDispatchDataReady() && mArrResult.size() >= 4) {
					if (!mArrResult.get(3).equals("1")) {
						sUpdateInfo = sUpdateInfo + "\n" + getString(R.string.dispatch_no_record);
					} else {
						if (mArrResult.get(4).equals("0")) {
							sUpdateInfo = sUpdateInfo + "\n" + getString(R.string.dispatch_no_record);
						} else {
							sUpdateInfo = sUpdateInfo + "\n" + getString(R.string.dispatch_successfully,
											mArrResult.get(4), mArrResult.get(5));
						}
					}
				}

				TextView updateInfoText = (TextView) titleView.findViewById(android.support.v4.R.id.text);
				updateInfoText.setText(sUpdateInfo);
	
				mInformDialog.setButton(getString(R.string.done), closeListener);
				mInformDialog.setOnKeyListener(onKeyDialog);
				mInformDialog.setCancelable(false);
				
				return mInformDialog;
				
			case ALERT_UPDATE_FORM_FAILED_DIALOG:

				return createUpdateFormFailedDialog();
				
			case NOTICE_RESULT_DIALOG:
				
				// Without a notice result there is nothing to show, so no dialog is created.
				if(mArrNoticeResult == null) {
					return null;
				}

				// Status "1" with a non-empty payload lists the notices; any other result goes to
				// the failure dialog below.
				if (mArrNoticeResult.get(0).equals("1") && !mArrNoticeResult.get(1).equals("")) {
					JSONObject servicenotice = null;
					String[] listNotices = null;

					try {
						servicenotice = new JSONObject(mArrNoticeResult.get(1));

						JSONArray jnames = servicenotice.names();

						ArrayList<String[]> arrSorted = new ArrayList<String[]>();

						// Each entry pairs a JSON key with its value so the values can be ordered
						// by key.
						for(int i = 0; i < jnames.length(); i++) {
							arrSorted.add(new String[] {jnames.getString(i),  servicenotice.getString(jnames.getString(i))});
						}

						// Sorts keys in descending string order, since arg1 is compared to arg0:
						// keys "a", "c", "b" list the notices as c, b, a. The comparison is by
						// characters, so "9" comes before "10".
						Collections.sort(arrSorted, new Comparator<String[]>() {
							@Override
							public int compare(String[] arg0, String[] arg1) {
								return arg1[0].compareTo(arg0[0]);
							}
						});

						listNotices = new String[arrSorted.size()];
						
						for(int i = 0; i < arrSorted.size(); i++) {
							listNotices[i] = arrSorted.get(i)[1];
						}
					} catch (Exception e) {
						servicenotice = null;
						listNotices = null;
					}

					if(servicenotice != null) {
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_simple_list_item_1, listNotices);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setAdapter(adapter, null);
						builder.setItems(listNotices, null);

						mAlertNoticeDialog = builder.create();
						mAlertNoticeDialog.setTitle(R.string.server_notice);
						mAlertNoticeDialog.setCancelable(false);

						// OK on the notice list goes through moveToMainMenu, which opens the main
						// menu on startup or finishes otherwise.
						okListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								moveToMainMenu();
							}
						};

						mAlertNoticeDialog.setButton(getString(R.string.ok), okListener);
						mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
						return mAlertNoticeDialog;
					}

					break;
				}

				mAlertNoticeDialog = new AlertDialog.Builder(this).create();
				mAlertNoticeDialog.setTitle(getString(R.string.update_failed));

				// Statuses "3" and "2" pick specific connection messages; any other status,
				// including a "1" that failed the check above, gets the general no-internet text.
				if("3".equals(mArrNoticeResult.get(0))) {
					mAlertNoticeDialog.setMessage(getString(R.string.could_not_connect));
				} else if("2".equals(mArrNoticeResult.get(0))) {
					mAlertNoticeDialog.setMessage(getString(R.string.connection_timeout_msg));
				} else {
					mAlertNoticeDialog.setMessage(getString(R.string.no_internet_msg2));
				}

				// Cancel sits in the BUTTON1 slot and Retry in BUTTON2, and each listener checks
				// its own slot. Retry fetches notices again, and updateComplete removes this
				// dialog so the next result rebuilds it.
				cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON1) {
							moveToMainMenu();
						}
					}
				};

				retryListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (whichButton == DialogInterface.BUTTON2) {
							getServerNotice();
						}
					}
				};

				mAlertNoticeDialog.setButton(getString(R.string.cancel), cancelListener);
				mAlertNoticeDialog.setButton2(getString(R.string.retry), retryListener);

				mAlertNoticeDialog.setCancelable(false);
				mAlertNoticeDialog.setOnKeyListener(onKeyDialog);

				return mAlertNoticeDialog;
				
			case NOTICE_PROGRESS_DIALOG:

				// Progress for a non-startup notice fetch. Cancel cancels the task and detaches
				// the listener before finishing with RESULT_OK and action next_back.
				mProgressNoticeDialog = new ProgressDialog(this);

				DialogInterface.OnClickListener progressNoticeListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						if(mServerNoticeTask != null) {
							mServerNoticeTask.cancel(true);
							mServerNoticeTask.setServerNoticeListener(null);
						}

						Intent intent = new Intent();
						intent.putExtra("action", "next_back");
						setResult(RESULT_OK, intent);

						finish();
					}
				};
				
				mProgressNoticeDialog.setTitle(getString(R.string.server_notice));
				mProgressNoticeDialog.setMessage(getString(R.string.please_wait));
				mProgressNoticeDialog.setIndeterminate(true);
				mProgressNoticeDialog.setCancelable(false);
				mProgressNoticeDialog.setButton(getString(R.string.cancel), progressNoticeListener);

				mProgressNoticeDialog.setOnKeyListener(onKeyDialog);
				return mProgressNoticeDialog;
				
			case ALERT_SKIP_DIALOG:
				return createSkipDialog();
				
			case CANCEL_PROGRESS_DIALOG:
				
				// Shown after Skip cancels the sync; the RESULT_SKIP branch of downloadingComplete
				// removes it. The layout's empty view is hidden first.
				findViewById(android.R.id.empty).setVisibility(View.GONE);
					
				mCancelProgressDialog = new ProgressDialog(this);
				mCancelProgressDialog.setIndeterminate(true);
				mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mCancelProgressDialog.setCancelable(false);
				mCancelProgressDialog.setMessage(getString(R.string.skipping_update));

				mCancelProgressDialog.setOnKeyListener(onKeyDialog);
				return mCancelProgressDialog;
		}
		return dialog;
	}

	/**
	 * Hands a running task to the next instance, preferring the sync task over the notice task;
	 * buildView picks it up by its type. When neither is running, it returns mFormSynchronizerTask
	 * as it is, which may be null or finished.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(logTag, "onRetainNonConfigurationInstance");

		if ( mFormSynchronizerTask != null && !mFormSynchronizerTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			return mFormSynchronizerTask;
		} else if(mServerNoticeTask != null && !mServerNoticeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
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
	 * Only an instance started with an action owns bLaunched, so only that instance clears the
	 * flag; a duplicate had its action cleared in onCreate.
	 */
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		
		Intent intent = getIntent();
		Log.i(logTag, "onDestroy intent.getAction(): " + intent.getAction());

		if (intent.getAction() != null) {
			bLaunched = false;
		}

		Log.i(logTag, "onDestroy bLaunched: " + bLaunched);
		
		super.onDestroy();
	}
	
	/**
	 * Shows a dialog deferred by showDialogInPause or restored from the bundle, then clears the id
	 * so it is shown only once.
	 */
	@Override
	protected void onResume() {
		isPaused = false;
		
		Log.i(logTag, "onResume mCurrentDlg:" + mCurrentDlg);
		
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
			
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		
		super.onResume();
	}

	/**
	 * Routes the sync result. Statuses "0", "2", "4" and "6" replace the progress dialogs with the
	 * failure dialog. RESULT_SKIP opens the main menu on startup and shows the skip dialog
	 * otherwise. Any other status saves the check time, then either fetches notices (on startup,
	 * with the progress dialog left up until updateComplete removes it) or shows the summary.
	 */
	@Override
	public void downloadingComplete(ArrayList<String> result) {
		mArrResult = result;
		mFormSynchronizerTask.setSynchronizerListener(null);

		if(mArrResult != null) {
			if ("0".equals(mArrResult.get(0)) || "2".equals(mArrResult.get(0)) || "4".equals(mArrResult.get(0)) || "6".equals(mArrResult.get(0))) {
				// Both progress variants are removed because either one may be showing, the second
				// after a lookup skip.
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				
				showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
			} else {
				// the update complete. Then check for notice...
				if(FormSynchronizerTask.RESULT_SKIP.equals(mArrResult.get(0))) {
					if(bStartUp) {
						removeDialog(CANCEL_PROGRESS_DIALOG);
						moveToMainMenu();
					} else {
						removeDialog(CANCEL_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
						showDialogInPause(ALERT_SKIP_DIALOG);
					}
				}
				else {
					MobileSettings.saveLastTimeCheckForUpdates(this);
					
					if(bStartUp) {
						getServerNotice();
					} else {
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
						showDialogInPause(UPDATE_INFORM_DIALOG);
					}
				}
			}
		}
	}
	
	/**
	 * Shows the dialog now or, while paused, stores its id for onResume. Only the latest id is
	 * kept, so two calls while paused leave only the second.
	 */
	private void showDialogInPause(int id) {
		mCurrentDlg = 0;
		
		if (!isPaused) {
			showDialog(id);
		} else {
			mCurrentDlg = id;
		}
	}

	/**
	 * On startup the notice fetch ran under the still-open sync progress dialog, so that dialog is
	 * removed; otherwise the notice progress dialog is removed. Status "1" is parsed once as JSON:
	 * valid JSON shows the notice list, and a parse failure goes straight to moveToMainMenu. Other
	 * statuses show the failure view of the same dialog.
	 */
	@Override
	public void updateComplete(ArrayList<String> result) {
		Log.i(logTag, "updateComplete Notice update completed !");
		
		if(bStartUp) {
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
		} else {
			removeDialog(NOTICE_PROGRESS_DIALOG);
		}
		// the result dialog is built for this result, not reused from an earlier (failed) fetch
		removeDialog(NOTICE_RESULT_DIALOG);
		
		mArrNoticeResult = result;

		if(mArrNoticeResult.get(0).equals("1")) {
			JSONObject servicenotice = null;

			String[] listNotices = null;

			try	{
				servicenotice = new JSONObject(mArrNoticeResult.get(1));

				JSONArray jnames = servicenotice.toJSONArray(servicenotice.names());

				listNotices = new String[jnames.length()];

				for(int i = 0; i < jnames.length(); i++) {
					listNotices[i] = jnames.getString(i);
				}	
			}
			catch (Exception e)	{
				servicenotice = null;
			}

			if(servicenotice != null) {
				showDialogInPause(NOTICE_RESULT_DIALOG);
			} else {
				moveToMainMenu();
			}
		} else {
			showDialogInPause(NOTICE_RESULT_DIALOG);
		}
	}

	/**
	 * Reads the stored phone number and PIN and passes them to a new ServerNoticeTask; with no
	 * stored record it skips notices and moves on. Only a non-startup run shows its own progress
	 * dialog, because on startup the sync progress dialog is still up.
	 */
	private void getServerNotice() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		Cursor c = null;
		try {
			c = fda.fetchMobile();

			if (c.getCount() > 0) {
				startManagingCursor(c);

				String msMobile = c.getString(c.getColumnIndex("phonenumber"));
				String msPin = c.getString(c.getColumnIndex("pin"));

				mServerNoticeTask = new ServerNoticeTask();
				mServerNoticeTask.setServer("https://forms-server.example/mobilenoticelist");
				mServerNoticeTask.setActivity(this);
				mServerNoticeTask.setServerNoticeListener(this);

				if(!bStartUp) {
					showDialog(NOTICE_PROGRESS_DIALOG);
				}

				mServerNoticeTask.execute(msMobile, msPin);
			} else {
				moveToMainMenu();
			}
		} finally {
			try {
				stopManagingCursor(c);
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	/**
	 * On startup opens the main menu for a result, so its return finishes this activity (see
	 * MAIN_MENU_SCR); otherwise it just finishes.
	 */
	private void moveToMainMenu() {
		if(bStartUp) {
			Intent intent = new Intent(getApplicationContext(), NavBarStyleMainActivity.class);
			startActivityForResult(intent, MAIN_MENU_SCR);
		} else {
			finish();
		}
	}
	
	/**
	 * Done button of the summary and skip dialogs: startup runs move to the main menu, and other
	 * runs fetch notices next.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON1:
					if(bStartUp) {
						moveToMainMenu();
					} else {
						getServerNotice();
					}
					break;
			}
		}
	};
	
	// swallows the search key so it cannot interfere with the dialogs
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {	
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Zeroes the form counters because a rebuilt progress dialog prefers them; after forms 5 of 5
	 * and then records 2 of 10, the reset lets a rebuilt title show records 2 of 10 rather than
	 * forms 5 of 5.
	 */
	@Override
	public void progressRecordUpdate(int progress, int total) {
		mProgress = 0;
		mProgressTotal = 0;
		
		String updateText = "";
		updateText = getString(R.string.dispatch_recordXofY, progress, total);

		mRecordProgress = progress;
		mRecordProgressTotal = total;
		
		if(mUpdateFormProgressDialog != null) {
			Log.i(logTag, "progressRecordUpdate " + updateText);
			((TextView) mUpdateFormProgressDialog.findViewById(android.support.v4.R.id.text)).setText(updateText);
		}
	}
	
	/**
	 * Progress 0 shows the lookup-data text and anything above shows the lookup-record text. The
	 * Skip button compares the title against these two strings to choose between cancelling only
	 * the lookup and cancelling the whole sync, so both places must use the same strings.
	 */
	@Override
	public void progressLookupUpdate(int progress, int total) {
		String updateText = getString(R.string.update_lookup_data);
		
		if(progress > 0)
			updateText = getString(R.string.update_lookup_record);

		if(mUpdateFormProgressDialog != null) {
			Log.i(logTag, "progressLookupUpdate " + updateText);
			((TextView) mUpdateFormProgressDialog.findViewById(android.support.v4.R.id.text)).setText(updateText);
		}
	}

	/**
	 * Text and button depend on whether a mobile record is stored: with one, Close continues to
	 * the main menu through closeListener2; without one, Close finishes the activity.
	 */
	private Dialog createNoInternetDialog() {
		TextView noInternetText = null;
		
		View titleView = View.inflate(this, R.layout.no_internet_dialog, null);
		
		ImageView ivInternet = (ImageView) titleView.findViewById(R.id.image);
		ivInternet.setImageResource(android.R.drawable.ic_dialog_info);

		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
		
		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(titleView);

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		Cursor c = null;
		try {
			c = fda.fetchMobile();

			if (c.getCount() > 0) {
				noInternetText = (TextView) titleView.findViewById(android.support.v4.R.id.text);
				noInternetText.setText(getString(R.string.no_internet_msg));

				mAlertNoInternetDialog.setButton(getString(R.string.close), closeListener2);
			} else {
				noInternetText = (TextView) titleView.findViewById(android.support.v4.R.id.text);
				noInternetText.setText(getString(R.string.no_internet_start_setup_msg));

				mAlertNoInternetDialog.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						return;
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

		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);

		mAlertNoInternetDialog.setCancelable(false);

		return mAlertNoInternetDialog;
	}

	/**
	 * Shared by the no-internet and update-failed dialogs: BUTTON1 continues to the main menu.
	 */
	DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON1:
					moveToMainMenu();
					break;
			}
		}
	};

	/**
	 * The message and button follow whichever check fails, and a click checks again at that
	 * moment: storage still missing finishes, storage present but too small continues to the main
	 * menu, and if both checks now pass the click only dismisses.
	 */
	private Dialog createNoSDCardDialog() {
		mAlertNoSdCardDialog = new AlertDialog.Builder(this).create();
		mAlertNoSdCardDialog.setTitle(getString(R.string.warning));

		DialogInterface.OnClickListener dialogSdListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON1:
						if (!FileUtils.isStorageAvailable()) {
							finish();
							return;
						} else if(!FileUtils.isAvailableSDCardSize()) {
							moveToMainMenu();
						}
						break;
				}
			}
		};

		if(!FileUtils.isStorageAvailable()) {
			mAlertNoSdCardDialog.setMessage(getString(R.string.sd_card_is_not_available));
			mAlertNoSdCardDialog.setButton(getString(R.string.exit), dialogSdListener);
		} else if(!FileUtils.isAvailableSDCardSize()) {
			mAlertNoSdCardDialog.setMessage(getString(R.string.sdcard_full, 10));
			mAlertNoSdCardDialog.setButton(getString(R.string.ok), dialogSdListener);
		}

		mAlertNoSdCardDialog.setCancelable(false);
		mAlertNoSdCardDialog.setOnKeyListener(onKeyDialog);

		return mAlertNoSdCardDialog;
	}

	/**
	 * Builds the failure text from mArrResult. A result with more than one element shows element 1
	 * as the message and always offers Retry. A single status picks the message: "0" and "2" offer
	 * Retry, "4" and "29" keep only Cancel, "30" swaps Cancel for an OK that sets
	 * RESULT_FIRST_USER, locks the license through CommonUtils and finishes, and "6" swaps Cancel
	 * for a button that fetches notices.
	 */
	private Dialog createUpdateFormFailedDialog() {
		if(mArrResult == null) {
			return null;
		}

		String nResult = mArrResult.get(0);

		mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateFormFailedDialog.setTitle(getString(R.string.update_failed));

		mUpdateFormFailedDialog.setButton(getString(R.string.cancel), closeListener2);

		// Retry dismisses this dialog and starts a new task set up as in buildView; a new instance
		// is needed because an AsyncTask can be executed only once.
		DialogInterface.OnClickListener dialogErrorListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON2:
						dialog.dismiss();
						
						showDialog(UPDATE_FORM_PROGRESS_DIALOG);
						
						mFormSynchronizerTask = new FormSynchronizerTask();
						mFormSynchronizerTask.setSynchronizerListener(StartUpActivity.this);
						mFormSynchronizerTask.setGlobalContext(StartUpActivity.this);
						mFormSynchronizerTask.setDownloadServer("https://forms-server.example/formList");
						mFormSynchronizerTask.execute();
						break;
					case DialogInterface.BUTTON1:
						moveToMainMenu();
						break;
				}
			}
		};

		if(mArrResult.size() > 1) {
			mUpdateFormFailedDialog.setMessage(mArrResult.get(1));
			mUpdateFormFailedDialog.setButton2(getString(R.string.retry), dialogErrorListener);
		} else {
			if("0".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.no_internet_msg2));
				mUpdateFormFailedDialog.setButton2(getString(R.string.retry), dialogErrorListener);
			} else if("2".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.connection_timeout_msg));
				mUpdateFormFailedDialog.setButton2(getString(R.string.retry), dialogErrorListener);
			} else if("4".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.out_of_memory));
			} else if("29".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.device_used_in_multi_demo_account));
			} else if("30".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.license_used_on_another_device));
				
				// setButton on the same slot replaces the Cancel button set above.
				mUpdateFormFailedDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON1) {
							setResult(RESULT_FIRST_USER);
							
							CommonUtils.getInstance().setLicenseLocked(StartUpActivity.this, true);
							finish();
						}
					}
				});
			} else if("6".equals(nResult)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
				
				mUpdateFormFailedDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(bStartUp) {
							showDialog(UPDATE_FORM_PROGRESS_DIALOG);
						}
						
						getServerNotice();
					}
				});
			}
		}

		return mUpdateFormFailedDialog;
	}

	/**
	 * Picks the title in order: form counts, then record counts, then hasFormData chooses the
	 * update-form-data text (the variant shown after a lookup skip) or the checking text. The
	 * dialog is stored in mUpdateFormProgressDialog so the progress callbacks can rewrite its
	 * title.
	 */
	private Dialog createUpdateFormProgressDialog(boolean hasFormData) {
		ProgressDialog dialog = null;
		
		dialog = new ProgressDialog(this);

		View customTitle = View.inflate(this, R.layout.form_update_title, null);
		dialog.setCustomTitle(customTitle);

		// Skip reads the current title: during a lookup it sets bCancelLookup and shows the second
		// variant, leaving the task running; otherwise it cancels the task and shows the
		// cancelling spinner.
		DialogInterface.OnClickListener progressMsListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mFormSynchronizerTask != null) {
					TextView abc = (TextView) mUpdateFormProgressDialog.findViewById(android.support.v4.R.id.text);
					if(abc.getText().toString().equals(getString(R.string.update_lookup_data)) || abc.getText().toString().equals(getString(R.string.update_lookup_record))) {
						mFormSynchronizerTask.bCancelLookup = true;
						showDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					} else {
						mFormSynchronizerTask.cancel(true);
						showDialog(CANCEL_PROGRESS_DIALOG);
					}
				}
			}
		};

		String msgUpdate;
		
		if (mProgressTotal != 0) {
			msgUpdate = getString(R.string.updating_formXofY, mProgress, mProgressTotal);
			TextView tv = (TextView) customTitle.findViewById(android.support.v4.R.id.text);
			tv.setText(msgUpdate);
		} else if (mRecordProgressTotal != 0) {
			msgUpdate = getString(R.string.dispatch_recordXofY, mRecordProgress, mRecordProgressTotal);
			TextView tv = (TextView) customTitle.findViewById(android.support.v4.R.id.text);
			tv.setText(msgUpdate);
		} else {
			if(hasFormData) {
				msgUpdate = getString(R.string.update_form_data);
				TextView tv = (TextView) customTitle.findViewById(android.support.v4.R.id.text);
				tv.setText(msgUpdate);
			} else {
				msgUpdate = getString(R.string.checking_for_form_update);
				TextView tv = (TextView) customTitle.findViewById(android.support.v4.R.id.text);
				tv.setText(msgUpdate);
			}
		}

		// Not cancelable, so only Skip or a completion callback removes it.
		dialog.setMessage(getString(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(getString(R.string.skip), progressMsListener);

		dialog.setOnKeyListener(onKeyDialog);
		
		mUpdateFormProgressDialog = dialog;
		
		return mUpdateFormProgressDialog;
	}

	/**
	 * Tells a non-startup run that the update was skipped; Done goes through closeListener, which
	 * then fetches notices.
	 */
	private Dialog createSkipDialog() {
		TextView noInternetText = null;
		
		View titleView = View.inflate(this, R.layout.no_internet_dialog, null);
		
		ImageView ivInternet = (ImageView) titleView.findViewById(R.id.image);
		ivInternet.setImageResource(android.R.drawable.ic_dialog_info);

		mSkipDialog = new AlertDialog.Builder(this).create();
		
		mSkipDialog.setCancelable(false);
		mSkipDialog.setCustomTitle(titleView);

		mSkipDialog.setCancelable(false);
		mSkipDialog.setOnKeyListener(onKeyDialog);

		noInternetText = (TextView) titleView.findViewById(android.support.v4.R.id.text);
		noInternetText.setText(getString(R.string.skip_for_update));

		mSkipDialog.setButton(getString(R.string.done), closeListener);
		
		return mSkipDialog;
	}
}
