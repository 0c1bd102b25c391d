/*
 * Runs the main screen as a tab host whose tabs are built from a configurable order, some backed
 * by embedded activities and some by an empty view, with nav bar buttons that check item counts,
 * storage and whether MyInfo may be left before switching tabs through selectTabByTag. onCreate
 * sets up the tab host, builds the tabs, picks the home tab, registers broadcast receivers and
 * starts background services. onResume then either rebuilds every tab with refreshAllTabs or only
 * refreshes counts, notices and banners with refreshView. Item counts live in static fields filled
 * by updateNavBarButtonCount and read by the process*Button methods, so those gates act on the
 * last refresh. The tab-change listener records left tabs on tabStack for backToPrevious, and
 * cleanUp unregisters receivers and stops services from exit, logout and onDestroy.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;
import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.doFormsHeader;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.Vector;
import android.app.ActivityManager;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import com.renvorio.doforms.android.views.CanvasView;
import java.util.List;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import android.widget.TextView;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import org.raltalor.collect.android.activities.InstanceChooserTabs;
import java.util.ArrayList;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.preferences.ServerPreferences;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendLogService;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.ListView;
import com.renvorio.doforms.android.adapters.NavBarAdapter;
import com.renvorio.doforms.android.adapters.ProjectFormListAdapter;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.views.NavBarSelectorDrawable;
import android.content.IntentFilter;
import android.content.res.Configuration;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.views.NoticeView;
import java.util.Arrays;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.BackToFormIconView;
import com.renvorio.doforms.android.views.HeaderMenuView;
import java.io.File;
import java.io.IOException;

/**
 * Implements SynchronizationVariablesListener so synchronizeVariables can pass this activity as
 * the task listener and get the outcome back through synchronizationComplete.
 */
public class NavBarStyleMainActivity extends TabActivity implements SynchronizationVariablesListener {
	private static final String t = "NavBarStyleMainActivity";
	private static final String FORMS_TAG = "Form";
	private static final String SEND_TAG = "Send";
	public static final String REVIEW_TAG = "Review";
	private static final String DISPATCHS_TAG = "Jobs";
	private static final String RETRIEVE_TAG = "Retrieve";
	private static final String UPDATE_TAG = "Update";
	private static final String REPORT_TAG = "Pdf";
	private static final String SETTINGS_TAG = "Settings";
	private static final String EXIT_TAG = "Exit";
	private static final String HELP_TAG = "Help";
	private static final String UPGRADE_TAG = "Exit";
	private static final String PROJECTS_TAG = "Projects";
	private static final String NOTICES_TAG = "Notices";
	private static final String MY_INFO_TAG = "MyInfo";
	private static final String REVIEW_SENT_TAG = "Review Sent";
	private static final String REVIEW_COMPLETE_TAG = "Review Complete";
	private static final String REVIEW_INCOMPLETE_TAG = "Review Incomplete";
	private static final String BAYADA_SAVED_TAG = "Bayada Saved";
	private static final String BAYADA_SENT_TAG = "Bayada Sent";
	/**
	 * Same preference key that autoStartForm and autoStartFormInDefaultProject write the launched
	 * form id under in the "FirstStartPress" preferences.
	 */
	public static final String KEY_DEFAULT_FORM = "defaultform";
	/**
	 * Intent extra read in onCreate. When true, most create*Tab methods hide their button,
	 * refreshAllTabs hides the left offset view and showMyInfoTab selects the MyInfo tab instead
	 * of the home page.
	 */
	public static final String SHOW_MY_INFO_IN_SINGLE_MODE_KEY = "MyInfoSingleMode";
	private final static int REQ_UPDATE = 1;
	/**
	 * Each button is assigned by its own create*Tab method and is left unassigned when that tab is
	 * not built (for example the projects tab with one or fewer projects), which is why
	 * updateNavBarButtonCount and lockLicense compare or null-check them before use.
	 */
	private NavBarButton mNavBarProjectsButton, mNavBarFormsButton,
			mNavBarSendButton, mNavBarReviewButton, mNavBarMyInfoButton,
			mNavBarDispatchButton, mNavBarRetrieveButton, mNavBarUpdateButton,
			mNavBarNoticesButton, mNavBarSettingButton, mNavBarHelpButton,
			mNavBarExitButton, mNavBarReviewCompleteButton,
			mNavBarReviewIncompleteButton, mNavBarReviewSentButton,
			mNavBarBayadaSentButton, mNavBarBayadaSavedButton;
	/**
	 * Filled by initializeMenuCaptionsNew with the buttons allowed in the dropdown menu. It is
	 * null until that method first runs, so onCreateDialog, refreshAllTabs and refreshTopBanner
	 * call it before reading its length.
	 */
	private NavBarButton[] mNavBarButtons;

	/**
	 * Starts at -1, the value of RESULT_OK. finish(int) overwrites it, and onDestroy runs the
	 * CommonUtils exit call only when it still equals RESULT_OK, so logout paths that call
	 * finish(0) skip that call.
	 */
	private int exitCode = -1;
	/**
	 * Id of the selected project. It comes from saved state or getRememberSelection, is used to
	 * preselect a row in the project dialog and is persisted through rememberSelection when the
	 * user picks a project.
	 */
	private String mDefaultProjectId = "";
	/**
	 * Menu captions filled by initializeMenuCaptions from string resources and read by
	 * getMenuItems to build the caption list in display order.
	 */
	private String mProjectsCaption = "";
	private String mIndustriesCaption = "";
	private String mFormsCaption = "";
	private String mSendCaption = "";
	private String mReviewCaption = "";
	private String mDispatchsCaption = "";
	private String mRetrieveCaption = "";
	private String mUpdateCaption = "";
	private String mHelpCaption = "";
	private String mSettingsCaption = "";
	private String mExitCaption = "";
	private String mUpgradeCaption = "";

	/**
	 * When true, onResume rebuilds all tabs; when false it only calls refreshView. onResume sets
	 * it back to true every time, so a false value set by onPause (Retrieve tab) or
	 * onActivityResult (license lock) skips exactly one rebuild.
	 */
	private boolean mNeedRefreshAllTab = true;

	/**
	 * Set by setExitCode and consumed once by finish(), which then passes the stored code instead
	 * of RESULT_OK and clears the flag.
	 */
	private boolean exitCodeLocked = false;

	public static final String LICENSE_USED_ON_ANOTHER_DEVICE_ERR_KEY = "LicenseUsedOnAnotherDevice";

	/**
	 * Public static flag raised after the update screen returns without a license lock; it is only
	 * set here.
	 */
	public static boolean NeedRefreshFormIcons = false;

	/**
	 * Cursor from loadOtherForm. With exactly one match it is closed after the form starts; with
	 * several matches it stays open so dialog 3 can list its rows, and it is closed when one row
	 * is picked.
	 */
	private Cursor mOtherFormCursor;

	/**
	 * Static counts shared by every instance of the activity. updateNavBarButtonCount,
	 * loadProjectList, autoStartForm, processFormsButton and processDispatchsButton write them;
	 * the button gates and badges read whatever was written last.
	 */
	private static int mProjectCount = 0;
	private static int mFormsCount = 0;
	private static int mPendingCount = 0;
	private static int mDispatchCount = 0;
	private static int mSavedCount = 0;
	private static int mCompletedCount = 0;
	private static int mNonMediaCount = 0;
	private static int mBackupCount = 0;
	private static int mAvailableCount = 0;
	private Dialog mMenuDialog;
	private Dialog mProjectsMenuDialog;
	private NavBarWidget mNavBar;
	private Toast customToast;
	/**
	 * Bundle key for mDefaultProjectId; onSaveInstanceState writes the same literal "project" and
	 * onCreate reads it back.
	 */
	private static final String SCREEN_PROJECT = "project";

	/**
	 * Time in milliseconds of the last successful purge. It starts at 0, so the first refreshView
	 * always purges, and it is only updated inside the background task after both purge calls
	 * finish.
	 */
	protected long purgeLogTime;

	/**
	 * Bundle key for isShowingTermsAndCondtion; onSaveInstanceState and onRestoreInstanceState use
	 * the same literal.
	 */
	private static final String SHOWING_TERMS_AND_CONDITION = "showingTermsAndCondition";
	private boolean isShowingTermsAndCondtion = false;
	private boolean showMyInfoInSingleMode = false;

	/**
	 * Service intents created in initServiceAndBroadcastReceiver. The value receivers restart or
	 * stop their service with these, and cleanUp stops them; mTrackingIntent is replaced by
	 * whatever startForegroundTrackingService returns so later stops target the running service.
	 */
	private Intent mSendDataIntent;
	private Intent mPendingDataIntent;
	private Intent mDispatchDataIntent;
	private Intent mTrackingIntent;

	public static String currentTabInReview;

	/**
	 * Set to true in onActivityResult when MyInfo is opened on an Ask variable without a value,
	 * and reset if MyInfo cannot be shown; other code reads it through isUpdating.
	 */
	private boolean isUpdating = false;
	private static final String CURRENT_ITEM_INDEX = "currentVariableIndex";
	/**
	 * Index of the user variable MyInfo should start on. It is passed as the
	 * "CurrentVariableIndex" extra when the MyInfo tab is built and survives rotation through
	 * onSaveInstanceState.
	 */
	private int currentVariableIndex = 0;
	/**
	 * Tag of the home tab. updateHomePage replaces the forms default with the configured home
	 * page; moveToHomePage selects it and the tab listener in setupTabHost only shows the notice
	 * bar on it.
	 */
	private String mHomePageTag = FORMS_TAG;

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on the literal numbers
	 * 1 to 4, which must stay equal to these constants.
	 */
	private static final int PROJECTS_MENU_DIALOG = 1;
	private static final int MENU_DIALOG = 2;
	private static final int PROJECTS_LIST_DIALOG = 3;
	private static final int DOWNLOAD_DISPATCH_FAILED_DIALOG = 4;
	/**
	 * Time of the last exit request that was acted on. exit ignores calls less than 500 ms later,
	 * and dismissing the download confirmation resets it so a quick tap after closing the dialog
	 * is also ignored.
	 */
	private long firstExitRequest;

	/**
	 * Shared by the forms nav button and the back-to-form header button, so both return to the
	 * forms tab the same way.
	 */
	private View.OnClickListener mFormsButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			Log.i(t, "onClick: Forms");
			// Reads as "not on MyInfo, or on MyInfo and allowed to leave"; because of
			// short-circuiting canLeaveMyInfoTab, which also tells MyInfo the next tab, runs only
			// when MyInfo is current.
			if (!MY_INFO_TAG.equals(mNavBar.getCurrentTabTag())
					|| MY_INFO_TAG.equals(mNavBar.getCurrentTabTag())
					&& canLeaveMyInfoTab(FORMS_TAG)) {
				// Tells the tab-change listener in onCreate not to push the tab being left onto
				// tabStack; that listener clears the flag again after the switch.
				bIsBackToPrevious = true;
				selectTabByTag(FORMS_TAG);
			}
		}
	};

	/**
	 * Registered for the show/hide sent tab action from server preferences; it only recomputes the
	 * badge counts.
	 */
	private BroadcastReceiver broadcastShowHideSentTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "serverRefBroadcastReceiver");
			updateNavBarButtonCount();
		}
	};

	/**
	 * Registered for the service display event. It refreshes counts, opens dialog 4 when the
	 * intent reports a failed download with a positive record count, then lets CommonUtils show
	 * any pending acknowledge message.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "broadcastReceiver");
			updateNavBarButtonCount();
			if (intent.hasExtra("download_failed")) {
				int recordCount = intent.getIntExtra(
						"download_record_count", 0);
				Log.i(t, "broadcastReceiver KEY_DOWNLOAD_FAILED count:"
						+ recordCount);
				if (recordCount > 0) {
					// onPrepareDialog only removes dialogs 1 and 2, so the AlertDialog built once
					// by createDownloadDispatchFailed is reused for later failures.
					showDialog(DOWNLOAD_DISPATCH_FAILED_DIALOG);
				}

			}
			CommonUtils.getInstance().showAcknowlegdeMessage(
					NavBarStyleMainActivity.this);
		}
	};

	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "broadcastSendDataReceiver");
			updateNavBarButtonCount();
		}
	};

	private BroadcastReceiver broadcastTrackingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "broadcastTracking: " + intent);
			boolean valueEvent = intent.getBooleanExtra(
					"com.renvorio.doforms.android.services.trackingevent", false);

			// A true extra restarts tracking, stopping the old service first, but only when GPS
			// tracking is on and the runtime permission check passes; a false extra just stops it.
			if (valueEvent) {
				if (CommonUtils.getInstance().isGPSTrackingOn(context)
						&& CommonUtils.getInstance().checkRunTimePermission(
								context)) {
					stopService(mTrackingIntent);
					mTrackingIntent = CommonUtils
							.getInstance()
							.startForegroundTrackingService(
									context,
									"NavBarStyleMainActivity - Restart by receiver...");
				}
			} else {
				stopService(mTrackingIntent);
			}
		}
	};
	/**
	 * A true extra restarts DispatchDataService when Config allows the dispatch service, stopping
	 * it first so it starts fresh; a false extra stops it.
	 */
	private BroadcastReceiver broadcastDispatchValueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean valueEvent = intent.getBooleanExtra(
					"com.renvorio.doforms.android.services.valueevent", false);
			Log.i(t, "broadcastDispatch : " + valueEvent);
			if (valueEvent) {
				if (Config.shouldUseDispatchService(context)) {
					stopService(mDispatchDataIntent);
					startService(mDispatchDataIntent);
				}
			} else {
				stopService(mDispatchDataIntent);
			}

		}
	};

	/**
	 * Unlike the dispatch receiver, a true extra restarts the pending-data service without any
	 * further check. The pending button built in updateNavBarButtonCount sends this broadcast.
	 */
	private BroadcastReceiver broadcastPendingValueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "broadcastPendingValueReceiver");
			boolean valueEvent = intent.getBooleanExtra(
					"com.renvorio.doforms.android.services.pendingvalueevent", false);
			if (valueEvent) {
				stopService(mPendingDataIntent);
				startService(mPendingDataIntent);
			} else {
				stopService(mPendingDataIntent);
			}
		}
	};

	private BroadcastReceiver broadcastRegisterGCM = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
	};
	private BroadcastReceiver lockApp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for ACTION_SCREEN_OFF; the app is locked through PinChecker on every
			// screen-off except for the account type tested by isBayadaAccount.
			if (CommonUtils.getInstance().isBayadaAccount(
					NavBarStyleMainActivity.this)) {
				Log.d(t, "Screen off...NOT lock due to Contoso");
			} else {
				Log.d(t, "Screen off...lock app now!");
				PinChecker.lock(NavBarStyleMainActivity.this, null);
			}
		}
	};

	/**
	 * Registered for PinChecker.TIME_IN_ACTIVITY. Depending on the configured time-in-activity
	 * mode it jumps to the forms tab, opens the configured form, or does nothing.
	 */
	private BroadcastReceiver timeInActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PinChecker
					.isTimeInActivityFormScreen(NavBarStyleMainActivity.this)) {
				Log.d(t, "timeInActivity onReceive formScreen");
				selectTabByTag(FORMS_TAG);
			} else if (PinChecker
					.isTimeInActivitySpecificForm(NavBarStyleMainActivity.this)) {
				Log.d(t, "timeInActivity onReceive specificForm");
				openFormForTimeInActivity();
			} else {
				Log.d(t, "timeInActivity onReceive do nothing");
			}
		}
	};

	/**
	 * Tag shown before the latest tab change; it starts empty, so the first change pushes "" onto
	 * the empty stack, which popTabStack later returns and backToPrevious ignores.
	 */
	String lastTabTag = "";

	/**
	 * Tab history with the most recent tag at index 0.
	 */
	Vector<String> tabStack = new Vector<String>();
	boolean bIsBackToPrevious = false;
	private String mOtherFormKey = "";

	/**
	 * Removes and returns the newest tag, or "" when the stack is empty; backToPrevious treats ""
	 * as nothing to go back to.
	 */
	public String popTabStack() {
		listTabStack();
		String tabValue = "";
		if (tabStack.size() > 0) {
			tabValue = tabStack.get(0);
			tabStack.remove(0);
		}
		Log.i(t, "popTabStack " + tabValue);
		return tabValue;
	}

	public void listTabStack() {
		for (String item : tabStack) {
			Log.i(t, "listTabStack " + item);
		}
	}

	public void pushTabStack(String tabName) {
		// Skips a tag equal to the current top, and skips "" once the stack holds anything; an
		// empty stack accepts any value. Example: with [Send], pushing Send leaves [Send] and
		// pushing Review gives [Review, Send].
		if (tabStack.size() != 0
				&& (tabStack.get(0).equals(tabName) == true || ""
						.equals(tabName))) {
			Log.i(t, "pushTabStack do nothings: " + tabName);
		} else {
			tabStack.add(0, tabName);
			Log.i(t, "pushTabStack " + tabName);
		}
	}

	public boolean canShowMyInfoTab() {
		Vector<CustomLayoutUtils.UserVariables> userVariables = CustomLayoutUtils
				.getInstance().getUserVariables(this);
		if (userVariables != null && userVariables.size() > 0) {
			// && binds tighter than ||, so the third case is a read-only variable (Edit "false")
			// whose value is null or empty; any one matching variable is enough to return true.
			for (CustomLayoutUtils.UserVariables variable : userVariables) {
				// editable or synced variables, or read-only ones without a value
				if (variable.Edit.equals("true")
						|| variable.Sync.equals("true")
						|| variable.Edit.equals("false")
						&& (variable.Value == null || variable.Value.equals(""))) {
					Log.d(t, "canShowMyInfo Edit-empty: " + variable.Caption);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Names of public no-argument create*Tab methods that createTabsByOrder calls by reflection,
	 * in this order. setTabsOrder replaces it from configuration; renaming one of those methods or
	 * making it non-public makes its tab silently disappear.
	 */
	String[] tabOrder = new String[] { "createFormsTab",
			"createProjectTab",
			"createDispatchsTab", "createReviewTab",
			"createSendTab", "createRetrieveTab",
			"createUpdateTab",
			"createNoticeTab",
			"createSettingsTab",
			"createMyInfoTab",
			"createExitTab",
			"createLogoutTab"
	};

	/**
	 * Toggled by the menu key inside the menu dialog and reset to false by showMenuDialog before
	 * the dialog opens.
	 */
	public boolean bMenuShowing = false;

	DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			Log.i(t,
					"onKey KeyCode: " + event.getKeyCode() + " bMenuShowing:"
							+ bMenuShowing);

			// Holds the key code despite its name; only the menu key is acted on.
			int action = event.getKeyCode();

			if (action == KeyEvent.KEYCODE_MENU) {
				Log.i(t, "onKey bMenuShowing:" + bMenuShowing);
				// The first menu-key event marks the menu as showing, the next one dismisses the
				// dialog and clears the mark.
				if (bMenuShowing == false) {
					bMenuShowing = true;
				} else {
					if (mMenuDialog != null && mMenuDialog.isShowing()) {
						mMenuDialog.dismiss();
					}
					bMenuShowing = false;
				}
			}

			// Returning false leaves the key to the dialog's own handling.
			return false;
		}
	};
	ProgressDialog synchronizingDialog = null;

	/**
	 * Built by loadProjectList from the project cursor. showProjectsMenu opens the project dialog
	 * only when it exists, and updateNavBarButtonCount derives mProjectCount from its row count.
	 */
	ProjectListAdapter mProjectApdater;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doFormsActivity.setLocalLanguage(this);
		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.nav_bar_style_main_activity);

		CommonUtils.getInstance().setdoFormsTitle(this,
				getString(R.string.main_menu));
		Log.i(t, "onCreate ");

		CommonUtils.getInstance().traceAppInfo(this);

		// After a restart the saved project id is reused; on a fresh start getRememberSelection
		// works it out from preferences and the project table.
		if (savedInstanceState != null) {
			mDefaultProjectId = savedInstanceState.getString(SCREEN_PROJECT);
		} else {
			getRememberSelection();
		}
		Intent mIntent = getIntent();
		if (mIntent != null) {
			showMyInfoInSingleMode = mIntent.getBooleanExtra(
					SHOW_MY_INFO_IN_SINGLE_MODE_KEY, false);
		}
		// When started with ACTION_BOOT_COMPLETED, a background thread fires a HOME intent so the
		// launcher comes to the front while this activity keeps initializing.
		if (Intent.ACTION_BOOT_COMPLETED.equals(getIntent().getAction())) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.i(t, "onCreate show Home");
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
				}
			}).start();
		}

		// Must run before any create*Tab method, since all of them add tabs to mNavBar.
		setupTabHost();

		// Demo accounts get a fixed tab set; every other account gets the configured order
		// followed by the extra tabs for the account type tested by isBayadaAccount.
		if (DemoWelcomeActivity.isDemoAccount(this)) {
			createWithoutSigningNavBar();

		} else {

			setTabsOrder(CustomLayoutUtils.getInstance().getCustomMenuOrder(
					this));

			createTabsByOrder();
			createBayadaTabs();
		}

		// Move to the default screen ,
		// First Look to Cutomer Info , then if auto start form , if not auto
		// start myinfo / forms

		mHomePageTag = FORMS_TAG;
		// Replaces the forms default with the configured home page, normalizing the jobs aliases.
		updateHomePage();

		// Reads as "variables off, or variables on and MyInfo not opened in single mode".
		// showMyInfoTab selects MyInfo as a side effect when it returns true, and then the home
		// page and auto-start steps below are skipped.
		if (!CustomLayoutUtils.getInstance().isVariablesOn(this)
				|| CustomLayoutUtils.getInstance().isVariablesOn(this)
				&& !showMyInfoTab()) {
			moveToHomePage();
			// Both auto-start paths need isStartUp; whichever one launches a form sets the
			// start-up flag to false, so the second path finds it cleared and does nothing.
			if (mHomePageTag.equalsIgnoreCase(FORMS_TAG)
					&& CustomLayoutUtils.getInstance().isAutoStartForm(this)) {
				autoStartForm();
			}
			if (mHomePageTag.equalsIgnoreCase(FORMS_TAG)
					&& CustomLayoutUtils.getInstance()
							.isAutoStartFormInDefaultProject(this)) {
				autoStartFormInDefaultProject();
			}

			// Clears the start-up flag so auto-start happens once per launch; onActivityResult
			// sets it back to true briefly to allow auto-start after an update.
			CommonUtils.getInstance().setStartUp(false);
		}

		// Tapping the header image selects the configured home page, falling back to the forms
		// tab.
		View header_img = findViewById(R.id.doforms_image);
		if (header_img != null) {
			header_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectTabByTag(CustomLayoutUtils.getInstance().getHomePage(
							getApplicationContext(), FORMS_TAG));
				}
			});
		}

		// The generic header button is always hidden on this screen.
		View app_button = ((Button) findViewById(R.id.header_button));
		if (app_button != null) {
			app_button.setVisibility(View.GONE);
		}

		// The account type tested by isBayadaAccount gets its own refresh button, which runs the
		// update flow, and a logout button.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {

			if (findViewById(R.id.bayada_refresh) != null) {
				findViewById(R.id.bayada_refresh).setVisibility(View.VISIBLE);
				findViewById(R.id.bayada_refresh).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Log.i(t, "onClick: contoso_refresh");

								processUpdateButton();

							}
						});
			}

			if (findViewById(R.id.bayada_logout) != null) {
				Button b = ((Button) findViewById(R.id.bayada_logout));
				b.setVisibility(View.VISIBLE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Log.i(t, "onClick: contoso_logout");
						logout();
					}
				});

			}

		}

		// The header menu opens the nav menu dialog, except for the account type tested by
		// isBayadaAccount, which has it hidden.
		if (findViewById(R.id.header_menu) != null) {

			if (!CommonUtils.getInstance().isBayadaAccount(this)) {
				findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
				findViewById(R.id.header_menu).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								showDialog(MENU_DIALOG);
							}
						});
			} else {
				findViewById(R.id.header_menu).setVisibility(View.GONE);
			}

		}

		// The hamburger view opens the same menu dialog as the header menu.
		View hamburger_view = findViewById(R.id.hamburger_view);
		if (hamburger_view != null) {
			hamburger_view.setVisibility(View.VISIBLE);
			hamburger_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showDialog(MENU_DIALOG);
				}
			});
		}

		// lets you get to notices from anywhere
		View notice_view = findViewById(R.id.notice_view);
		if (notice_view != null) {
			notice_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectTabByTag(NOTICES_TAG);
				}
			});
		}
		// Registers every broadcast receiver and starts the background services; cleanUp undoes
		// both.
		initServiceAndBroadcastReceiver();

		// Tracks the tab history and the back-to-form button on every tab change.
		mNavBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {
				ImageView vBottomBanner = (ImageView) findViewById(R.id.bottom_banner);

				Log.i(t, "onTabChanged: tag:" + tabTag + ", lastTabTag:"
						+ lastTabTag);

				// The bottom banner is shown only on the forms tab (or when no tab is current yet)
				// and only when a banner drawable is loaded.
				if ((tabTag == null || FORMS_TAG.equals(tabTag))
						&& vBottomBanner.getDrawable() != null) {
					vBottomBanner.setVisibility(View.VISIBLE);
				} else {
					vBottomBanner.setVisibility(View.GONE);
				}

				// The history and back-to-form logic runs only when the tag really changed, not
				// when the current tab is reselected.
				if (lastTabTag.equals(tabTag) == false) {

					if (!CommonUtils.getInstance().isBayadaAccount(
							NavBarStyleMainActivity.this)) {
						// The back-to-form button appears when the user moves from the forms tab
						// to another tab and the license is not locked, and hides on every other
						// change.
						if (FORMS_TAG.equals(lastTabTag)
								&& !FORMS_TAG.equals(tabTag)
								&& !CommonUtils.getInstance()
										.isLicenseLocked(
												NavBarStyleMainActivity.this)) {
							findViewById(R.id.back_to_form_button).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.back_to_form_button).setVisibility(View.GONE);
						}
					}

					Log.i(t, "onTabChanged: bIsBackToPrevious:"
							+ bIsBackToPrevious);

					// Example: Form to Send pushes Form. backToPrevious then pops Form and raises
					// bIsBackToPrevious, so the switch back to Form does not push Send and only
					// clears the flag.
					if (bIsBackToPrevious == false) {
						pushTabStack(lastTabTag);
					}

					else {
						bIsBackToPrevious = false;
					}

					lastTabTag = tabTag;
				}

				// In the non-banner style the header branding is refreshed on each tab change.
				if (!isBannerStyle()) {
					doFormsHeader mHeader = (doFormsHeader) findViewById(R.id.top_header);
					if (mHeader != null) {
						mHeader.setBrandingBanner();
					}
				}

			}
		}); // End of
			// mNavBar.setOnTabChangedListener

		showBayadaLogonConfirmDialog(this);
		// Hidden until the tab listener shows it; it reuses the forms button listener, so pressing
		// it goes back to forms without pushing the current tab.
		View back_to_form = findViewById(R.id.back_to_form_button);
		back_to_form.setVisibility(View.GONE);
		if (back_to_form != null) {
			back_to_form.setOnClickListener(mFormsButtonOnClickListener);
		}

		Log.i(t, "onCreate: END");

	}

	/**
	 * Only in single mode does this select the MyInfo tab; it returns whether it did, and callers
	 * fall back to the home page on false.
	 */
	public boolean showMyInfoTab() {
		boolean ret = false;
		if (showMyInfoInSingleMode) {
			ret = true;
			selectTabByTag("MyInfo");
		}
		Log.d("NavBarStyleMainActivity", "showMyInfoTab - ret: " + ret);

		return ret;
	}

	/**
	 * Returns the index of the first variable whose Ask is "true" and whose value is null or
	 * empty, or -1. Example: [Ask false], [Ask true, value "x"], [Ask true, value ""] gives 2.
	 */
	private int findFirstAskEmptyVariablesIndex() {
		Vector<CustomLayoutUtils.UserVariables> vars = CustomLayoutUtils.getInstance()
				.getUserVariables(this);
		if (vars != null && vars.size() > 0) {
			for (int i = 0; i < vars.size(); i++) {
				CustomLayoutUtils.UserVariables var = vars.get(i);
				if ("true".equals(var.Ask)) {
					if (var.Value == null || var.Value.equals("")) {
						Log.d("NavBarStyleMainActivity",
								"findFirstEmptyAskVariableIndex Ask-empty: "
										+ var.Caption);
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * True when any variable has Edit "true" and a null or empty value; onActivityResult uses it
	 * to decide whether MyInfo should open after an update.
	 */
	private boolean hasEditEmptyVariables(){
		Vector<CustomLayoutUtils.UserVariables> vars = CustomLayoutUtils.getInstance()
				.getUserVariables(this);
		if (vars != null && vars.size() > 0) {
			for (int i = 0; i < vars.size(); i++) {
				CustomLayoutUtils.UserVariables var = vars.get(i);
				if ("true".equals(var.Edit)) {
					if (var.Value == null || var.Value.equals("")) {
						Log.d("NavBarStyleMainActivity",
								"hasEditEmptyVariables Edit-empty: "
										+ var.Caption);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Every touch or key restarts the PIN idle timer; onPause stops that timer.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		PinChecker.IdleChecker.resetIdleChecker(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Registers this activity as the global context before any CommonUtils call below.
		CommonUtils.setGlobalContext(this);
		
		// A logged-out account of the type tested by isBayadaAccount is cleaned up and closed with
		// code 0, which keeps onDestroy from running the exit call; the early return skips the
		// rest of resume.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if ( CommonUtils.getInstance().isLogout(this)) {
				Log.d("NavBarStyleMainActivity", "onResume - Logout");
				cleanUp();
				finish(0);
				return;
			}
		}
		
		// Restarts the idle timer that onPause stopped.
		PinChecker.IdleChecker.resetIdleChecker(this);

		Log.i("NavBarStyleMainActivity", "onResume");
		doFormsActivity.setLocalLanguage(this);

		final doFormsHeader mainHeader = (doFormsHeader) findViewById(R.id.top_header);

		if (mainHeader != null) {
			mainHeader.setBrandingBanner();

			if (findViewById(R.id.header_menu) != null) {
				((CanvasView) findViewById(R.id.header_menu)).initBackground();
			}
			// Banner style swaps the standard header for the top banner view; other styles do the
			// reverse.
			if (isBannerStyle()) {
				mainHeader.setVisibility(View.GONE);
				findViewById(R.id.top_banner).setVisibility(View.VISIBLE);
			} else {
				mainHeader.setVisibility(View.VISIBLE);
				findViewById(R.id.top_banner).setVisibility(View.GONE);
			}

		}

		// Reconciles draft records with the server in the background; when it finishes it
		// refreshes the badge counts.
		new CheckDraftRecordTask(this).execute();

		// mNeedRefreshAllTab chooses between rebuilding every tab and the lighter refresh of
		// counts, notices and banners.
		if (mNeedRefreshAllTab) {
			refreshAllTabs("");
		} else {
			refreshView();
		}

		if (!isBannerStyle() && mainHeader != null) {

			mainHeader.setBrandingBanner();
		}

		// Rearms the full rebuild for the next resume; onPause or onActivityResult may clear it
		// again.
		mNeedRefreshAllTab = true;

		getFreeMemInPercent();

		// No record is being edited while the main screen is showing.
		CommonUtils.getInstance().setCurrentEditRecordKey(this, "");

		CommonUtils.getInstance().showAcknowlegdeMessage(this);

		Log.i("NavBarStyleMainActivity", "onResume: mIsLoadOtherForm " + FormEntryActivity.mIsLoadOtherForm);
		// After 2 seconds, the running tasks of this package are scanned (up to 10); if this
		// activity is on top of one of them, FormEntryActivity's stacked form list is cleared.
		// Skipped while FormEntryActivity is loading another form.
		if (!FormEntryActivity.mIsLoadOtherForm) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> tasks = am
							.getRunningTasks(10);
					for (ActivityManager.RunningTaskInfo task : tasks) {
						if (!getPackageName().equals(
								task.baseActivity.getPackageName())) {
							continue;
						}
						Log.i("NavBarStyleMainActivity", "onResume postDelayed numActivities:"
								+ task.numActivities + ", baseActivity:"
								+ task.baseActivity.getPackageName()
								+ ", topActivity:"
								+ task.topActivity.getClassName());
						if ("com.renvorio.doforms.android.activities.NavBarStyleMainActivity"
								.equals(task.topActivity.getClassName())) {
							FormEntryActivity
									.clearAllStackFormList(NavBarStyleMainActivity.this);
							break;
						}
					}
					Log.d("NavBarStyleMainActivity", "onResume postDelayed NavBarStyleMainActivity on top: "+false);
				}
			}, 2000);
		}

		// Lets CommonUtils restore the id of a record that was being edited when the app crashed.
		CommonUtils.getInstance().restoreCrashedRecordId(this);

		// lock screen for license lock
		if (CommonUtils.getInstance().isLicenseLocked(this)) {
			// lockLicense disables most buttons and forces the Settings tab; unlockLicense enables
			// every button again. This runs on each resume, so the lock follows the current
			// license state.
			lockLicense();
		} else {
			unlockLicense();
		}

		// Retints the encrypt button with the configured menu icon color.
		setEncryptButtonColor();

		Log.i("NavBarStyleMainActivity", "onResume: END");
	}

	/**
	 * Loads, sizes and wires the bottom banner. The view's tag remembers which configured graphic
	 * is loaded, so the bitmap is reloaded only when none is shown or the configuration names a
	 * different graphic.
	 */
	private void refreshBottomBanner() {
		ImageView imageView = (ImageView) findViewById(R.id.bottom_banner);

		// Configured graphic name; an empty value turns the banner off below.
		String graphicStr = CustomLayoutUtils.getInstance().getCustomText(
				this, "mmbBottomBorderGraphics", "");

		Log.i("NavBarStyleMainActivity", "refreshBottomBanner drawable:" + imageView.getDrawable()
				+ ", tag:" + imageView.getTag() + ", graphicStr:" + graphicStr);

		Drawable d = imageView.getDrawable();
		// reload the banner when none is shown or the configured graphic changed
		if (imageView.getDrawable() == null
				|| !graphicStr.equals(imageView.getTag())) {
			imageView.setTag(graphicStr);
			d = CustomLayoutUtils.getInstance().getBottomBannerBitmap(this);
		}

		Log.i("NavBarStyleMainActivity", "refreshBottomBanner d:" + d);

		// With no drawable or no configured graphic, the banner is cleared, hidden and made
		// unclickable.
		if (d == null || "".equals(graphicStr)) {
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
			imageView.setOnClickListener(null);
		} else {
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// The banner is allowed at most 10% of the screen height, for example 192 px on a 1920
			// px tall screen.
			float maxHeight = dm.heightPixels * 0.1f;
			float width = dm.widthPixels;

			int drwHeight = d.getIntrinsicHeight();
			int drwWidth = d.getIntrinsicWidth();

			ViewGroup.LayoutParams param = imageView.getLayoutParams();

			boolean bFitToScreen = CustomLayoutUtils.getInstance()
					.isBottomBannerFitToScreen(this);

			// Start at the cap; the branches below lower it for images that end up shorter.
			param.height = (int) maxHeight;
			Log.i("NavBarStyleMainActivity", "refreshBottomBanner width:" + width + ", height:"
					+ maxHeight + ", drwH:" + drwHeight + ", drwW:" + drwWidth
					+ ", bFitToScreen:" + bFitToScreen);

			// Fit-to-screen stretches the image to fill the full width at the capped height,
			// ignoring its aspect ratio.
			if (bFitToScreen) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				// Example on a 1080x1920 screen (cap 192): a 1200x300 image gives scale
				// min(192/300, 1080/1200) = 0.64, so it is drawn at 768x192 and the view keeps
				// height 192.
				if (drwHeight > maxHeight || drwWidth > width) {
					float scale = Math.min(maxHeight / drwHeight, width
							/ drwWidth);

					int newH = (int) (scale * drwHeight);
					int newW = (int) (scale * drwWidth);

					Log.i("NavBarStyleMainActivity", "refreshBottomBanner , drwH:" + drwHeight
							+ "-> newH:" + newH + ", drwW:" + drwWidth
							+ "-> newW:" + newW);

					// A newly created ImageView supplies the default scale type, undoing any
					// FIT_XY set on an earlier pass.
					imageView.setScaleType((new ImageView(this)).getScaleType());
					d.setBounds(0, 0, newW, newH);

					if (maxHeight > newH) {
						param.height = newH;
					}
				} else {
					// An image that already fits keeps its own height; for example a 600x100 image
					// makes the view 100 px tall instead of 192.
					if (maxHeight > drwHeight) {
						param.height = drwHeight;
					}
				}
			}

			imageView.setImageDrawable(d);

			// Like the tab listener, only the forms tab (or no current tab) shows the banner.
			String currentTabTag = mNavBar.getCurrentTabTag();

			if (currentTabTag == null || "Form".equals(currentTabTag)) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

			// The banner action is read from configuration at click time, so a configuration
			// change takes effect without rebuilding the listener; any exception, such as no
			// activity able to open the target, is only printed.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String type = CustomLayoutUtils.getInstance()
								.getBottomBannerType(
										NavBarStyleMainActivity.this);
						String urlPath = CustomLayoutUtils.getInstance()
								.getBottomBannerURLPath(
										NavBarStyleMainActivity.this);
						Log.i("NavBarStyleMainActivity", "bottomBanner type:" + type + ", url:"
								+ urlPath);

						// "form" treats the configured path as a form key and opens that form
						// through loadOtherForm.
						if ("form".equals(type)) {
							mOtherFormKey = urlPath;
							loadOtherForm();
						} else if ("Url".equalsIgnoreCase(type)
								|| "".equals(type)) {

							Intent openurl = new Intent(Intent.ACTION_VIEW);

							int index = urlPath.indexOf("://");

							if (index < 0) {
								urlPath = "https://" + urlPath;
							} else if (index == 0) {
								urlPath = "https" + urlPath;
							}

							openurl.setData(Uri.parse(urlPath));

							NavBarStyleMainActivity.this.startActivity(openurl);
						} else if ("pdf".equals(type)) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(urlPath),
									"application/pdf");
							NavBarStyleMainActivity.this.startActivity(intent);
						} else if ("video".equals(type)) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(urlPath),
									"video/*");
							NavBarStyleMainActivity.this.startActivity(intent);
						}
					} catch (Exception e) {
						// Failures here are only printed; the user gets no message.
						e.printStackTrace();
					}
				}
			});

		}
	}

	/**
	 * Opens the form whose id is in mOtherFormKey. No match shows a toast, exactly one match
	 * starts form entry directly, and several matches open dialog 3 so the user picks the project
	 * copy.
	 */
	private void loadOtherForm() {
		Log.i("NavBarStyleMainActivity", "loadOtherForm: mOtherFormKey = " + mOtherFormKey);

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		String saved_formKey = mOtherFormKey;
		try {
			// The cursor is kept in a field because dialog 3 needs it after this method returns.
			mOtherFormCursor = fda.fetchFormByFormId(saved_formKey);
			if (mOtherFormCursor != null) {
				if (mOtherFormCursor.getCount() <= 0) {
					CommonUtils
							.getInstance()
							.showCustomToast(this,
									getString(R.string.form_not_found));
					Log.i("NavBarStyleMainActivity", "loadOtherForm: NOT FOUND");
				} else if (mOtherFormCursor.getCount() == 1) {
					// Every form launch in this activity passes the same six extras: formpath,
					// project_id, project_name, form_id, form_name and form_key.
					String filePath = mOtherFormCursor.getString(mOtherFormCursor.getColumnIndex("path"));
					String project_id = mOtherFormCursor.getString(mOtherFormCursor
							.getColumnIndex("project_id"));
					String project_name = mOtherFormCursor.getString(mOtherFormCursor
							.getColumnIndex("project_name"));
					String form_id = mOtherFormCursor.getString(mOtherFormCursor
							.getColumnIndex("form_id"));
					String form_name = mOtherFormCursor.getString(mOtherFormCursor
							.getColumnIndex("form_name"));

					Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
					i.putExtra("formpath", filePath);
					i.putExtra("project_id", project_id);
					i.putExtra("project_name", project_name);
					i.putExtra("form_id", form_id);
					i.putExtra("form_name", form_name);
					i.putExtra("form_key", saved_formKey);
					
					startActivity(i);
					mOtherFormCursor.close();
				} else if (mOtherFormCursor.getCount() > 1) {
					// Removing first forces onCreateDialog to build a new chooser around the
					// current cursor instead of showing a cached one.
					removeDialog(3);
					showDialog(3);
				}
			} else {
				CommonUtils.getInstance().showCustomToast(this,
						getString(R.string.form_not_found));
				Log.i("NavBarStyleMainActivity", "loadOtherForm: NOT FOUND");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the database is closed here; the cursor is closed either above or by the dialog
			// 3 click handler.
			fda.closeReadOnly();
		}

	}

	/**
	 * Opens the form configured for the time-in-activity mode, found by form key and project key.
	 * Exactly one match starts it; none or several show a 5-second "form not found" toast.
	 */
	private void openFormForTimeInActivity() {
		Log.i("NavBarStyleMainActivity", "openFormForTimeInActivity");

		Cursor cursor = null;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		try {

			String projectKey = CustomLayoutUtils.getInstance()
					.getCustomText(
							this,
							"timeInActivitySpecificFormProject",
							"");
			String formKey = CustomLayoutUtils.getInstance().getCustomText(this,
					"timeInActivitySpecificFormForm", "");

			cursor = fda.fetchFormByFormKeyProjectKey(formKey, projectKey);

			Log.i("NavBarStyleMainActivity", "openFormForTimeInActivity project:" + projectKey
					+ ", form:" + formKey + ", count:"
					+ (cursor != null ? cursor.getCount() : "null"));

			if (cursor != null && cursor.getCount() == 1) {
				String filePath = cursor.getString(cursor
						.getColumnIndex("path"));
				String project_id = cursor.getString(cursor
						.getColumnIndex("project_id"));
				String project_name = cursor.getString(cursor
						.getColumnIndex("project_name"));
				String form_id = cursor.getString(cursor
						.getColumnIndex("form_id"));
				String form_name = cursor.getString(cursor
						.getColumnIndex("form_name"));

				Intent i = new Intent(CommonUtils.getInstance()
						.getFormEntryIntent(this));
				i.putExtra("formpath", filePath);
				i.putExtra("project_id", project_id);
				i.putExtra("project_name", project_name);
				i.putExtra("form_id", form_id);
				i.putExtra("form_name", form_name);
				i.putExtra("form_key", formKey);

				startActivity(i);

				cursor.close();
			} else {

				CommonUtils
						.getInstance()
						.showCustomToast(this,
								getString(R.string.form_not_found), 5000, null);
				Log
						.i("NavBarStyleMainActivity",
								"openFormForTimeInActivity: NOT FOUND");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Nested finally blocks close the database even if closing the cursor throws.
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	/**
	 * Returns the free share of the maximum heap as a whole percent and logs the figures.
	 */
	private long getFreeMemInPercent() {
		long ret = 0;

		Runtime rt = Runtime.getRuntime();

		long usedMemInBytes = rt.totalMemory() - rt.freeMemory();
		long usedMemInMB = usedMemInBytes / (1024 * 1024);
		long maxHeapSizeInMB = rt.maxMemory() / (1024 * 1024);

		// Integer math, for example max 256 MB and 64 MB used gives (256 - 64) * 100 / 256 = 75.
		ret = (maxHeapSizeInMB - usedMemInMB) * 100 / maxHeapSizeInMB;

		Log.i("NavBarStyleMainActivity", "getFreeMemInPercent maxHeapSizeInMB:" + maxHeapSizeInMB
				+ ", totalMemory:" + rt.totalMemory() / (1024 * 1024)
				+ ", usedMemInMB:" + usedMemInMB + ", ret:" + ret + "%");

		return ret;
	}

	/**
	 * Finds the tab host, prepares it for addTab and paints the tab strip with the configured body
	 * color.
	 */
	private void setupTabHost() {
		mNavBar = ((NavBarWidget) findViewById(android.R.id.tabhost));
		// setup() has to run before any tab is added.
		mNavBar.setup();
		mNavBar.getTabWidget().setBackgroundDrawable(new ColorDrawable(
				CustomLayoutUtils.getInstance().getCustomColor(this,
						"mb_body_color",
						R.color.nav_bar_default_background)));

		// Shows and refreshes the notice bar only while the home tab is current and hides it on
		// every other tab.
		mNavBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String s) {
				String currentTabTag = mNavBar.getCurrentTabTag();

				View noticeView = findViewById(R.id.notice_view);

				if (noticeView != null) {
					if (!currentTabTag.equals(mHomePageTag)) {
						noticeView.setVisibility(View.GONE);
					} else {
						refreshNoticeAlertBar();
					}
				}
			}
		});
	}

	/**
	 * Scrolls the horizontal tab strip by the selected tab's on-screen x position, so a tab at x =
	 * 640 moves the strip 640 px. The review sub-tabs scroll to the main Review button instead,
	 * since their own buttons are hidden.
	 */
	private void scrollToSelectedTab(String selectedTag) {
		int index = mNavBar.getCurrentTab();
		View v = mNavBar.getTabWidget().getChildTabViewAt(index);
		final int[] pos = new int[2];

		if (selectedTag != null
				&& (selectedTag.equals("Review Incomplete")
						|| selectedTag.equals("Review Complete") || selectedTag
							.equals("Review Sent"))) {
			v = mNavBarReviewButton;
		}

		// getLocationOnScreen fills pos with the view's x and y; only x is used.
		if (v != null) {
			v.getLocationOnScreen(pos);
			((HorizontalScrollView) findViewById(R.id.hor_tab)).scrollBy(
					pos[0], 0);
		}
	}

	/**
	 * Translates the configured icon names into create*Tab method names, keeping the configured
	 * positions. A null array keeps the current order.
	 */
	public void setTabsOrder(String[] tabs) {
		if (tabs != null) {
			tabOrder = new String[tabs.length];
			for (int i = 0; i < tabs.length; i++) {
				String tag = tabs[i];
				Log.i("NavBarStyleMainActivity", "setTabsOrder: tab:" + tag);

				if ("mb_mmb_forms_icon".equals(tag)) {
					tabOrder[i] = "createFormsTab";
				} else if ("mb_mmb_project_icon"
						.equals(tag)) {
					tabOrder[i] = "createProjectTab";
				} else if ("mb_mmb_job_icon"
						.equals(tag)) {
					tabOrder[i] = "createDispatchsTab";
				} else if ("mb_mmb_review_icon"
						.equals(tag)) {
					tabOrder[i] = "createReviewTab";
				} else if ("mb_mmb_send_icon".equals(tag)) {
					tabOrder[i] = "createSendTab";
				} else if ("mb_mmb_retrieve_icon"
						.equals(tag)) {
					tabOrder[i] = "createRetrieveTab";
				} else if ("mb_mmb_update_icon"
						.equals(tag)) {
					tabOrder[i] = "createUpdateTab";
				} else if ("mb_mmb_settings_icon"
						.equals(tag)) {
					tabOrder[i] = "createSettingsTab";
				} else if ("mb_mmb_help_icon"
						.equals(tag)) {
					tabOrder[i] = "createHelpTab";
				} else if ("mb_mmb_exit_icon"
						.equals(tag)) {
					tabOrder[i] = "createExitTab";
				} else if ("mb_mmb_notices_icon"
						.equals(tag)) {
					tabOrder[i] = "createNoticeTab";
				} else if ("mb_mmb_logout_icon"
						.equals(tag)) {
					tabOrder[i] = "createLogoutTab";
				} else if ("mb_mmb_myinformation_icon"
						.equals(tag)) {
					tabOrder[i] = "createMyInfoTab";
				} else {
					// An unknown name leaves its slot null; the reflective call in
					// createTabsByOrder then throws and is caught, so that slot simply adds no
					// tab.
					Log.e("NavBarStyleMainActivity", "setTabsOrder: NOT MATCH tab:" + tag);

				}
			}
		}

	}

	/**
	 * Adds the sent and saved tabs after the ordered tabs for the account type tested by
	 * isBayadaAccount; both start hidden.
	 */
	private void createBayadaTabs() {
		if(CommonUtils.getInstance().isBayadaAccount(this)){
			// debug
			Log.i("NavBarStyleMainActivity", "createBayadaTabs");
			
			createBayadaSentTab();
			createBayadaSavedTab();
		}
	}
	
	/**
	 * Builds the tabs by calling each name in tabOrder by reflection, so every entry must name a
	 * public method with no parameters.
	 */
	private void createTabsByOrder(){
	 for(String function: tabOrder){
		
		 // debug
		 Log.i("NavBarStyleMainActivity", "createTabsByOrder: function:" + function);
		 
		 // The help tab is never built from the order, and the exit tab is skipped for the account
		 // type tested by isBayadaAccount.
		 if(function != null && (function.equals("createHelpTab") || (CommonUtils.getInstance().isBayadaAccount(this)&& function.equals("createExitTab")))  ){
		  continue;
		 }
		 try {
	
		   getClass().getMethod(function) //
		     .invoke(this);
		  
		   // Right after the Review tab, the incomplete, complete and sent sub-tabs are added when
		   // their "show_form_view_*_btn" settings are "true"; they default to "false".
		   if(function.equals("createReviewTab")){
			   if("true".equals(CustomLayoutUtils.getInstance().getCustomText(this, "show_form_view_incomplete_btn", "false"))){
				   createIncompleteTab();
				}
				
				if("true".equals(CustomLayoutUtils.getInstance().getCustomText(this, "show_form_view_complete_btn", "false"))){
					createCompleteTab();
				}
				
				if("true".equals(CustomLayoutUtils.getInstance().getCustomText(this, "show_form_view_sent_btn", "false"))){
					createSentTab();
				}
		   }
  
		 } catch (Exception ignore) {
			 // A failing entry only loses its own tab; the loop carries on with the next name.
			 ignore.printStackTrace();
		 }
	 }
	 // The report tab is appended last for the account type tested by isBayadaAccount.
	 if(CommonUtils.getInstance().isBayadaAccount(this)){
		 createReportTab();
	 }
	}

	private void createTabs() {
		
		 // debug
		 Log.i("NavBarStyleMainActivity", "createTabs");
		 
		createFormsTab();

		createProjectTab();

		createDispatchsTab();

		createReviewTab();

		createSendTab();

		createRetrieveTab();

		createUpdateTab();

		createSettingsTab();

		createHelpTab();
		createExitTab();

		 // debug
		 Log.i("NavBarStyleMainActivity", "createTabs: END");
	}

	/**
	 * Adds the projects tab only when there is more than one project, using the static
	 * mProjectCount as last loaded.
	 */
	public void createProjectTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createProjectTab: mProjectCount " + mProjectCount);
		if (mProjectCount<=1) {
			Log.i("NavBarStyleMainActivity", "createProjectTab: exit due to count <= 1 END");
			return;
		}
		
		Context context = mNavBar.getContext();
		
		mNavBarProjectsButton = new NavBarButton(context);
		
		// Demo accounts show the industry caption and have no configurable caption key.
		if (DemoWelcomeActivity.isDemoAccount(this)) {
			mNavBarProjectsButton.buildView(context, R.drawable.nav_bar_selector,
					R.drawable.nav_bar_project_icon, R.string.nav_bar_industry, "mb_mmb_project_icon", null);
		} else {
			mNavBarProjectsButton.buildView(context, R.drawable.nav_bar_selector,
					R.drawable.nav_bar_project_icon, R.string.nav_bar_project, "mb_mmb_project_icon", "mb_mmb_project_icon_text");
		}
		
		mNavBarProjectsButton.setCount(context, mProjectCount);
		
		mNavBarProjectsButton.setTag("Projects");
		
		// Uses empty content because the button opens the project dialog instead of showing this
		// tab.
		TabHost.TabSpec spec = createEmptyTabContent(mNavBarProjectsButton, "Projects");
		mNavBar.addTab(spec);

		mNavBarProjectsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Projects");
				
				// While MyInfo is current, its canLeave decides whether the project menu may open.
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Projects")) {
					return;
				}
				showProjectsMenu();
			}
		});
		
		// Visible only with more than one project, an icon the configuration shows, and no single
		// mode.
		if (mProjectCount>1&&CustomLayoutUtils.getInstance().isNavItemsBtnVisible(context, "mb_mmb_project_icon")) {
			mNavBarProjectsButton.setVisibility(View.VISIBLE);
			if (showMyInfoInSingleMode
					|| !CustomLayoutUtils.getInstance().isNavItemsBtnVisible(
							this, mNavBarProjectsButton.getBitmapName()))
				mNavBarProjectsButton.setVisibility(View.GONE);
			else {
				mNavBarProjectsButton.setVisibility(View.VISIBLE);
			}
		}else {
			mNavBarProjectsButton.setVisibility(View.GONE);
		}
		// debug
		Log.i("NavBarStyleMainActivity", "createProjectTab: END");
	}

	/**
	 * Adds the forms tab, whose content is the project/form chooser list.
	 */
	public void createFormsTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createFormsTab");
		
		Intent i;
		
		// Large screens get the tablet chooser activity.
		if (!CommonUtils.getInstance().isLargeScreen(this))
			i = new Intent(getApplicationContext(),
					ProjectFormChooserList.class);
		else {
			i = new Intent(getApplicationContext(),
					TabletProjectFormChooserList.class);
		}

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Context context = mNavBar.getContext();
		
		mNavBarFormsButton = new NavBarButton(context);
		mNavBarFormsButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_form_icon_1,
				R.string.nav_bar_form, "mb_mmb_forms_icon", "mb_mmb_forms_icon_text");

		// The button tag and the tab spec tag must both be "Form"; moveToHomePage matches button
		// tags against mHomePageTag and then selects by spec tag.
		mNavBarFormsButton.setTag("Form");
		
		TabHost.TabSpec spec = mNavBar.newTabSpec("Form")
				.setIndicator(mNavBarFormsButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarFormsButton.setOnClickListener(mFormsButtonOnClickListener);

		// Hidden in single mode or when the configuration hides the forms icon.
		if (!showMyInfoInSingleMode
				&& CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this,
						mNavBarFormsButton.getBitmapName())) {
			mNavBarFormsButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarFormsButton.setVisibility(View.GONE);
		}
		// debug
		Log.i("NavBarStyleMainActivity", "createFormsTab: END");
	}

	private TabHost.TabSpec createEmptyTabContent(View tabWidget, String tag) {
		return mNavBar.newTabSpec(tag).setIndicator(tabWidget)
				.setContent(new TabHost.TabContentFactory() {
				
					public View createTabContent(String tag) {
						TextView tv = new TextView(NavBarStyleMainActivity.this);
						tv.setText("");
						return tv;
					}
				});
	}
	
	/**
	 * Adds the jobs tab, whose content is the dispatch scheduler when the user may access it and
	 * the plain dispatch list otherwise.
	 */
	public void createDispatchsTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createDispatchsTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarDispatchButton = new NavBarButton(context);
		
		mNavBarDispatchButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_dispatch_icon_1,
				R.string.nav_bar_dispatch, "mb_mmb_job_icon", "mb_mmb_job_icon_text");

		mNavBarDispatchButton.setTag("Jobs");

		Intent i;

		if (CustomLayoutUtils.getInstance().canAccessDispatchScheduler(
				getApplicationContext()))
			i = new Intent(getApplicationContext(),
					DispatchTabbedActivity.class);
		else
			i = new Intent(getApplicationContext(), DispatchListActivity.class);
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = mNavBar.newTabSpec("Jobs").setIndicator(mNavBarDispatchButton).setContent(i);
		mNavBar.addTab(spec);
		// Clicks go through processDispatchsButton, which checks the account type and job count
		// before switching.
		mNavBarDispatchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_dispatch));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Jobs")) {
					return;
				}
				processDispatchsButton();
			}
		});		
		
		// Shown only when dispatch data is ready and CommonUtils allows the button; configuration
		// and single mode can still hide it.
		if (Config.isDispatchDataReady() && CommonUtils.getInstance()
				.isShowingDispatchButton(this)) {
			mNavBarDispatchButton.setVisibility(View.VISIBLE);
			if (showMyInfoInSingleMode
					|| !CustomLayoutUtils.getInstance().isNavItemsBtnVisible(
							this, mNavBarDispatchButton.getBitmapName()))
				mNavBarDispatchButton.setVisibility(View.GONE);
			else {
				mNavBarDispatchButton.setVisibility(View.VISIBLE);
			}
		} else {
			mNavBarDispatchButton.setVisibility(View.GONE);
		}
		// debug
		Log.i("NavBarStyleMainActivity", "createDispatchsTab: END");
	}
	
	/**
	 * Adds the main Review tab hosting InstanceChooserTabs.
	 */
	public void createReviewTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createReviewTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarReviewButton = new NavBarButton(context);
		mNavBarReviewButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_review, "mb_mmb_review_icon", "mb_mmb_review_icon_text");

		mNavBarReviewButton.setTag("Review");

		Intent i = new Intent(getApplicationContext(),
				InstanceChooserTabs.class);
		
		// For the account type tested by isBayadaAccount the Review tab shows the advanced list
		// filtered to complete instances.
		if(CommonUtils.getInstance().isBayadaAccount(this)){
			i = new Intent(this, AdvancedInstanceChooserList.class);
			i.putExtra("type", "instance");
			i.putExtra("status", "complete");
		}
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Review")
				.setIndicator(mNavBarReviewButton).setContent(i);
		mNavBar.addTab(spec);

		// Clicks go through processReviewButton, which refuses when there is nothing to review.
		mNavBarReviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_review));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Review")) {
					return;
				}
				processReviewButton();
			}
		});

		// Hidden in single mode or when the configured review icon is hidden.
		if (showMyInfoInSingleMode
				|| !CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this,
						mNavBarReviewButton.getBitmapName())){
			mNavBarReviewButton.setVisibility(View.GONE);
		}
		else{
			mNavBarReviewButton.setVisibility(View.VISIBLE);
		}
		// debug
		Log.i("NavBarStyleMainActivity", "createReviewTab: END");
	}

	/**
	 * Adds the incomplete-instances sub-tab and returns its button. It starts hidden, is left out
	 * of the dropdown by initializeMenuCaptionsNew, and is reached through
	 * processReviewIncompleteButton.
	 */
	public NavBarButton createIncompleteTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createIncompleteTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarReviewIncompleteButton = new NavBarButton(context);
		mNavBarReviewIncompleteButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_incomplete, "mb_mmb_review_icon", null);

		mNavBarReviewIncompleteButton.setTag("Review Incomplete");

		// Same advanced list as the main tab but filtered to status "incomplete".
		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "instance");
		i.putExtra("status", "incomplete");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Review Incomplete")
				.setIndicator(mNavBarReviewIncompleteButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarReviewIncompleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Incomplete:" + getString(R.string.nav_bar_review));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Review Incomplete")) {
					return;
				}
				processReviewIncompleteButton();
			}
		});
		
		mNavBarReviewIncompleteButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createIncompleteTab: END");
		
		return mNavBarReviewIncompleteButton;
	}
	
	/**
	 * Adds the complete-instances sub-tab; like the other review sub-tabs it starts hidden and is
	 * left out of the dropdown.
	 */
	public NavBarButton createCompleteTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createCompleteTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarReviewCompleteButton = new NavBarButton(context);
		mNavBarReviewCompleteButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_complete, "mb_mmb_review_icon", null);

		mNavBarReviewCompleteButton.setTag("Review Complete");

		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "instance");
		i.putExtra("status", "complete");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Review Complete")
				.setIndicator(mNavBarReviewCompleteButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarReviewCompleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Complete:" + getString(R.string.nav_bar_review));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Review Complete")) {
					return;
				}
				processReviewCompleteButton();
			}
		});
		
		mNavBarReviewCompleteButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createCompleteTab: END");
		
		return mNavBarReviewCompleteButton;
	}
	
	/**
	 * Adds the sent sub-tab, which lists "backup" records, the same type whose count sets
	 * mBackupCount.
	 */
	public NavBarButton createSentTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createSentTab");
		Context context = mNavBar.getContext();
		
		mNavBarReviewSentButton = new NavBarButton(context);
		mNavBarReviewSentButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_sent, "mb_mmb_review_icon", null);

		mNavBarReviewSentButton.setTag("Review Sent");

		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "backup");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Review Sent")
				.setIndicator(mNavBarReviewSentButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarReviewSentButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Sent:" + getString(R.string.nav_bar_review));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Review Sent")) {
					return;
				}
				processReviewSentButton();
			}
		});
		
		mNavBarReviewSentButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createSentTab: END");
		
		return mNavBarReviewSentButton;
	}
		
	/**
	 * Adds the saved-forms tab for the account type tested by isBayadaAccount, listing incomplete
	 * instances. Its button has no configuration icon key and starts hidden.
	 */
	public NavBarButton createBayadaSavedTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createBayadaSavedTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarBayadaSavedButton = new NavBarButton(context);
		mNavBarBayadaSavedButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.bayada_saved_forms,
				R.string.bayada_saved_forms, null, null);

		mNavBarBayadaSavedButton.setTag("Bayada Saved");

		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "instance");
		i.putExtra("status", "incomplete");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Bayada Saved")
				.setIndicator(mNavBarBayadaSavedButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarBayadaSavedButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Bayada Saved:" + getString(R.string.bayada_saved_forms));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Bayada Saved")) {
					return;
				}
				processBayadaSavedButton();
			}
		});
		
		mNavBarBayadaSavedButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createBayadaSavedTab: END");
		
		return mNavBarBayadaSavedButton;
	}

	/**
	 * Adds the sent-forms tab for the account type tested by isBayadaAccount, listing "backup"
	 * records; its button starts hidden.
	 */
	public NavBarButton createBayadaSentTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createBayadaSentTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarBayadaSentButton = new NavBarButton(context);
		mNavBarBayadaSentButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.bayada_sent,
				R.string.bayada_submission_form_item, null, null);

		mNavBarBayadaSentButton.setTag("Bayada Sent");

		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "backup");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Bayada Sent")
				.setIndicator(mNavBarBayadaSentButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarBayadaSentButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Bayada Sent:" + getString(R.string.bayada_saved_forms));
				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Bayada Sent")) {
					return;
				}
				processBayadaSentButton();
			}
		});
		mNavBarBayadaSentButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createBayadaSentTab: END");
		
		return mNavBarBayadaSentButton;
	}

	public void createReviewTabold() {
		
		// debug
		Log.i("NavBarStyleMainActivity", "createReviewTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarReviewButton = new NavBarButton(context);
		mNavBarReviewButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_review, "mb_mmb_review_icon", "mb_mmb_review_icon_text");

		TabHost.TabSpec spec = createEmptyTabContent(mNavBarReviewButton,
				"Review");
		mNavBar.addTab(spec);

		mNavBarReviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_review));
				
				processReviewButton();
			}
		});
		
		// debug
		Log.i("NavBarStyleMainActivity", "createReviewTab: END");
	}
	
	/**
	 * send tab
	 *
	 */
	public void createSendTab() {
		// Adds the Send tab hosting InstanceUploaderTabs; the button routes through
		// processSendButton, which refuses when nothing is waiting.
		Log.i("NavBarStyleMainActivity", "createSendTab");
		
		final Context context = mNavBar.getContext();
		
		mNavBarSendButton = new NavBarButton(context);
		mNavBarSendButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_send_icon, R.string.nav_bar_send, "mb_mmb_send_icon", "mb_mmb_send_icon_text");
		mNavBarSendButton.setTag("Send");
		
		final Intent sendIntent = new Intent(getApplicationContext(), InstanceUploaderTabs.class);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Send")
				.setIndicator(mNavBarSendButton)
				.setContent(sendIntent);
		mNavBar.addTab(spec);
						
		// While MyInfo is current, processSendButton runs only if MyInfo allows leaving; otherwise
		// it runs directly.
		mNavBarSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_send));                
                
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Send")) {
                        processSendButton();
                    }
                } else {
                    processSendButton();
                }                
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarSendButton.getBitmapName())) {
			mNavBarSendButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarSendButton.setVisibility(View.GONE);
		}
		
		Log.i("NavBarStyleMainActivity", "createSendTab: END");
	}
	
	/**
	 * retrieve tab
	 *
	 */
	public void createRetrieveTab() {
		// Adds the Retrieve tab hosting the search screen, started with "remembertype" set to
		// "rememberget".
		Log.i("NavBarStyleMainActivity", "createRetrieveTab");

		final Context context = mNavBar.getContext();
		
		mNavBarRetrieveButton = new NavBarButton(context);
		mNavBarRetrieveButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_retrieve_icon, R.string.nav_bar_retrieve, "mb_mmb_retrieve_icon", "mb_mmb_retrieve_icon_text");
		mNavBarRetrieveButton.setTag("Retrieve");
		
		final Intent getWebServerIntent = new Intent(getApplicationContext(), SearchActivity.class);
		getWebServerIntent.putExtra("remembertype", "rememberget");
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("Retrieve")
				.setIndicator(mNavBarRetrieveButton)
				.setContent(getWebServerIntent);
		getWebServerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNavBar.addTab(spec);
		
		mNavBarRetrieveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_retrieve));
                
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Retrieve")) {
                        processRetrieveButton();
                    }
                } else {
                    processRetrieveButton();
                }                
            }
        });
		
		// Shown only when get-data is ready and CommonUtils allows the button; configuration and
		// single mode can still hide it.
		if (Config.isGetDataReady() && CommonUtils.getInstance().isShowingGetDataButton(this))  {
			mNavBarRetrieveButton.setVisibility(View.VISIBLE);
			
			if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarRetrieveButton.getBitmapName())) {
				mNavBarRetrieveButton.setVisibility(View.VISIBLE);
			} else {
				mNavBarRetrieveButton.setVisibility(View.GONE);
			}
		} else {
			mNavBarRetrieveButton.setVisibility(View.GONE);
		}
		Log.i("NavBarStyleMainActivity", "createRetrieveTab: END");
	}
		
	/**
	 * notice tab
	 *
	 */
	public void createNoticeTab() {
		// Adds the notices tab; the button opens it only when the database holds notices and shows
		// a "no notices" toast otherwise.
		Log.i("NavBarStyleMainActivity", "createNoticeTab");		
		final Context context = mNavBar.getContext();
		
		mNavBarNoticesButton = new NavBarButton(context);
		mNavBarNoticesButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_notice_icon, R.string.nav_bar_notice, "mb_mmb_notices_icon", "mb_mmb_notices_icon_text");
		
		Intent noticesIntent = new Intent(getApplicationContext(), NoticesListActivity.class);
		noticesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = mNavBar.newTabSpec("Notices")
				.setIndicator(mNavBarNoticesButton)
				.setContent(noticesIntent);
		mNavBar.addTab(spec);
		

		mNavBarNoticesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Notices")) {
                        if (hasNotices()) {
                            selectTabByTag("Notices");
                        } else {
                            showCustomToast(getResources().getString(R.string.no_notices));
                        }                        
                    }
                } else {
                    if (hasNotices()) {
                        selectTabByTag("Notices");
                    } else {
                        showCustomToast(getResources().getString(R.string.no_notices));
                    }
                }
				
			}
		});
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarNoticesButton.getBitmapName())) {
			mNavBarNoticesButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarNoticesButton.setVisibility(View.GONE);
		}
	
		Log.i("NavBarStyleMainActivity", "createNoticeTab - END");
	}
	
	public void createStatusTab() {
		final Context context = mNavBar.getContext();
		final NavBarButton navBarStatusButton = new NavBarButton(context);
		navBarStatusButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_status_icon, getString(R.string.nav_bar_status));		
		final TabHost.TabSpec spec = createEmptyTabContent(navBarStatusButton, "Status");
		mNavBar.addTab(spec);
		
		navBarStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("", "onClick ");
				showCustomToast("Under construction!");
			}
		});
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, navBarStatusButton.getBitmapName())) {
			navBarStatusButton.setVisibility(View.VISIBLE);
		} else {
			navBarStatusButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * settings tab
	 *
	 */
	public void createSettingsTab() {
		// Adds the Settings tab hosting ServerPreferences; the button switches to it with no count
		// or storage check, and lockLicense keeps this button usable.
		Log.i("NavBarStyleMainActivity", "createSettingsTab");		
		final Context context = mNavBar.getContext();
		
		mNavBarSettingButton = new NavBarButton(context);
		mNavBarSettingButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_setting, "mb_mmb_settings_icon", "mb_mmb_settings_icon_text");
		
		final Intent prefsIntent = new Intent(getApplicationContext(), ServerPreferences.class);
		prefsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = mNavBar.newTabSpec("Settings")
				.setIndicator(mNavBarSettingButton)
				.setContent(prefsIntent);
		mNavBar.addTab(spec);
		

		mNavBarSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag())
                            && canLeaveMyInfoTab("Settings")) {
                        selectTabByTag("Settings");
                    }
                } else {
                    selectTabByTag("Settings");
                }
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarSettingButton.getBitmapName())) {
			mNavBarSettingButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarSettingButton.setVisibility(View.GONE);
		}
		
		Log.i("NavBarStyleMainActivity", "createSettingsTab: END");
	}
	
	/**
	 * update tab
	 *
	 */
	public void createUpdateTab() {
		// Adds the Update tab with empty content; its button starts the update activity through
		// processUpdateButton instead of showing the tab.
		Log.i("NavBarStyleMainActivity", "createUpdateTab");
		
		final Context context = mNavBar.getContext();
		
		mNavBarUpdateButton = new NavBarButton(context);
		mNavBarUpdateButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_update_icon, R.string.nav_bar_update, "mb_mmb_update_icon", "mb_mmb_update_icon_text");
		
		final TabHost.TabSpec spec = createEmptyTabContent(mNavBarUpdateButton, "Update");
		mNavBar.addTab(spec);
						
		mNavBarUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_update));                
                
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Update")) {
                        processUpdateButton();
                    }
                } else {
                    processUpdateButton();
                }                
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarUpdateButton.getBitmapName())) {
			mNavBarUpdateButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarUpdateButton.setVisibility(View.GONE);
		}
		
		Log.i("NavBarStyleMainActivity", "createUpdateTab: END");
	}
		
	/**
	 * myinfo tab
	 *
	 */
	public void createMyInfoTab() {
		// Adds the MyInfo tab. Its intent carries single mode, the current variable index and the
		// terms flag as they are when the tab is built, so later changes reach MyInfo only after
		// the tabs are rebuilt.
		Log.i("NavBarStyleMainActivity", "createMyInfoTab");
		
		final Context context = mNavBar.getContext();

		mNavBarMyInfoButton = new NavBarButton(context);
		mNavBarMyInfoButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_setting,
				"mb_mmb_myinformation_icon", "mb_mmb_myinformation_icon_text");
		
		final Intent myInfoIntent = new Intent(getApplicationContext(), MyInfoActivity.class);
		myInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myInfoIntent.putExtra("SingleMode", showMyInfoInSingleMode);
		myInfoIntent.putExtra("CurrentVariableIndex", currentVariableIndex);
		myInfoIntent.putExtra("ShowingTermsAndCondtion", isShowingTermsAndCondtion);
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("MyInfo")
				.setIndicator(mNavBarMyInfoButton)
				.setContent(myInfoIntent);
		mNavBar.addTab(spec);
		mNavBarMyInfoButton.setTag("MyInfo");
		// Opens MyInfo only when some variable is editable, synced or read-only without a value;
		// otherwise it shows a toast.
		mNavBarMyInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canShowMyInfoTab()) {
                    selectTabByTag("MyInfo");
                    mNavBarMyInfoButton.setSelected(true);
                } else {
                    showCustomToast(getString(R.string.user_variables_no_mobile_variables_message));
                }
            }
        });	
		
		// Also requires variables to be switched on, on top of the single-mode and configured-icon
		// checks.
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarMyInfoButton.getBitmapName()) && CustomLayoutUtils.getInstance().isVariablesOn(this)) {
			mNavBarMyInfoButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarMyInfoButton.setVisibility(View.GONE);
		}
		Log.i("NavBarStyleMainActivity", "createMyInfoTab: END");
	}
		
	/**
	 * exit tab
	 *
	 */
	public void createExitTab() {
		// Adds the exit tab with empty content; its button calls exit(), which may ask for
		// confirmation.
		Log.i("NavBarStyleMainActivity", "createExitTab");
		
		final Context context = mNavBar.getContext();

		mNavBarExitButton = new NavBarButton(context);
		mNavBarExitButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_exit_icon_1, R.string.nav_bar_exit,
				"mb_mmb_exit_icon", "mb_mmb_exit_icon_text");
		
		final TabHost.TabSpec spec = createEmptyTabContent(mNavBarExitButton, "Exit");
		mNavBar.addTab(spec);
		
		mNavBarExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_exit));                
                
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Exit")) {
                        exit();
                    }
                } else {
                    exit();
                }                
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, mNavBarExitButton.getBitmapName())) {
			mNavBarExitButton.setVisibility(View.VISIBLE);
		} else {
			mNavBarExitButton.setVisibility(View.GONE);
		}
		Log.i("NavBarStyleMainActivity", "createExitTab: END");
	}
	
	/**
	 * logout tab
	 *
	 */
	public void createLogoutTab() {
		// Adds the logout tab with empty content; its button calls logout(), which always asks for
		// confirmation.
		Log.i("NavBarStyleMainActivity", "createLogoutTab");
		
		final Context context = mNavBar.getContext();

		final NavBarButton navBarButton = new NavBarButton(context);
		navBarButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_logout_icon, R.string.nav_bar_logout,
				"mb_mmb_logout_icon", "mb_mmb_logout_icon_text");
		
		// Uses the tab tag "Exit", the same tag as the exit and upgrade tabs.
		final TabHost.TabSpec spec = createEmptyTabContent(navBarButton, "Exit");
		mNavBar.addTab(spec);
		
		navBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_exit));                
                
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Exit")) {
                        logout();
                    }
                } else {
                    logout();
                }                
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, navBarButton.getBitmapName())) {
			navBarButton.setVisibility(View.VISIBLE);
		} else {
			navBarButton.setVisibility(View.GONE);
		}
		Log.i("NavBarStyleMainActivity", "createLogoutTab: END");
	}
	
	/**
	 * report tab
	 *
	 */
	public void createReportTab() {
		// Adds the report tab hosting ReportActivity under tag "Pdf"; its button selects the tab
		// without a MyInfo check.
		Log.i("NavBarStyleMainActivity", "createReportTab");
		
		final Context context = mNavBar.getContext();

		final NavBarButton navBarReportButton = new NavBarButton(context);
		navBarReportButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_logout_icon, R.string.nav_bar_report,
				"mb_mmb_report_icon", "mb_mmb_report_icon_text");		
		
		navBarReportButton.setTag("Pdf");
		
		final Intent reportIntent = new Intent(getApplicationContext(), ReportActivity.class);
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("Pdf")
				.setIndicator(navBarReportButton)
				.setContent(reportIntent);
		
		reportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mNavBar.addTab(spec);
		
		navBarReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_retrieve));                
                processReportButton();
            }
        });
		
		if (!showMyInfoInSingleMode && CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, navBarReportButton.getBitmapName())) {
			navBarReportButton.setVisibility(View.VISIBLE);
		} else {
			navBarReportButton.setVisibility(View.GONE);
		}
		Log.i("NavBarStyleMainActivity", "createReportTab: END");
	}
	
	/**
	 * Public entry points that route through processReportButton and processReviewButton for
	 * callers outside this activity.
	 */
	public void showBayadaReportTab() {
		Log.i("NavBarStyleMainActivity", "showBayadaReportTab");
		
		processReportButton();
	}
	
	public void showBayadaSavedForms() {
		Log.i("NavBarStyleMainActivity", "showBayadaSavedForms");
		processReviewButton();
	}
	
	/**
	 * Returns the buttons to offer in a form view list. The account type tested by isBayadaAccount
	 * gets the sent and saved buttons only when matching records exist; other accounts get every
	 * tab the configuration shows in form view, except the main Review tab.
	 */
	public NavBarButton[] getNavBarButtons() {
		List<NavBarButton> tempList = new ArrayList<NavBarButton>();
		
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if (mNavBarBayadaSentButton != null) {
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.open();
				
				String sortName = "form_name ASC, createdate ASC";
				String statusArgs = "";
				String keywords = "";
				
				// No status or keyword filter, page 0, sorted by form name and creation date; only
				// the row count matters here.
				Cursor cursor = fda.fetchBayadaSentRecords(statusArgs, keywords, 0, sortName);
				
				try {
					Log.i("NavBarStyleMainActivity", "getNavBarButtons sent count: " + cursor.getCount());
					if (cursor.getCount() > 0) {
						tempList.add(mNavBarBayadaSentButton);
					} else {
						Log.i("NavBarStyleMainActivity", "getNavBarButtons no sent record");
					}
				} finally {
					try {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					} finally {
						fda.closeReadOnly();
					}
				}
			}
			
			if (mNavBarBayadaSavedButton != null) {
				FileDbAdapter fda = new FileDbAdapter(NavBarStyleMainActivity.this);
				fda.open();
				String sortName = "createdate ASC";
				Cursor savedCursor = fda.fetchBayadaFiles(sortName);
				
				try {
					if (savedCursor.getCount() > 0) {
						Log.i("NavBarStyleMainActivity", "getNavBarButtons saved count: " + savedCursor.getCount());
						tempList.add(mNavBarBayadaSavedButton);
					} else {
						Log.i("NavBarStyleMainActivity", "getNavBarButtons no saved record");
					}
				} finally {
					try {
						if (savedCursor != null && !savedCursor.isClosed()) {
							savedCursor.close();
						}
					} finally {
						fda.closeReadOnly();
					}
				}
			}
		} else {
			// Visits the tab widget children in tab order, so the result keeps that order.
			for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
				NavBarButton tabView = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
				if (CustomLayoutUtils.getInstance().isNavItemsFormViewVisible(this, tabView.getBitmapName())) {
					Log.i("NavBarStyleMainActivity", "getNavBarButtons: tabView:" + getString(tabView.getCaptionResId()));
					if (!"Review".equals(tabView.getTag())) {
						tempList.add(tabView);
					}
				}
			}
		}
		
		NavBarButton[] tabbarList = tempList.toArray(new NavBarButton[tempList.size()]);
		Log.i("NavBarStyleMainActivity", "getNavBarButtons size:" + tabbarList.length);
		return tabbarList;
	}

	/* **************** Help ********************* */
	public void createHelpTab() {
		// Builds the help tab hosting the "Getting Started" slide show; createTabsByOrder never
		// adds it, so it appears only in the demo tab set.
		Log.i("NavBarStyleMainActivity", "createHelpTab");
		final Context context = mNavBar.getContext();
		mNavBarHelpButton = new NavBarButton(context);
		mNavBarHelpButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_help_icon, R.string.nav_bar_help,
				"mb_mmb_help_icon", "mb_mmb_help_icon_text");
		// Getting started tab
		Intent intentSlide = new Intent(this, WebSlideShow.class);
		intentSlide.putExtra("Need confirm not show again!", false);
		intentSlide.putExtra(WebSlideShow.TAG, "Getting Started");
		intentSlide.putExtra("Allow skip on downloading", false);
		intentSlide.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = mNavBar.newTabSpec("Help").setIndicator(mNavBarHelpButton).setContent(intentSlide);
		mNavBar.addTab(spec);
		mNavBarHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_help));
				showHelp();
			}
		});

		Log.i("NavBarStyleMainActivity", "createHelpTab:END");
	}

	/* **************** upgrade ****************** */
	public void createUpgradeTab() {
		// Builds the upgrade tab for demo accounts, with the tag "Exit" and empty content.
		final String Tab_Label = "Exit";
		Log.i("NavBarStyleMainActivity", "createUpgradeTab");
		final Context context = mNavBar.getContext();
		final NavBarButton btnUpgrade;
		btnUpgrade = new NavBarButton(context);
		btnUpgrade.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_upgrade,
				"mb_mmb_update_icon", "mb_mmb_update_icon_text");
		TabHost.TabSpec spec = createEmptyTabContent(btnUpgrade, Tab_Label);

		mNavBar.addTab(spec);
		// The click handler is wrapped in OnClickSensitive with a 500 ms setting; a click calls
		// upgrade().
		new OnClickSensitive(btnUpgrade, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_upgrade));
				upgrade();
			}
		}, 500); // 500ms

		Log.i("NavBarStyleMainActivity", "createUpgradeTab: END");
	}

	/**
	 * Shows a short, centered toast with the custom toast layout. One Toast object is kept in
	 * customToast and reused, with a freshly inflated view each time.
	 */
	protected void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(message);

		if (customToast == null) {
			customToast = new Toast(this);
		}

		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

	/**
	 * Asks for confirmation before logging out. On OK it cleans up, marks the logout, runs the
	 * extra logout for the account type tested by isBayadaAccount, and closes with code 0 so
	 * onDestroy skips the exit call.
	 */
	public void logout() {
		Log.i("NavBarStyleMainActivity", "logout");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("NavBarStyleMainActivity", "logout start");
				cleanUp();
				CommonUtils.getInstance().setLogout(NavBarStyleMainActivity.this);
				if (CommonUtils.getInstance().isBayadaAccount(NavBarStyleMainActivity.this)) {
					Log.d("NavBarStyleMainActivity", "onClick Bayada log out !");
					CommonUtils.getInstance().logoutBayada(NavBarStyleMainActivity.this);
				}
				finish(0);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logout_doforms).setMessage(R.string.logout_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, listener);

		// For that account type, when saved forms exist, the message is replaced with one that
		// includes their count, for example 3 saved forms gives a message formatted with 3.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			FileDbAdapter database = new FileDbAdapter(this);
			database.open();
			Cursor cursor = database.fetchBayadaFiles("createdate ASC");
			try {
				if (cursor.getCount() > 0) {
					builder.setMessage(this.getResources().getString(R.string.bayada_logout_confirm_with_savedforms, cursor.getCount()));
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				database.closeReadOnly();
			}
		}
		builder.create().show();
	}

	/**
	 * Shows a one-time logon confirmation for the account type tested by isBayadaAccount. The
	 * BAYADA_LOGON_CONFIRM preference stays false until the user confirms, so the dialog comes
	 * back on each start until then.
	 */
	public void showBayadaLogonConfirmDialog(final Context context) {
		Boolean showTab = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CommonUtils.BAYADA_LOGON_CONFIRM, false);
		if (CommonUtils.getInstance().isBayadaAccount(context) && !showTab) {

			DialogInterface.OnClickListener dialogClickListener;

			dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					switch (which) {
					// Confirming stores the preference flag so the dialog is not shown again.
					case Dialog.BUTTON_POSITIVE:
						dialog.dismiss();
						 
						sp.edit().putBoolean(CommonUtils.BAYADA_LOGON_CONFIRM, true).commit();
						break;

					// Cancelling logs the user out the same way as logout() and closes with code
					// 0.
					case Dialog.BUTTON_NEGATIVE:
						Log.i("NavBarStyleMainActivity", "Log out at LogOn confirm dialog");
						dialog.dismiss();
						cleanUp();
						CommonUtils.getInstance().setLogout(NavBarStyleMainActivity.this);
						CommonUtils.getInstance().logoutBayada(NavBarStyleMainActivity.this);
						finish(0);
						break;
					}

				}
			};

			AlertDialog bayadaLogOnConfirmDialog = new AlertDialog.Builder(context).create();
			bayadaLogOnConfirmDialog.setTitle(context.getResources().getString(R.string.bayada_logon_confirm_title, CommonUtils.getInstance().getCaregiverName(context)));
			bayadaLogOnConfirmDialog.setMessage(context.getResources().getString(R.string.bayada_logon_confirm));
			// setButton and setButton2 are the positive and negative buttons that the switch above
			// tells apart.
			bayadaLogOnConfirmDialog.setButton(context.getResources().getString(R.string.bayada_logon_confirm_OK), dialogClickListener);
			bayadaLogOnConfirmDialog.setButton2(context.getResources().getString(R.string.cancel), dialogClickListener);
			// Not cancelable, so the user has to choose one of the two buttons.
			bayadaLogOnConfirmDialog.setCancelable(false);
			bayadaLogOnConfirmDialog.show();
		}
	}

	/**
	 * Cleans up and closes the app. While a download is in progress the user
	 * is asked to confirm first. Requests within 500ms of the last one are ignored.
	 */
	public synchronized void exit() {
		// Cleans up and finishes through finish(), which uses RESULT_OK unless setExitCode locked
		// another code, so onDestroy also runs the exit call.
		Log.i("NavBarStyleMainActivity", "exit " + GCMUtils.getDownloadingStatus());
		long currentTime = System.currentTimeMillis();
		// A second request within 500 ms of the last accepted one is ignored, for example taps at
		// t and t + 300 ms give a single exit.
		if (currentTime - this.firstExitRequest < 500) {
			Log.w("NavBarStyleMainActivity", "Click too fast, please wait for proccessing...");
			return;
		}

		firstExitRequest = currentTime;

		// A non-empty status from GCMUtils means a download is in progress, so the user must
		// confirm before the app closes.
		if (!GCMUtils.getDownloadingStatus().equals("")) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cleanUp();
					NavBarStyleMainActivity.this.finish();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exit_doforms).setMessage(R.string.exit_on_downloading).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, listener);
			Dialog dialog = builder.create();
			// Dismissing the dialog either way restarts the 500 ms window.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					firstExitRequest = System.currentTimeMillis();
				}
			});
			dialog.show();
		} else {
			cleanUp();
			finish();
		}
	}

	/**
	 * Unregisters the receivers and stops the services. This method should be
	 * called before application exit.
	 */
	private void cleanUp() {
		// Unregisters every receiver, stops the services and saves the project. It runs from exit,
		// logout and onDestroy, so it can run twice.
		Log.i("NavBarStyleMainActivity", "cleanUp");
		// One try covers all of these, so if one unregister throws (for example
		// IllegalArgumentException on a second run) the remaining unregisters and the project save
		// in this block are skipped.
		try {
			unregisterReceiver(broadcastShowHideSentTabReceiver);

			unregisterReceiver(broadcastTrackingReceiver);
			stopService(mTrackingIntent);

			unregisterReceiver(broadcastReceiver);
			unregisterReceiver(broadcastDispatchValueReceiver);
			stopService(mDispatchDataIntent);

			unregisterReceiver(broadcastSendDataReceiver);
			stopService(mSendDataIntent);
			stopService(mPendingDataIntent);
			unregisterReceiver(broadcastPendingValueReceiver);

			unregisterReceiver(broadcastRegisterGCM);
			unregisterReceiver(lockApp);
			unregisterReceiver(timeInActivity);

			/* Save last selected project */
			String key = CustomLayoutUtils.getInstance().getDefaultProject(this, "");
			// Saves the configured default project from CustomLayoutUtils, not mDefaultProjectId.
			rememberSelection(key);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Separate try so the two stopService calls still run when the block above failed; Error
		// is caught too.
		try {
			Log.i("NavBarStyleMainActivity", "cleanUp SendLogService");
			stopService(new Intent(this, SendLogService.class));

			/***
			 * Stop geofence monitor service
			 */
			Log.i("NavBarStyleMainActivity", "cleanUp GeofenceMonitorService");
			stopService(new Intent(this, GeofenceMonitorService.class));

		} catch (Error e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/***********************************************
	 * Updates the counts shown on the nav bar buttons
	 ***********************************************/
	public void updateNavBarButtonCount() {

		/*-- Update file count --*/
		Log.i("NavBarStyleMainActivity", "updateButtonCount BEFORE :  mSavedCount: " + mSavedCount + " mCompletedCount: " + mCompletedCount + " mPendingCount: " + mPendingCount + " mAvailableCount: " + mAvailableCount + " mBackupCount: " + mBackupCount);
		// Recomputes every badge count from the database and form folder, then pushes them onto
		// whichever buttons exist. An exception in the main queries returns early and leaves the
		// buttons unchanged.
		FileDbAdapter fda = new FileDbAdapter(this);
		Cursor cursor = null;
		try{

			fda.openReadOnly();
			// mSavedCount starts with incomplete instances.
			cursor = fda.fetchFilesByType("instance", "incomplete", null);
			mSavedCount = cursor.getCount();

			cursor.close();
			/********* Count file in sent folder *********/
			boolean shown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ServerPreferences.KEY_BACKUP_SHOW_TAB, true);
			// When the sent tab is shown (the default), backup records are added to the saved
			// count too.
			if (shown) {
				Cursor backupCursor = fda.fetchFilesByType("backup", null, null);
				mSavedCount += backupCursor.getCount();
				backupCursor.close();
			}

			// Completed means files ready to upload; pending comes from fetchPendingFiles with all
			// three flags set.
			cursor = fda.fetchAvailableUploadFiles();
			mCompletedCount = cursor.getCount();
			cursor.close();

			cursor = fda.fetchPendingFiles(true, true, true);
			mPendingCount = cursor.getCount();
			cursor.close();

			// mFormsCount counts the files in the forms folder, 0 when the folder listing is null.
			ArrayList<String> listFormInSDCard = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
			if (listFormInSDCard != null) {
				mFormsCount = listFormInSDCard.size();
			} else {
				mFormsCount = 0;
			}

			cursor = fda.fetchFilesByType("form", "available", null);
			mAvailableCount = cursor.getCount();
			cursor.close();

			// For review
			cursor = fda.fetchFilesByType("instance", "submitted_non_media", null);
			// Submitted non-media instances are subtracted from the Review badge below.
			mNonMediaCount = cursor.getCount();
			cursor.close();

			// For show count in review sent tab
			cursor = fda.fetchFilesByType("backup", null, null);
			mBackupCount = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NavBarStyleMainActivity", "updateButtonCount return due to Exception");
			// The finally below still closes the cursor and database before this return takes
			// effect.
			return;
		}finally{
			// close cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			fda.closeReadOnly();
		}
		// The jobs badge counts dispatch records directly from the database.
		if(mNavBarDispatchButton != null){
			FileDbAdapter fdaRef = new FileDbAdapter(this);
			fdaRef.openReadOnly();
			try{
				Cursor cursorDSP = fdaRef.fetchFilesByType("dispatch", null, "createdate DESC");
				int i = 0;
				if (cursorDSP != null) {
					i = cursorDSP.getCount();
				}
				cursorDSP.close();
				mNavBarDispatchButton.setCount(this, i);
			}finally{
				fdaRef.closeReadOnly();
			}
		}

		if (mProjectApdater != null) {
			// The project count is one less than the adapter's row count, for example 4 rows give
			// 3.
			mProjectCount = mProjectApdater.getCount() - 1;
		}

		if(null != mNavBarProjectsButton){
			mNavBarProjectsButton.setCount(this, mProjectCount);
		}

		if(null != mNavBarFormsButton){
			mNavBarFormsButton.setCount( this , mAvailableCount);
		}
		if(null != mNavBarReviewButton){
			// Example: 3 saved, 2 completed and 1 submitted non-media give a Review badge of 4.
			mNavBarReviewButton.setCount( this , mSavedCount + mCompletedCount - mNonMediaCount);
		}

		/***************************** Update number of REVIEW&SEND Items ********************************/


		if (null != mNavBarReviewIncompleteButton) {
			// Show number of incomplete instances
			FileDbAdapter fdaStatus = new FileDbAdapter(this);
			fdaStatus.openReadOnly();
			try{
				// The incomplete badge counts incomplete instances alone, without the backup
				// records included in mSavedCount.
				Cursor cursorStatus = fdaStatus.fetchFilesByType("instance", "incomplete", null);
				int i = 0;
				if (cursorStatus != null) {
					i = cursorStatus.getCount();
				}
				cursorStatus.close();
				mNavBarReviewIncompleteButton.setCount(this, i);
			}finally{
				fdaStatus.closeReadOnly();
			}
		}
		if(null != mNavBarReviewCompleteButton){
			mNavBarReviewCompleteButton.setCount( this , mCompletedCount);
		}
		// Review Sent Tab
		if(null != mNavBarReviewSentButton){
			mNavBarReviewSentButton.setCount( this , mBackupCount);
		}

		// SEND
		if(null != mNavBarSendButton ){
			// The Send badge is completed plus pending, for example 2 + 1 = 3.
			mNavBarSendButton.setCount( this , mCompletedCount + mPendingCount);
		}

		// For Bayada pending count
		if (CommonUtils.getInstance().isBayadaAccount(this) && findViewById(R.id.bayada_pending) != null) {
			// For the account type tested by isBayadaAccount a pending indicator appears when
			// pending files exist; the user label is anchored to its left, or to the refresh
			// button when it is hidden.
			TextView pendingTv = (TextView) findViewById(R.id.bayada_pending);
			pendingTv.setEnabled(true);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.bayada_user).getLayoutParams();
			FileDbAdapter fdaPending = new FileDbAdapter(this);
			fdaPending.open();
			Cursor cursorPending = fdaPending.fetchBayadaPendingFiles(true);
			Log.i("NavBarStyleMainActivity", "updateButtonCount Pending count:" + cursorPending.getCount());
			try{

				if (cursorPending.getCount() > 0) {
					pendingTv.setVisibility(View.VISIBLE);
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_pending);
				} else {
					pendingTv.setVisibility(View.GONE);
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_refresh);

				}

				// Clicking the pending button broadcasts a pending value event to restart the service
				pendingTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button disables itself so the restart broadcast is sent once until
						// the view is rebuilt or enabled again.
						v.setEnabled(false);
						Log.i("NavBarStyleMainActivity", "onClick Pending button to restart service");
						Intent pendingValueIntent = new Intent("com.renvorio.doforms.android.services.pendingvalueevent");
						pendingValueIntent.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", true);
						sendBroadcast(pendingValueIntent);
					}
				});
			}finally{
				// close fdaPending
				if (cursorPending != null && !cursorPending.isClosed()) {
					cursorPending.close();
				}
				fdaPending.close();
			}
		}

		Log.i("NavBarStyleMainActivity", "updateButtonCount AFTER :  mSavedCount: " + mSavedCount + " mCompletedCount: " + mCompletedCount + " mPendingCount: " + mPendingCount + " mAvailableCount: " + mAvailableCount + " mBackupCount: " + mBackupCount);

	}
	private void refreshView() {
		// Purge backups and app logs at most once per minute, in the background.
		if((System.currentTimeMillis() - purgeLogTime) >= 60000) {
			// The purge runs off the UI thread; purgeLogTime is set only after both purge calls
			// succeed, so a failed purge is retried on the next refresh.
			new AsyncTask<Void, Void, Void>() {
				@Override
				 protected Void doInBackground(Void... params) {
					try {
						Log.d("NavBarStyleMainActivity", "refreshView purgeBackupData, purgeMobileAppLogs");
						CommonUtils.getInstance().purgeBackupData(NavBarStyleMainActivity.this, false);
						CommonUtils.getInstance().purgeMobileAppLogs(NavBarStyleMainActivity.this);
						purgeLogTime = System.currentTimeMillis();

					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return null;
				 }
			}.execute();
		} else {
			Log.d("NavBarStyleMainActivity", "refreshView NOT purgeBackupData, purgeMobileAppLogs due to timeout: 60000 vs "
					+ (System.currentTimeMillis() - purgeLogTime));
		}
		// For the account type tested by isBayadaAccount, previously saved submissions are deleted
		// through BayadaDeleteSaveSubmService on every refresh.
		if(CommonUtils.getInstance().isBayadaAccount( this))
		{
			//Delete previously saved form submissions.
			BayadaDeleteSaveSubmService.deleteSavedSubm(NavBarStyleMainActivity.this);
		}
		// Then the badges, notice bar and both banners are refreshed, in that order.
		updateNavBarButtonCount();
		refreshNoticeAlertBar();
		refreshTopBanner();
		refreshBottomBanner();
	}
	
	/**
	 * Example: a caption resource reading "Forms" with count 3 gives "Forms (3)".
	 */
	private String formatNavBarButtonText(int id, int inAppCount) {
		return String.format("%s (%d)", getString(id), inAppCount);
	}
	/**
	 * Switches to the tab with the given tag, then, after a 1-second delay, scrolls the strip to
	 * it and sets the window and strip backgrounds for that tab. Exceptions are only logged.
	 */
	private void selectTabByTag(final String tag) {
		try {
			// turn off pending icon selected event
			if (mNavBarReviewButton != null) {
				mNavBarReviewButton.setSelected(false);
			}
			
			// The Review highlight is cleared first; the review sub-tab handlers set it again
			// after this call returns.
			mNavBar.setCurrentTabByTag(tag);
	        mNavBar.getTabContentView().requestFocus(View.FOCUS_FORWARD);
	        
	        //delay the call to scroll the tab view to selected one
	        Handler handler = new Handler();
			// The scroll waits so the new tab has been laid out before its screen position is
			// read.
			handler.postDelayed(new Runnable() {
				public void run() {
					scrollToSelectedTab(tag);
				}
			}, 1000);
			
	        // Only the forms tab uses the configured body color; other tabs use the default nav
	        // bar background.
	        if("Form".equals(tag)) {
	        	getWindow().setBackgroundDrawable(new ColorDrawable(CustomLayoutUtils.getInstance().getCustomColor(this, "mb_body_color", R.color.nav_bar_default_background)));
	        } else {
	        	getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nav_bar_default_background)));
	        }
	        setNavBarBackground(tag);
		} catch (Exception e) {
			Log.e("NavBarStyleMainActivity", e.toString());
		}
	}
	/**
	 * Forms gets the configured body color, Review the tab background selector, and every other
	 * tab the default color.
	 */
	void setNavBarBackground(String tag) {
		if("Form".equals(tag)) {
			mNavBar.getTabWidget().setBackgroundDrawable(new ColorDrawable(CustomLayoutUtils.getInstance().getCustomColor(this, "mb_body_color", R.color.nav_bar_default_background)));
		} else if("Review".equals(tag)) {
			mNavBar.getTabWidget().setBackgroundResource(R.drawable.tab_bg_selector);
		} else {
			mNavBar.getTabWidget().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nav_bar_default_background)));
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("NavBarStyleMainActivity", "onCreateDialog id: " + id);
		// Builds the dialogs shown by showDialog: 4 is the failed-download notice, 3 picks among
		// several copies of a form, 1 picks a project and 2 is the nav menu.
		switch (id) {
		case 4:
			return createDownloadDispatchFailed();
		case 3:
			if ((mProjectsMenuDialog != null) && (mProjectsMenuDialog.isShowing())) {
				try {
					dismissDialog(3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//Initialize the dropdown to dialog
			mProjectsMenuDialog = new Dialog(this, android.R.style.Theme_Dialog);
			// Dialog 3 lists the rows of mOtherFormCursor with ProjectFormListAdapter, so that
			// cursor must still be open.
			mProjectsMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
			mProjectsMenuDialog.setTitle(getString(R.string.project1));				
			mProjectsMenuDialog.setCancelable(true);
			mProjectsMenuDialog.setCanceledOnTouchOutside(true);
			
			ProjectFormListAdapter adapter = new ProjectFormListAdapter(NavBarStyleMainActivity.this, mOtherFormCursor);
			final ListView lv = (ListView) mProjectsMenuDialog.findViewById(R.id.dialoglist);
			lv.setAdapter(adapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long itemId) {
					mProjectsMenuDialog.dismiss();
					Cursor cursor = mOtherFormCursor;
					if (cursor != null) {
						// The list position maps straight to the cursor row; the form key is the
						// one loadOtherForm searched with.
						cursor.moveToPosition(index);
						String formPath = cursor.getString(cursor.getColumnIndex("path"));
						String projectId = cursor.getString(cursor.getColumnIndex("project_id"));
						String projectName = cursor.getString(cursor.getColumnIndex("project_name"));
						
						String formId = cursor.getString(cursor.getColumnIndex("form_id"));
						String formName = cursor.getString(cursor.getColumnIndex("form_name"));
						String formKey = mOtherFormKey;
						
						Intent intent = new Intent(CommonUtils.getInstance().getFormEntryIntent(NavBarStyleMainActivity.this));
						intent.putExtra("formpath", formPath);
						intent.putExtra("project_id", projectId);
						intent.putExtra("project_name", projectName);
						intent.putExtra("form_id", formId);
						intent.putExtra("form_name", formName);
						intent.putExtra("form_key", formKey);
						startActivity(intent);
						cursor.close();
					}
				}
			});
			return mProjectsMenuDialog;
		case 1:
			if ((mProjectsMenuDialog != null) && (mProjectsMenuDialog.isShowing())) {
				try {
					dismissDialog(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Finds the row of the current project so the list opens with it checked; it stays -1
			// when no row matches.
			int index = -1;
			for (int i = 0; i < mProjectApdater.getCount(); i++) {
				String s = mProjectApdater.getItem(i);
				if (s.equals(mDefaultProjectId)) {
					index = i;
					break;
				}
				
			}
			mProjectsMenuDialog = new Dialog(this, android.R.style.Theme_Dialog);
			mProjectsMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
			mProjectsMenuDialog.setTitle(getString(R.string.project1));				
			mProjectsMenuDialog.setCancelable(true);
			mProjectsMenuDialog.setCanceledOnTouchOutside(true);
			
			final ListView lv1 = (ListView) mProjectsMenuDialog.findViewById(R.id.dialoglist);
			// The dialog uses the same adapter that loadProjectList built, so it shows the
			// projects as last loaded.
			lv1.setAdapter(mProjectApdater);
			lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			//set the selection and the focus to the currently selected project
			lv1.setSelection(index);
			lv1.setItemChecked(index, true);
			
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					mProjectsMenuDialog.dismiss();
					// The picked project becomes current and is saved in preferences at once.
					mDefaultProjectId = mProjectApdater.getItem(position);
					
					rememberSelection(mDefaultProjectId);
					// A demo account whose project has pending forms (hasDownloaded false)
					// downloads them through StartUpSignUpActivity, after checking the SD card is
					// present and has room; otherwise the tabs are rebuilt for the project and the
					// forms tab is selected.
					if (DemoWelcomeActivity.isDemoAccount(NavBarStyleMainActivity.this) == true
							&& hasDownloaded(mDefaultProjectId) == false) {
						
						if (FileUtils.isStorageAvailable() == false) {
							//check whether the sdcard exists
							showCustomToast(getString(R.string.sd_card_is_not_available));
						} else {
							if (FileUtils.isAvailableSDCardSize() == false) {
								//judge the balance of sdcard is enough or not
								showCustomToast(getString(R.string.sdcard_full, 10));
							} else {
							
								Intent serviceIntent = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
								serviceIntent.putExtra("selectedProject", mDefaultProjectId);
								startActivityForResult(serviceIntent, 1);
							}
						}
					} else {
						
						// "Projects" tells refreshAllTabs not to reselect the previous tab, since
						// the forms tab is selected right after.
						refreshAllTabs("Projects");
						selectTabByTag("Form");
					}
				}
	    	});
			return mProjectsMenuDialog;
		case 2:
			if ((mMenuDialog != null) && (mMenuDialog.isShowing())) {
				try {
					mMenuDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The nav menu lists the dropdown buttons; with none, no dialog is built.
			initializeMenuCaptionsNew();
			if (mNavBarButtons.length == 0) {
				Log.i("NavBarStyleMainActivity", "onCreateDialog return due to no nav button");
				return null;
			}
			final NavBarAdapter navAdapter = new NavBarAdapter(this, android.R.layout.simple_list_item_1, mNavBarButtons);
			
			mMenuDialog = new Dialog(this, android.R.style.Theme_Dialog);
			mMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
			mMenuDialog.setTitle(getString(R.string.nav_bar_menu_title));				
			mMenuDialog.setCancelable(true);
			mMenuDialog.setCanceledOnTouchOutside(true);
			
			mMenuDialog.setOnKeyListener(mOnKeyListener);
			
			final ListView lv2 = (ListView) mMenuDialog.findViewById(R.id.dialoglist);
			
			lv2.setAdapter(navAdapter);
			lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					try {
						NavBarButton button = mNavBarButtons[position];
						
						// The button's own click listener runs with a null view; disabled buttons,
						// such as those switched off by lockLicense, ignore the tap and the dialog
						// stays open.
						if (button.isEnabled( )) {
							mMenuDialog.dismiss();
							button.getOnClickListener().onClick(null);
						}
					} catch (Exception e) {
						Log.e("NavBarStyleMainActivity", e.toString());
					}
				}
	    	});
			return mMenuDialog;
			
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Returns true when the project has no pending forms, and also when the query fails, because
	 * count is reset to 0. Example: count 0 gives true, count 2 gives false.
	 */
	private boolean hasDownloaded(String project_id) {
		Log.i("NavBarStyleMainActivity", "hasDownloaded: projectId = " + project_id);
		  int count = 0;
		  FileDbAdapter fda = null;
		  Cursor cursor = null;
		  try {
		    fda = new FileDbAdapter(this);
		    fda.openReadOnly();
		    cursor = fda.fetchPendingFormByProject(project_id);
		    startManagingCursor(cursor);
		    count = cursor.getCount();
		    Log.i("NavBarStyleMainActivity", "hasDownloaded: Count = " + count);
		    cursor.close();
		    this.stopManagingCursor(cursor);
		  } catch (Exception e) {
		    count = 0;
		    Log.e("NavBarStyleMainActivity", e.toString());
		  } finally {
		    try {
		      if (cursor != null && !cursor.isClosed())
		        cursor.close();
		    } finally {
		      if (fda != null)
		         fda.closeReadOnly();
		    }
		  }

		  return count <= 0 ? true : false;
		}
	


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialogs 1 and 2 are dropped from the managed set here, so the next showDialog builds
		// them again in onCreateDialog with the current projects and buttons.
		switch (id) {
        case 1:
        	removeDialog(1);
            break;
        case 2:
			removeDialog(2);
        	break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Loads the project list into mProjectApdater and sets mProjectCount to its row count. Errors
	 * are printed, leaving the earlier adapter and count.
	 */
	private void loadProjectList() {
		Log.i("NavBarStyleMainActivity", "loadProjectList");
	  FileDbAdapter fda = new FileDbAdapter(this);
	  Cursor cursor = null;
	  try {
	      fda.openReadOnly();
	      cursor = fda.fetchAllProjectsByFile();
	      
          this.startManagingCursor(cursor);
          
          mProjectCount = cursor.getCount();
          Log.i("NavBarStyleMainActivity", "loadProjectList:mProjectCount = " + mProjectCount);
          mProjectApdater = new ProjectListAdapter(this, cursor, DemoWelcomeActivity.isDemoAccount(this));
          cursor.close();
          this.stopManagingCursor(cursor);
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
		  try {
          if (cursor != null && !cursor.isClosed())
            cursor.close();
		  } finally {
			  fda.closeReadOnly();
		  }
      }
	}
	
	/**
	 * Picks mDefaultProjectId. On first start it is the training form's project, later the last
	 * selected one; unless it is "ALL_PROJECTS", it must exist in the project list or the first
	 * project is used.
	 */
	private void getRememberSelection() {
		// we should keep the ALL_PROJECTS
		Log.i("NavBarStyleMainActivity", "getRememberSelection: Start");
		SharedPreferences FirstStartPress = this.getSharedPreferences("FirstStartPress", 0);
		// "firststart" defaults to true, and rememberSelection and the auto-start paths clear it.
		if (FirstStartPress.getBoolean("firststart", true)) {
			FileDbAdapter fda = new FileDbAdapter(this);
			Cursor cursor = null;
			try {
				fda.openReadOnly();
				cursor = fda.fetchTrainingForm();
				startManagingCursor(cursor);
				if (cursor.getCount() > 0) {
					mDefaultProjectId = cursor.getString(cursor.getColumnIndex("project_id"));
					cursor.close();
				} else {
					cursor.close();
				}
				
				stopManagingCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				} finally {
					fda.closeReadOnly();
				}
			}
			
		} else {
			//Otherwise restore the previously selected project.
			mDefaultProjectId = FirstStartPress.getString("lastSelectedProject", "");
		}
	
		// "ALL_PROJECTS" is kept as is; any other id is checked against the project list.
		if (!mDefaultProjectId.equals("ALL_PROJECTS")) {
			FileDbAdapter fda = new FileDbAdapter(this);
			fda.openReadOnly();
			Cursor cursor = fda.fetchAllProjectsByFile();
			startManagingCursor(cursor);
			cursor.moveToFirst();
			String firstProjectId = "";
			boolean   bHasPre = false;
			while ((cursor.isAfterLast() == false)) {
				String projectName;
				String projectId = cursor.getString(cursor.getColumnIndex("project_id"));
				if (firstProjectId.equals("")) {
					firstProjectId = projectId;
				}
				// A demo account on first start takes the project whose name matches the
				// main-project string.
				if (DemoWelcomeActivity.isDemoAccount(this) && FirstStartPress.getBoolean("firststart", true)) {
					projectName = cursor.getString(cursor.getColumnIndex("project_name"));
					if (this.getString(R.string.nav_bar_main_project).equals(projectName)) {
						mDefaultProjectId = projectId;
					}
				}
				if (projectId.equals(mDefaultProjectId)) {
					bHasPre = true;
					break;
				}
				cursor.moveToNext();
			}
			this.stopManagingCursor(cursor);
			cursor.close();
			fda.closeReadOnly();
			// Example: a saved id no longer present with projects [P1, P2] falls back to P1; with
			// no projects the id becomes "".
			if (bHasPre == false) {
				// not find one
				mDefaultProjectId = firstProjectId;
			}
		}
		Log.i("NavBarStyleMainActivity", "getRememberSelection: END");
		 
	}
	
	/**
	 * Opens the nav menu unless MyInfo is current and refuses to be left; an empty next-tab name
	 * is passed to MyInfo.
	 */
	public void showMenuDialog() {
			Log.i("NavBarStyleMainActivity", "showMenuDialog bMenuShowing:" +bMenuShowing);
		
			if(!"MyInfo".equals(mNavBar.getCurrentTabTag()) 
					||("MyInfo".equals(mNavBar.getCurrentTabTag()) && this.canLeaveMyInfoTab("")))
			{
				bMenuShowing = false;
				showDialog(2);
			}
	}

	/**
	 * Stores a user's project choice and ends first-start mode. "ALL_PROJECTS" only sets the
	 * all-projects flag; any other id also becomes the last selected project.
	 */
	private void rememberSelection(String projectId) {
		SharedPreferences FirstStartPress = this.getSharedPreferences("FirstStartPress", 0);
		SharedPreferences.Editor editor = FirstStartPress.edit();
		if (FirstStartPress.getBoolean("firststart", true)) {
			editor.putBoolean("firststart", false);
		}
		
		if ("ALL_PROJECTS".equals(projectId)) {
			editor.putBoolean("isSelectedAllProjects", true); 
		} else {
			editor.putBoolean("isSelectedAllProjects", false);
			//set the selected project as last selected project.
			editor.putString("lastSelectedProject", projectId);
		}
		editor.commit();
	}
	private void showExpiredAlertMessage() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setMessage(getString(R.string.demo_paid_expired));
		ad.show();
	}
	/**
	 * Builds the failed-download notice. It cannot be cancelled by back or an outside touch, only
	 * closed with its button.
	 */
	private AlertDialog createDownloadDispatchFailed() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.setMessage(getString(R.string.job_is_waiting_received));
		return ad;
	}
    


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The literal keys match SCREEN_PROJECT, CURRENT_ITEM_INDEX and
		// SHOWING_TERMS_AND_CONDITION.
		outState.putString("project", mDefaultProjectId);
		outState.putInt("currentVariableIndex", currentVariableIndex);
		outState.putBoolean("showingTermsAndCondition", isShowingTermsAndCondtion);
		
	}
	
	/**
	 * Each value is restored only when its key was saved, so the field defaults stay otherwise.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if (savedInstanceState != null && savedInstanceState.containsKey("currentVariableIndex")) {
	    	currentVariableIndex = savedInstanceState.getInt("currentVariableIndex", 0);
	    }
	    if (savedInstanceState != null && savedInstanceState.containsKey("showingTermsAndCondition")) {
	    	isShowingTermsAndCondtion = savedInstanceState.getBoolean("showingTermsAndCondition", false);
	    }
	}


	/**
	 * Rebuilds every tab for the current configuration and project, then re-applies the header,
	 * offsets and padding. fromTab "Projects" means the caller selects a tab itself, so the
	 * previous tab is not reselected.
	 */
	public void refreshAllTabs(final String fromTab) {
		final String curTag = mNavBar.getCurrentTabTag();
		Log.i("NavBarStyleMainActivity", "refreshAllTabs fromTab:" + fromTab + ", curTag:"
				+ curTag);

		// The project list and selection are reloaded first because createProjectTab reads
		// mProjectCount.
		loadProjectList();
		getRememberSelection();

		mNavBar.clearAllTabs();
		// Tabs are added with setSelectedWhenAddTab off, and it is turned back on once all tabs
		// exist.
		mNavBar.setSelectedWhenAddTab(false);
		if (DemoWelcomeActivity.isDemoAccount(this)) {
			createWithoutSigningNavBar();
		} else {
			setTabsOrder(CustomLayoutUtils.getInstance().getCustomMenuOrder(
					this));
			createTabsByOrder();
			createBayadaTabs();
		}
		mNavBar.setSelectedWhenAddTab(true);
		// Counts and banners are refreshed after the rebuild so the new buttons get their badges.
		refreshView();

		// After 1 second the tab that was current before the rebuild is selected again; a missing
		// tag only prints an exception.
		if (!"Projects".equals(fromTab)) {
			// Reselect the previous tab after a delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("NavBarStyleMainActivity",
							"refreshAllTabs postDelayed setCurrentTabByTag "
									+ curTag);
					try {
						mNavBar.setCurrentTabByTag(curTag);
						scrollToSelectedTab("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
			
		}

		setNavBarBackground(curTag);

		// hide the header menu when it has no buttons to select
		if (findViewById(R.id.header_menu) != null) {
			// With no dropdown buttons the header menu is hidden and the back-to-form button moves
			// to the right edge; otherwise it sits left of the menu.
			initializeMenuCaptionsNew();
			if (mNavBarButtons.length == 0) {
				Log.i("NavBarStyleMainActivity",
						"refreshAllTabs hide header_menu due to no nav button");
				findViewById(R.id.header_menu).setVisibility(View.GONE);
				View backToFormBtn = findViewById(R.id.back_to_form_button);
				if (backToFormBtn != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backToFormBtn
							.getLayoutParams();
					params.addRule(RelativeLayout.LEFT_OF, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
			} else {				
				findViewById(R.id.header_menu).setVisibility(View.VISIBLE);		
				
				View backToFormBtn = findViewById(R.id.back_to_form_button);
				Log.i("NavBarStyleMainActivity",
						"refreshAllTabs show header_menu");
				if (backToFormBtn != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backToFormBtn
							.getLayoutParams();
					params.addRule(RelativeLayout.LEFT_OF, R.id.header_menu);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				}
			}
		}
		
		// Counts the buttons the configuration shows; the left offset view is hidden when there
		// are none or in single mode.
		int numOfVisibleBtn = 0;
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			NavBarButton btn = (NavBarButton) mNavBar.getTabWidget()
					.getChildTabViewAt(i);
			boolean visible = CustomLayoutUtils.getInstance()
					.isNavItemsBtnVisible(this, btn.getBitmapName());
			if (visible) {
				numOfVisibleBtn++;
			}
		}
		Log.i("NavBarStyleMainActivity",
				"refreshAllTabs getChildCount "
						+ String.valueOf(numOfVisibleBtn));

		if (numOfVisibleBtn == 0 || showMyInfoInSingleMode) {
			findViewById(R.id.left_offset_view).setVisibility(View.GONE);
		} else {
			findViewById(R.id.left_offset_view).setVisibility(View.VISIBLE);
		}

		// Banner style drops the top padding of the contents; other styles use the tablet top
		// padding dimension.
		if (isBannerStyle()) {
			findViewById(R.id.doforms_contents).setPadding(0, 0, 0, 0);
		} else {
			int topPadding = (int) getResources().getDimension(
					R.dimen.tablet_doforms_contents_padding_top);
			findViewById(R.id.doforms_contents).setPadding(0, topPadding, 0, 0);
		}
		
		findViewById(R.id.left_offset_view).setBackgroundDrawable(new NavBarSelectorDrawable(this));
	}

	/**
	 * Does nothing until loadProjectList has built the adapter.
	 */
	private void showProjectsMenu() {
		if (mProjectApdater != null) {
			showDialog(1);
		}
	}

	/**
	 * True when the configuration names a non-empty default project.
	 */
	private boolean hasSettingDefaultProject() {
		String defaultProjectName = CustomLayoutUtils.getInstance()
				.getDefaultProject(this, "");
		return defaultProjectName != null && !defaultProjectName.equals("");
	}

	/**
	 * Works out the project for auto-start: the configured default first, then the training form's
	 * project on first start, otherwise the last selected one. Unless all projects are selected,
	 * the result is checked against the project list.
	 */
	private String getDefaultProject() {

		// Default to Training Form if project name is not defined.
		String defaultProjectID = "";
		SharedPreferences sharedPreferences = getSharedPreferences(
				"FirstStartPress", 0);
		if (hasSettingDefaultProject()) {
			defaultProjectID = CustomLayoutUtils.getInstance()
					.getDefaultProject(this, "");
			if (defaultProjectID == null || defaultProjectID.equals("")) {
				defaultProjectID = CustomLayoutUtils.getInstance()
						.getDefaultProject(this, "");
			}
		} else if (sharedPreferences.getBoolean("firststart", true)) {

			// On first start, with no configured default, the training form's project is used, or
			// "" when there is none.
			FileDbAdapter dbAdapter = new FileDbAdapter(NavBarStyleMainActivity.this);
			Cursor cursor = null;
			try {

				dbAdapter.openReadOnly();

				cursor = dbAdapter.fetchTrainingForm();
				startManagingCursor(cursor);

				if (cursor.getCount() <= 0) {
					cursor.close();
					defaultProjectID = "";
				} else {

					int projectIDColumn = cursor
							.getColumnIndex("project_id");
					defaultProjectID = cursor.getString(projectIDColumn);

					cursor.close();
				}

				stopManagingCursor(cursor);

			} catch (Exception e) {

				e.printStackTrace();

			} finally {

				try {

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} finally {
					dbAdapter.closeReadOnly();
				}
			}
		} else {
			// After first start the last selected project is used.
			defaultProjectID = sharedPreferences.getString(
					"lastSelectedProject", "");
		}

		// With all projects selected, the last selected project is returned without checking the
		// list.
		if (!sharedPreferences.getBoolean("isSelectedAllProjects", false)) {

			FileDbAdapter dbAdapter = new FileDbAdapter(this);
			Cursor cursor = null;
			try {

				dbAdapter.openReadOnly();

				cursor = dbAdapter.fetchAllProjectsByFile();
				startManagingCursor(cursor);

				String firstProjectID = "";
				boolean isDefaultProjectFound = false;

				cursor.moveToFirst();
				String projectNameForFirstStart = getString(R.string.nav_bar_main_project);
				while (!cursor.isAfterLast()) {
					int projectIDIndex = cursor
							.getColumnIndex("project_id");
					String projectID = cursor.getString(projectIDIndex);

					int projectNameIndex = cursor
							.getColumnIndex("project_name");
					String projectName = cursor.getString(projectNameIndex);

					if (firstProjectID.equals("")) {
						firstProjectID = projectID;
					}

					projectNameIndex = cursor
							.getColumnIndex("project_name");
					projectName = cursor.getString(projectNameIndex);
					if (DemoWelcomeActivity.isDemoAccount(this)
							&& sharedPreferences.getBoolean("firststart", true)
							&& projectNameForFirstStart.equals(projectName)) {
						defaultProjectID = projectID;
					}
					if (projectID.equals(defaultProjectID)) {
						isDefaultProjectFound = true;
						break;
					}

					cursor.moveToNext();
				}

				stopManagingCursor(cursor);

				// Example: a default id not present among [P1, P2] falls back to P1. A query
				// failure is swallowed and keeps the id found so far.
				if (!isDefaultProjectFound) {
					defaultProjectID = firstProjectID;
				}
			} catch (Exception e) {
				// keep the default project chosen so far
			} finally {

				try {

					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}

				} finally {
					dbAdapter.closeReadOnly();
				}
			}
		} else {
			defaultProjectID = sharedPreferences.getString(
					"lastSelectedProject", "");
		}

		return defaultProjectID;
	}

	/**
	 * During start-up only, launches the single available form of the default project. Zero or
	 * several forms launch nothing; an expired form shows the expiry alert.
	 */
	private void autoStartFormInDefaultProject() {
		if (CommonUtils.getInstance().isStartUp()) {
			FileDbAdapter dbAdapter = new FileDbAdapter(
					NavBarStyleMainActivity.this);
			dbAdapter.openReadOnly();
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"FirstStartPress", 0);

				// Uses getDefaultProject rather than mDefaultProjectId.
				String defaultProjectID = getDefaultProject();

				Cursor cursor = dbAdapter.fetchFilesByType(
						"form", "available",
						null, defaultProjectID);
				try {
					int count = cursor.getCount();
					Log.i("NavBarStyleMainActivity",
							"autoStartFormInDefaultProject: projectID: "
									+ defaultProjectID + " , Number of forms: "
									+ count);

					if (count > 0) {
						if (!FileUtils.isStorageAvailable()) {
							showCustomToast(getString(R.string.sd_card_is_not_available));
						} else if (!FileUtils.isAvailableSDCardSize()) {
							showCustomToast(getString(
									R.string.sdcard_full,
									10));
						} else {

							if (count == 1) {
								int formKeyIndex = cursor
										.getColumnIndex("form_key");
								String formKey = cursor
										.getString(formKeyIndex);

								if (CommonUtils.getInstance().isExpiredForm(
										this, formKey)) {

									showExpiredAlertMessage();
								} else {
									Intent i = new Intent(CommonUtils
											.getInstance().getFormEntryIntent(
													this));

									int pathIndex = cursor
											.getColumnIndex("path");
									int projectIDIndex = cursor
											.getColumnIndex("project_id");
									int projectNameIndex = cursor
											.getColumnIndex("project_name");
									int formIDIndex = cursor
											.getColumnIndex("form_id");
									int formNameIndex = cursor
											.getColumnIndex("form_name");

									String path = cursor.getString(pathIndex);
									String projectID = cursor
											.getString(projectIDIndex);
									String projectName = cursor
											.getString(projectNameIndex);
									String formID = cursor
											.getString(formIDIndex);
									String formName = cursor
											.getString(formNameIndex);

									i.putExtra("formpath", path);
									i.putExtra("project_id",
											projectID);
									i.putExtra("project_name",
											projectName);
									i.putExtra("form_id", formID);
									i.putExtra("form_name", formName);
									i.putExtra("form_key", formKey);

									startActivity(i);

									// Record the first press in preferences
									SharedPreferences.Editor editor = sharedPreferences
											.edit();

									// Records the launched form as the default and ends
									// first-start mode.
									editor.putBoolean("firststart", false);
									editor.putString("defaultproject",
											projectID);
									editor.putString("defaultform", formID);
									editor.commit();

									// Clearing the start-up flag keeps a second auto-start path
									// from launching another form.
									CommonUtils.getInstance().setStartUp(false);
								}
							}
						}
					}
				} finally {

					cursor.close();
				}
			} finally {

				dbAdapter.closeReadOnly();
			}
		}
	}

	/**
	 * During start-up only, launches the form when exactly one form is available in any project,
	 * with the same storage and expiry checks as autoStartFormInDefaultProject.
	 */
	private void autoStartForm() {
		if (CommonUtils.getInstance().isStartUp()) {

			FileDbAdapter dbAdapter = new FileDbAdapter(
					NavBarStyleMainActivity.this);
			dbAdapter.openReadOnly();
			try {
				Cursor cursor = dbAdapter.fetchFilesByType(
						"form", "available",
						null);
				try {

					// Also refreshes the static available-forms count.
					mAvailableCount = cursor.getCount();
					Log.i("NavBarStyleMainActivity", "mAvailableCount: "
							+ mAvailableCount + ", mFormsCount" + mFormsCount);

					if (mAvailableCount > 0) {
						if (!FileUtils.isStorageAvailable()) {
							showCustomToast(getString(R.string.sd_card_is_not_available));
						} else if (!FileUtils.isAvailableSDCardSize()) {
							showCustomToast(getString(
									R.string.sdcard_full,
									10));
						} else {

							if (mAvailableCount == 1) {
								int formKeyIndex = cursor
										.getColumnIndex("form_key");
								String formKey = cursor
										.getString(formKeyIndex);

								if (CommonUtils.getInstance().isExpiredForm(
										this, formKey)) {

									showExpiredAlertMessage();
								} else {
									Intent i = new Intent(CommonUtils
											.getInstance().getFormEntryIntent(
													this));

									int pathIndex = cursor
											.getColumnIndex("path");
									int projectIDIndex = cursor
											.getColumnIndex("project_id");
									int projectNameIndex = cursor
											.getColumnIndex("project_name");
									int formIDIndex = cursor
											.getColumnIndex("form_id");
									int formNameIndex = cursor
											.getColumnIndex("form_name");

									String path = cursor.getString(pathIndex);
									String projectID = cursor
											.getString(projectIDIndex);
									String projectName = cursor
											.getString(projectNameIndex);
									String formID = cursor
											.getString(formIDIndex);
									String formName = cursor
											.getString(formNameIndex);

									i.putExtra("formpath", path);
									i.putExtra("project_id",
											projectID);
									i.putExtra("project_name",
											projectName);
									i.putExtra("form_id", formID);
									i.putExtra("form_name", formName);
									i.putExtra("form_key", formKey);

									startActivity(i);

									// Record the first press in preferences
									SharedPreferences sharedPreferences = getSharedPreferences(
											"FirstStartPress", 0);
									SharedPreferences.Editor editor = sharedPreferences
											.edit();

									editor.putBoolean("firststart", false);

									editor.putString("defaultproject",
											projectID);
									editor.putString("defaultform", formID);

									editor.commit();

									CommonUtils.getInstance().setStartUp(false);
								}
							}
						}
					}
				} finally {

					cursor.close();
				}
			} finally {

				dbAdapter.closeReadOnly();
			}
		}
	}

	private void processFormsButton() {
		Log.i("NavBarStyleMainActivity", "processFormsButton");

		ArrayList<String> formsList = FileUtils
				.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
		if (formsList != null) {
			mFormsCount = formsList.size();
		} else {
			mFormsCount = 0;
		}

		FileDbAdapter dbAdapter = new FileDbAdapter(NavBarStyleMainActivity.this);
		dbAdapter.openReadOnly();
		try {

			Cursor cursor = dbAdapter.fetchFilesByType("form",
					"available", null);
			try {

				mAvailableCount = cursor.getCount();
				Log.i("NavBarStyleMainActivity", "mAvailableCount: "
						+ mAvailableCount + ", mFormsCount" + mFormsCount);

				if (mAvailableCount > 0) {
					if (!FileUtils.isStorageAvailable()) {
						showCustomToast(getString(R.string.sd_card_is_not_available));
					} else if (!FileUtils.isAvailableSDCardSize()) {
						showCustomToast(getString(
								R.string.sdcard_full,
								10));
					} else {

						if (mAvailableCount > 1) {							
							selectTabByTag("Form");
						} else {
							int formKeyIndex = cursor
									.getColumnIndex("form_key");
							String formKey = cursor.getString(formKeyIndex);

							if (CommonUtils.getInstance().isExpiredForm(this,
									formKey)) {

								showExpiredAlertMessage();
							} else {
								Intent i = new Intent(CommonUtils.getInstance()
										.getFormEntryIntent(this));

								int idIndex = cursor
										.getColumnIndex("_id");
								int pathIndex = cursor
										.getColumnIndex("path");
								int projectIDIndex = cursor
										.getColumnIndex("project_id");
								int projectNameIndex = cursor
										.getColumnIndex("project_name");
								int formIDIndex = cursor
										.getColumnIndex("form_id");
								int formNameIndex = cursor
										.getColumnIndex("form_name");

								String ID = cursor.getString(idIndex);
								String path = cursor.getString(pathIndex);
								String projectID = cursor
										.getString(projectIDIndex);
								String projectName = cursor
										.getString(projectNameIndex);
								String formID = cursor.getString(formIDIndex);
								String formName = cursor
										.getString(formNameIndex);

								i.putExtra("formpath", path);
								i.putExtra("project_id", projectID);
								i.putExtra("project_name",
										projectName);
								i.putExtra("form_id", formID);
								i.putExtra("form_name", formName);
								i.putExtra("form_key", formKey);

								startActivity(i);

								// Record the first press in preferences
								SharedPreferences sharedPreferences = getSharedPreferences(
										"FirstStartPress", 0);
								SharedPreferences.Editor editor = sharedPreferences
										.edit();

								if (sharedPreferences.getBoolean("firststart",
										true)) {
									editor.putBoolean("firststart", false);
								}

								editor.putString("defaultproject", projectID);
								editor.putString("defaultform", formID);

								editor.commit();
							}
						}
					}
				} else if (mAvailableCount == 0) {					
					showCustomToast(getString(R.string.no_items_error,
							getString(R.string.enter)));

				}
			} finally {

				cursor.close();
			}
		} finally {

			dbAdapter.closeReadOnly();
		}
		Log.i("NavBarStyleMainActivity", "processFormsButton: END");
	}

	/**
	 * Opens Review unless the computed review count is zero or storage is missing or full; each
	 * failure shows a toast.
	 */
	private void processReviewButton() {
		Log.i("NavBarStyleMainActivity", "processReviewButton");
		Log.i("NavBarStyleMainActivity",
				"mSavedCount + mCompletedCount - mNonMediaCount: "
						+ String.valueOf((mSavedCount + mCompletedCount - mNonMediaCount)));
		// Uses the counts from the last updateNavBarButtonCount, for example 1 saved + 0 completed
		// - 1 non-media = 0 refuses.
		if (mSavedCount + mCompletedCount - mNonMediaCount == 0) {
			showCustomToast(getString(R.string.no_items_error,
					getString(R.string.review)));

		} else {
			if (!FileUtils.isStorageAvailable()) {
				showCustomToast(getString(R.string.sd_card_is_not_available));

			} else if (!FileUtils.isAvailableSDCardSize()) {
				showCustomToast(getString(
						R.string.sdcard_full,
						10));

			} else {
				
				selectTabByTag("Review");
			}
		}
		Log.i("NavBarStyleMainActivity", "processReviewButton: END");
	}


	/**
	 * Opens the saved-forms tab after the storage checks, with no count check, then highlights its
	 * button.
	 */
	private void processBayadaSavedButton() {
		Log.i("NavBarStyleMainActivity", "processBayadaSavedButton");

		if (!FileUtils.isStorageAvailable()) {

			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {

			showCustomToast(getString(
					R.string.sdcard_full,
					10));

		} else {			
			
			selectTabByTag("Bayada Saved");
			mNavBarBayadaSavedButton.setSelected(true);
		}
	}

	private void processBayadaSentButton() {
		Log.i("NavBarStyleMainActivity", "processBayadaSentButton");

		if (!FileUtils.isStorageAvailable()) {

			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {

			showCustomToast(getString(
					R.string.sdcard_full,
					10));

		} else {

			selectTabByTag("Bayada Sent");
			mNavBarBayadaSentButton.setSelected(true);
		}
	}

	/**
	 * Each review sub-tab gate checks its own count from the last refresh, then the storage
	 * checks; on success the main Review button is highlighted because the sub-tab buttons are
	 * hidden.
	 */
	private void processReviewIncompleteButton() {
		Log.i("NavBarStyleMainActivity", "processReviewIncompleteButton count:" + String.valueOf(mSavedCount));
		if (mSavedCount == 0) {
			showCustomToast(getString(R.string.no_items_error, getString(R.string.review)));
		} else if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			selectTabByTag("Review Incomplete");
			mNavBarReviewButton.setSelected(true);
		}
		Log.i("NavBarStyleMainActivity", "processReviewIncompleteButton: END");
	}

	private void processReviewCompleteButton() {
		Log.i("NavBarStyleMainActivity", "processReviewCompleteButton count:" + String.valueOf(mCompletedCount));
		if (mCompletedCount == 0) {
			showCustomToast(getString(R.string.no_items_error, getString(R.string.review)));
		} else if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			selectTabByTag("Review Complete");
			mNavBarReviewButton.setSelected(true);
		}
		Log.i("NavBarStyleMainActivity", "processReviewCompleteButton: END");
	}

	private void processReviewSentButton() {
		Log.i("NavBarStyleMainActivity", "processReviewSentButton count:" + String.valueOf(mBackupCount));
		if (mBackupCount == 0) {
			showCustomToast(getString(R.string.no_items_error, getString(R.string.review)));
		} else if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			selectTabByTag("Review Sent");
			mNavBarReviewButton.setSelected(true);
		}
		Log.i("NavBarStyleMainActivity", "processReviewSentButton: END");
	}

	/**
	 * Opens Send only when completed plus pending is non-zero and storage is usable.
	 */
	private void processSendButton() {
		Log.i("NavBarStyleMainActivity", "processSendButton");
		if (mCompletedCount + mPendingCount == 0) {
			showCustomToast(getString(R.string.no_items_error, getString(R.string.send)));
		} else if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));

		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			selectTabByTag("Send");
		}
		Log.i("NavBarStyleMainActivity", "processSendButton: END");
	}

	/**
	 * Opens the jobs tab. The account must be the "dispatch" flavor, have demo-paid status "2", or
	 * be a 30-day account; the job count is then read fresh from the database instead of the
	 * cached badge.
	 */
	private void processDispatchsButton() {
		Log.i("NavBarStyleMainActivity", "processDispatchsButton");
		// only dispatch, paid or 30-day accounts may open the dispatch list
		if ((!CommonUtils
				.getInstance()
				.getAccountFlavor(this)
				.equals(
						"dispatch")) && (!CommonUtils
								.getInstance()
								.getDemoPaidStatus(this)
								.equals(
										"2")) && !CommonUtils.getInstance().is30DaysAccount(this)) {
			showCustomToast(getString(R.string.available_for_dispatch));
		} else {
			FileDbAdapter fda = new FileDbAdapter(this);
			fda.openReadOnly();
			try {

				Cursor c = fda.fetchFilesByType(
						"dispatch", null,
						"createdate DESC");
				mDispatchCount = (c != null) ? c.getCount() : 0;
				if (c != null) {
					c.close();
				}
			} finally {
				fda.closeReadOnly();
			}

			if (mDispatchCount == 0) {
				showCustomToast(getString(
						R.string.no_items_error,
						getString(R.string.dispatch_view)));
			} else if (!FileUtils.isStorageAvailable()) {
				showCustomToast(getString(R.string.sd_card_is_not_available));

			} else if (!FileUtils.isAvailableSDCardSize()) {
				showCustomToast(getString(R.string.sdcard_full, 10));
			} else {
				selectTabByTag("Jobs");
			}
		}
		Log.i("NavBarStyleMainActivity", "processDispatchsButton:END");
	}

	/**
	 * Accounts whose permission level equals the free-account permission get a toast instead of
	 * the Retrieve tab.
	 */
	private void processRetrieveButton() {
		Log.i("NavBarStyleMainActivity", "processRetrieveButton");
		if (Config.VERSION_PERMISSION != Config.VERSION_1_3_FREE_ACCOUNT_PERMISSION) {
			selectTabByTag("Retrieve");
		} else {
			showCustomToast(getString(R.string.not_available_for_free_account));
		}
		Log.i("NavBarStyleMainActivity", "processRetieveButton: END");
	}
	
	private void processReportButton() {
		Log.i("NavBarStyleMainActivity", "processReportButton");
		selectTabByTag("Pdf");
		Log.i("NavBarStyleMainActivity", "processReportButton: END");
	}	

	/**
	 * Starts the update activity with request code 1, whose result onActivityResult handles;
	 * storage must be present and have room first.
	 */
	private void processUpdateButton() {
		Log.i("NavBarStyleMainActivity", "processUpdateButton");
		if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			Intent intent = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
			// One specific package name uses StartUpActivity; every other package uses
			// StartUpSignUpActivity.
			if (getPackageName().equals("com.renvorio.majella.android")) {
				intent = new Intent(getApplicationContext(), StartUpActivity.class);
			} else {
				intent = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
			}
			startActivityForResult(intent, 1);
		}
		Log.i("NavBarStyleMainActivity", "processUpdateButton: END");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("NavBarStyleMainActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		doFormsActivity.setLocalLanguage(this);
		refreshBottomBanner();
		refreshTopBanner();
		// The change is forwarded to the embedded activity of the current tab.
		getLocalActivityManager().getCurrentActivity().onConfigurationChanged(newConfig);
	}

	@Override
	public void finish() {
		// A code locked by setExitCode is used once and the lock is cleared; otherwise RESULT_OK
		// is used, which makes onDestroy run the exit call.
		if (exitCodeLocked) {
			finish(exitCode);
			exitCodeLocked = false;
		} else {
			finish(RESULT_OK);
		}
	}

	/**
	 * Stores the code before finishing so onDestroy can read it.
	 */
	public void finish(int exitCode) {
		this.exitCode = exitCode;
		super.finish();
	}

	/**
	 * Makes the next finish() close with this code instead of RESULT_OK.
	 */
	public void setExitCode(int code) {
		this.exitCode = code;
		exitCodeLocked = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("NavBarStyleMainActivity", "onActivityResult resultCode:" + resultCode);
		doFormsActivity.setLocalLanguage(this);
		// Request 1 is the update activity. Result 1 locks the license and skips the next full
		// rebuild; any other result rebuilds tabs, applies the license state, may open MyInfo,
		// syncs changed variables and re-runs auto-start.
		if (requestCode == 1) {
			if (resultCode == 1) {
				lockLicense();
				mNeedRefreshAllTab = false;
			} else {
				NeedRefreshFormIcons = true;
				updateHomePage();
				refreshAllTabs("");
				if (CommonUtils.getInstance().isLicenseLocked(this)) {
					lockLicense();
				}
				else {
					unlockLicense();
				}
				// An Ask variable without a value opens MyInfo in single mode at that index.
				// Otherwise MyInfo opens only when an editable variable is empty and single mode
				// is already on; every other case goes to the home page.
				if(CustomLayoutUtils.getInstance().isVariablesOn(this) && mNavBarMyInfoButton != null) {
					int index = findFirstAskEmptyVariablesIndex();
					if (index < 0) {
						if(!hasEditEmptyVariables()) {
							moveToHomePage();
						} else if(!showMyInfoTab()) {
							moveToHomePage();
						}
					} else {
						showMyInfoInSingleMode = true;
						currentVariableIndex = index;
						isUpdating = true;
						if (!showMyInfoTab()) {
							showMyInfoInSingleMode = false;
							currentVariableIndex = 0;
							isUpdating = false;
							moveToHomePage();
						}
					}
				} else {
					moveToHomePage();
				}
				// Variables changed locally but not yet synced are sent after a 1-second delay.
				List<CustomLayoutUtils.UserVariables> notSynchronizedVariableList = CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(this);
				if (notSynchronizedVariableList != null && notSynchronizedVariableList.size() > 0) {
					synchronizeVariables(notSynchronizedVariableList);
				}
				// The start-up flag is raised only around the two auto-start calls, so they can
				// run again after an update.
				CommonUtils.getInstance().setStartUp(true);
				if (mHomePageTag.equalsIgnoreCase("Form") && CustomLayoutUtils.getInstance().isAutoStartForm(this)) {
					autoStartForm();
				}
				if (mHomePageTag.equalsIgnoreCase("Form") && CustomLayoutUtils.getInstance().isAutoStartFormInDefaultProject(this)) {
					autoStartFormInDefaultProject();
				}
				CommonUtils.getInstance().setStartUp(false);
			}
		}
		// Request 3 is the upgrade screen; an OK result with action "next_back" continues with the
		// update flow.
		if (resultCode == RESULT_OK && requestCode == 3) {
			Log.d("NavBarStyleMainActivity", "onActivityResult - upgrade demo");
			if (intent != null) {
				String action=intent.getStringExtra("action");
				if ("next_back".equals(action)) {
					processUpdateButton();
				}
			}
		}

		// Results for requests 3 and 4 are also rebroadcast under package-prefixed actions,
		// carrying the request code, result code and returned intent.
		if (requestCode == 3) {
			Intent mIntent = new Intent(this.getPackageName() + ".bulk.signature");
			mIntent.putExtra("RequestCode", requestCode);
			mIntent.putExtra("ResultCode", resultCode);				
			mIntent.putExtra("Intent", intent);
			this.sendBroadcast(mIntent);
		}

		if (requestCode == 4) {
			Intent mIntent = new Intent(this.getPackageName() + ".submit.all");
			mIntent.putExtra("RequestCode", requestCode);
			mIntent.putExtra("ResultCode", resultCode);				
			mIntent.putExtra("Intent", intent);
			this.sendBroadcast(mIntent);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		Log.i("NavBarStyleMainActivity", "onDestroy! Finish app now! exitCode:" + exitCode);
		super.onDestroy();
		// cleanUp may already have run from exit or logout; errors from a second run are caught
		// inside it.
		cleanUp();

		// Only a close with RESULT_OK runs the CommonUtils exit call; logout paths use code 0.
		if (exitCode == RESULT_OK) {
			CommonUtils.getInstance().exitdoForms();
		}
	}

	void initServiceAndBroadcastReceiver() {
		// Registers the receivers that cleanUp later unregisters, creates the service intents and
		// starts the services the current settings call for.
		Log.i("NavBarStyleMainActivity", "initServiceAndBroadcastReceiver");
		registerReceiver(broadcastShowHideSentTabReceiver, new IntentFilter("org.raltalor.collect.android.preferences.serverpreferences.showhidesenttabevent"));
		mDispatchDataIntent = new Intent(this, DispatchDataService.class);
		registerReceiver(broadcastReceiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"));
		registerReceiver(broadcastDispatchValueReceiver, new IntentFilter("com.renvorio.doforms.android.services.valueevent"));
		mSendDataIntent = new Intent(this, SendCompletedDataService.class);
		registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
		//Tracking_Forms
		mTrackingIntent = new Intent(this,TrackingService.class);
		registerReceiver(broadcastTrackingReceiver, new IntentFilter("com.renvorio.doforms.android.services.trackingevent"));
		// Tracking starts only when GPS tracking is on and the runtime permission check passes.
		if(CommonUtils.getInstance().isGPSTrackingOn(this)) {
			if(CommonUtils.getInstance().checkRunTimePermission(this)) {
				CommonUtils.getInstance().startForegroundTrackingService(this,null);
			}
		}

		mPendingDataIntent = new Intent(this, SendPendingDataService.class);
		registerReceiver(broadcastSendDataReceiver, new IntentFilter("com.renvorio.doforms.android.services.send.displayevent"));
		registerReceiver(broadcastPendingValueReceiver, new IntentFilter("com.renvorio.doforms.android.services.pendingvalueevent"));   
		
		registerReceiver(broadcastRegisterGCM, new IntentFilter("com.renvorio.doforms.android.utilities.GCMUtils"));
		//Screen off 
		registerReceiver(lockApp, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		//Time In Activity
		registerReceiver(timeInActivity, new IntentFilter(PinChecker.TIME_IN_ACTIVITY));
		// The dispatch service is restarted (stopped, then started) when Config allows it, and
		// stopped otherwise.
		if (Config.shouldUseDispatchService(this)) {
			stopService(mDispatchDataIntent);
			startService(mDispatchDataIntent);
		} else {
			stopService(mDispatchDataIntent);
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String retry_interval = sharedPreferences.getString(
				ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl);
		// A retry interval of "0" keeps the pending-data service stopped; any other value restarts
		// it.
		if (!retry_interval.equals("0")) {
			stopService(mPendingDataIntent);
			startService(mPendingDataIntent);
		} else {
			stopService(mPendingDataIntent);
		}

		// Dispatch data is downloaded at once when the internet is ready, GCMUtils.validate
		// returns 0 and the account may use dispatch (the same three account checks as
		// processDispatchsButton).
		if (CommonUtils.getInstance().isInternetReady(this) && GCMUtils.validate(this) == 0
				&& (CommonUtils.getInstance().getAccountFlavor(this).equals("dispatch")||CommonUtils.getInstance().getDemoPaidStatus(this).equals("2")||CommonUtils.getInstance().is30DaysAccount(this))) {
			GCMUtils.downloadDispatchData(this);
		}
		Log.i("NavBarStyleMainActivity", "initServiceAndBroadcastReceiver: END");
	}

	/**
	 * Fixed tab set for demo accounts: forms, projects, review, send, upgrade, help and exit.
	 */
	private void createWithoutSigningNavBar() {
		Log.i("NavBarStyleMainActivity", "createWithoutSigningNavBar: Start");
		createFormsTab();
        createProjectTab();
        createReviewTab();
        createSendTab();
        createUpgradeTab();
		createHelpTab();
		createExitTab();
		Log.i("NavBarStyleMainActivity", "createWithoutSigningNavBar: END");
	}

	/**
	 * Opens the setup options for a demo upgrade with request code 3, which onActivityResult
	 * handles.
	 */
	private void upgrade() {
		Intent intent = new Intent(this, SetupOptionsActivity.class);
		intent.putExtra(DemoWelcomeActivity.TAG, true);
		intent.putExtra("mobileupdate", false);
		intent.putExtra("primaryuse", DemoWelcomeActivity.getDemoIndustries(this));
		startActivityForResult(intent, 3);
	}

	private void showHelp() {
		selectTabByTag("Help");
	}
	private String[] getMenuItems() {
		String[] menuItems;
		// check if in Demo mode
		if (!DemoWelcomeActivity.isDemoAccount(this)) {
			List<String> menuItemList = new ArrayList<String>();
			boolean showDispatch = Config.isDispatchDataReady() & CommonUtils.getInstance().isShowingDispatchButton(this);
			boolean showRetrieve = Config.isGetDataReady() && CommonUtils.getInstance().isShowingGetDataButton(this);
			
			if (showDispatch && showRetrieve) {
				
				menuItemList.addAll(Arrays.asList(mFormsCaption, 
						mDispatchsCaption, 
						mReviewCaption, 
						mSendCaption, 
						mRetrieveCaption, 
						mUpdateCaption,						
						mSettingsCaption, 
						mHelpCaption, 
						mExitCaption));
			} else if (showDispatch) {				
				menuItemList.addAll(Arrays.asList(mFormsCaption, 
						mDispatchsCaption, 
						mReviewCaption, 
						mSendCaption,						     
						mUpdateCaption,
						mSettingsCaption, 
						mHelpCaption, 
						mExitCaption));
			} else if (showRetrieve) {				
				menuItemList.addAll(Arrays.asList(mFormsCaption, 
						mReviewCaption, 
						mSendCaption, 
						mRetrieveCaption, 
						mUpdateCaption,
						mSettingsCaption, 
						mHelpCaption, 
						mExitCaption));
			} else {				
				menuItemList.addAll(Arrays.asList(mFormsCaption, 
						mReviewCaption, 
						mSendCaption, 					
						mUpdateCaption,
						mSettingsCaption, 
						mHelpCaption, 
						mExitCaption));
			}
			if (mProjectCount > 1) {
				menuItemList.add(1, mProjectsCaption);
			}
			menuItems = new String[menuItemList.size()];
			menuItemList.toArray(menuItems);
		} else {
			if (mProjectCount > 1) {
				menuItems = new String[] { mFormsCaption,
						mIndustriesCaption, 
						mReviewCaption,
						mSendCaption,
						mUpgradeCaption,
						mHelpCaption,
						mExitCaption};
			} else {
				menuItems = new String[] { mFormsCaption,
						mReviewCaption,
						mSendCaption,
						mUpgradeCaption,
						mHelpCaption,
						mExitCaption};
			}
		}
		return menuItems;
	}
	
	private void initializeMenuCaptions() {

		mProjectsCaption = getString(R.string.nav_bar_project);
		mIndustriesCaption = getString(R.string.nav_bar_industry);
		mFormsCaption = getString(R.string.nav_bar_form);
		mReviewCaption = getString(R.string.nav_bar_review);
		mSendCaption = getString(R.string.nav_bar_send);
		
		mDispatchsCaption = getString(R.string.nav_bar_dispatch);
		mRetrieveCaption = getString(R.string.nav_bar_retrieve);
		mUpdateCaption = getString(R.string.nav_bar_update);
		mSettingsCaption = getString(R.string.nav_bar_setting);
		mExitCaption = getString(R.string.nav_bar_exit);
		mUpgradeCaption = getString(R.string.nav_bar_upgrade);
		mHelpCaption = getString(R.string.nav_bar_help);
		
	}

	/**
	 * Rebuilds mNavBarButtons from the current tabs in tab order, keeping those the configuration
	 * allows in the dropdown.
	 */
	private void initializeMenuCaptionsNew() {
		List<NavBarButton> navBarButtonList = new ArrayList<NavBarButton>();
		NavBarButton tabView;
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			tabView = (NavBarButton)mNavBar.getTabWidget().getChildTabViewAt(i); 
			Log.i("NavBarStyleMainActivity", "initializeMenuCaptionsNew: tabView:" + getString(tabView.getCaptionResId()) + " isEnabled: " + tabView.isEnabled());			
			// The three review sub-tab buttons never appear in the dropdown.
			if(tabView == mNavBarReviewIncompleteButton || tabView == mNavBarReviewCompleteButton || tabView == mNavBarReviewSentButton) continue;
			if (CustomLayoutUtils.getInstance().isNavItemsDropDownVisible(this, tabView.getBitmapName())) {
				navBarButtonList.add(tabView);
			}											
		}
		mNavBarButtons = new NavBarButton[navBarButtonList.size()];
		mNavBarButtons = navBarButtonList.toArray(mNavBarButtons);
	}

	public boolean isNeedRefreshAllTab() {
		return mNeedRefreshAllTab;
	}

	public void setNeedRefreshAllTab(boolean needRefreshAllTab) {
		mNeedRefreshAllTab = needRefreshAllTab;
	}

	@Override
	protected void onPause() {
		super.onPause();
		String tag=mNavBar.getCurrentTabTag();
		// Leaving the app on the Retrieve tab makes the next onResume skip the full rebuild, so
		// that tab's content is not recreated.
		if ("Retrieve".equals(tag)) {
			mNeedRefreshAllTab=false;
		}
		// Stops the idle timer that onResume and onUserInteraction restart.
		PinChecker.IdleChecker.stopIdleChecker();		
	}

	 
	public void refreshNoticeAlertBar() {
		NoticeView noticeView = (NoticeView) findViewById(R.id.notice_view);
		Log.i("NavBarStyleMainActivity", "refreshNoticeAlertBar");
		if (noticeView != null) {
			// The notice view refreshes its data first, then decides whether it should be shown.
			noticeView.refresh();
			if (noticeView.canShow()) {
				Log.i("NavBarStyleMainActivity", "refreshNoticeAlertBar: Show");
				noticeView.setVisibility(View.VISIBLE);
			} else {
				Log.i("NavBarStyleMainActivity", "refreshNoticeAlertBar: Hide");
				noticeView.setVisibility(View.GONE);		
			}				
		}

	}
	
	
	/**
	 * Reads the configured home page, keeping the current tag as fallback, and maps the aliases
	 * "Jobs" and "Dispatchs" to the tab tag "Jobs"; for example "dispatchs" becomes "Jobs".
	 */
	private void updateHomePage() {
        mHomePageTag = CustomLayoutUtils.getInstance().getHomePage(this, mHomePageTag);
		if ("Jobs".equalsIgnoreCase(mHomePageTag)
                || "Dispatchs".equalsIgnoreCase(mHomePageTag)){
            mHomePageTag = "Jobs";
        }
	}

	private boolean hasNotices(){
		FileDbAdapter fda = null;
		Cursor cur = null;
		try {
    		fda = new FileDbAdapter(this);
    		fda.openReadOnly();
    		// getNotices(false) decides presence by row count; any row is enough.
    		cur = fda.getNotices(false);
    		if (cur!=null && cur.getCount()>0)
    			return true;
    	}
    	finally
    	{
    		try
    		{
    			if(cur!=null && !cur.isClosed())
    				cur.close();
    		}
    		finally
    		{
    			if (fda != null)
    				fda.closeReadOnly();
    		}
    	}
    	return false;
	}
	
	/**
	 * change tab to home tab
	 */
	public void backToHome() {
		// Selects the configured home page with "Form" as fallback, without checking whether that
		// tab is visible.
		selectTabByTag(CustomLayoutUtils.getInstance().getHomePage(this.getApplicationContext(), "Form"));
	}

	/**
	 * Returns to the tab popped from tabStack. Does nothing while the license is locked or for the
	 * account type tested by isBayadaAccount.
	 */
	public void backToPrevious() {
		if (CommonUtils.getInstance().isLicenseLocked(this)) {
			Log.i("NavBarStyleMainActivity", "backToPrevious: License IS Locked");
			return;
		}

		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			return;
		}

		// bIsBackToPrevious keeps the tab being left from being pushed again.
		String prevTab = popTabStack();
		if (!"".equals(prevTab)) {
			bIsBackToPrevious = true;
			selectTabByTag(prevTab);
		}
	}

	/**
	 * move to home page, if home page is not visible, move to first visiable tab.
	 */
	public void moveToHomePage() {
		String homePage;
		int firstVisiable = -1;

		try {
			// Selects the home tab if its button is visible; otherwise the first visible tab is
			// remembered for use below.
			for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
				NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
				if (CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, btn.getBitmapName())) {
					if (firstVisiable == -1) {
						firstVisiable = i;
					}
					Log.i("NavBarStyleMainActivity", "moveToHomePage : "
							+ mNavBar.getTabWidget().getChildTabViewAt(i)
									.getTag());
					if (mHomePageTag.equals(mNavBar.getTabWidget().getChildTabViewAt(i).getTag())) {
						selectTabByTag(mHomePageTag);
						return;
					}
				}
			}
			// With no visible tab, firstVisiable stays -1, getChildTabViewAt returns null and
			// getTag throws, so the catch falls back to backToHome.
			homePage = (String) mNavBar.getTabWidget().getChildTabViewAt(firstVisiable).getTag();
			selectTabByTag(homePage);
		} catch (Exception e) {
			e.printStackTrace();
			backToHome();
		}
	}
	/**
	 * True only when the configured main menu graphics style is exactly "Banner".
	 */
	private boolean isBannerStyle()
    {
        String mainMenuStyle = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
        if(mainMenuStyle!=null && mainMenuStyle.equals("Banner"))
        {
            return true;
        }

        return false;
    }
	
	/**
	 * In banner style, loads the header banner image and scales it to the screen width, then sets
	 * up the hamburger and encrypt buttons. The back-to-form background is refreshed in every
	 * style.
	 */
	private void refreshTopBanner(){
		View topBannerView = findViewById(R.id.top_banner);
        if(isBannerStyle()) {
            if (topBannerView != null) {
                topBannerView.setVisibility(View.VISIBLE);
            }

            ImageView imageView = (ImageView) findViewById(R.id.top_banner_image);
            Bitmap bm = null;

            double screenSize = CommonUtils.getInstance().getScreenSizeInInch(this);
            double bannerNarrowGraphicScreenSize = CustomLayoutUtils.getInstance().getBannerNarrowGraphicScreenSize(this);

            Uri href = null;
            // The narrow graphic is preferred when a positive threshold is configured and the
            // screen size is at most that threshold; otherwise wide is tried first, then narrow.
            if (0 < bannerNarrowGraphicScreenSize && screenSize <= bannerNarrowGraphicScreenSize) {
                href = CustomLayoutUtils.getInstance().getHeaderBannerNarrowGraphic(NavBarStyleMainActivity.this);
            }

            if (null == href) {
                href = CustomLayoutUtils.getInstance().getHeaderBannerWideGraphic(NavBarStyleMainActivity.this);
            }

            if (null == href) {
                href = CustomLayoutUtils.getInstance().getHeaderBannerNarrowGraphic(NavBarStyleMainActivity.this);
            }

            if (null != href) {
                String path = href.getPath();
                if (new File(path).exists()) {
                    bm = BitmapFactory.decodeFile(path);
                }
            }

            if (null != bm) {
                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                int screenWidth = displaymetrics.widthPixels;

                // The banner may take at most a quarter of the screen height.
                int maxHeight = (int) (displaymetrics.heightPixels * 0.25);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                float ratio = ((float) screenWidth) / ((float) bm.getWidth());

                int height = (int) (((float) bm.getHeight()) * ratio);

                Log.i("NavBarStyleMainActivity", "refreshView screenWidth: " + screenWidth + ", "
                        + bm.getWidth() + " x " + bm.getHeight() + ", ratio:" + ratio + ", maxHeight:" + maxHeight + ", newHeight:" + height);

                // Example on a 1080x1920 screen (cap 480): a 540x300 bitmap gives ratio 2.0 and
                // height 600, over the cap, so the view is 480 tall; a 540x200 bitmap gives 400
                // and is scaled to 1080x400.
                if (height > maxHeight) {
                    params.height = maxHeight;
                    Bitmap oldBm = bm;
                    // The bitmap is rescaled keeping its aspect ratio, and the top 480 rows are
                    // cut out; intermediate bitmaps no longer used are recycled.
                    bm = CommonUtils.getInstance().rescaleBitmapAspectRatio(bm, screenWidth, maxHeight);
                    if (oldBm != bm) {
                        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), maxHeight);
                        if (oldBm != newBm) {
                            //recycle old to free memory
                            oldBm.recycle();
                        }
                        if (newBm != bm) {
                            //recycle new to free memory
                            bm.recycle();
                        }
                        bm = newBm;
                    }
                } else {
                    params.height = height;
                    ImageUtils.BitmapInfo bitmapInfo = new ImageUtils.BitmapInfo(bm);
                    bm = ImageUtils.createScaleBitmap(bitmapInfo, screenWidth, height);
                }
                BitmapDrawable bmd = new BitmapDrawable(getResources(), bm);
                imageView.setImageDrawable(bmd);

                imageView.setVisibility(View.VISIBLE);

            } else {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
                imageView.setOnClickListener(null);
            }

            // The hamburger view is hidden when no nav buttons are allowed in the dropdown.
            if (findViewById(R.id.hamburger_view) != null) {
                ((HeaderMenuView) findViewById(R.id.hamburger_view)).initBackground();
                initializeMenuCaptionsNew();
                if (mNavBarButtons.length == 0) {
                    Log.i("NavBarStyleMainActivity", "refreshTopBanner hide hamburger_view due to no nav button");
                    ((HeaderMenuView) findViewById(R.id.hamburger_view)).setVisibility(View.GONE);
                } else {
                    ((HeaderMenuView) findViewById(R.id.hamburger_view)).setVisibility(View.VISIBLE);
                }
            }

            // The encrypt button appears only when field encryption applies to the account; it
            // sits left of the hamburger when that is visible, and at the right edge otherwise.
            if (!AesUtilsIOS.getInstance().isFieldEncryption(this, CommonUtils.getInstance().getMdtAccount(this))) {
                findViewById(R.id.encrypt_button).setVisibility(View.GONE);
            } else {
                // show encrypt button on header
                findViewById(R.id.encrypt_button).setVisibility(View.VISIBLE);
                setEncryptButtonColor();

                // place it on the left side of hamburger view
                View btn = findViewById(R.id.encrypt_button);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                if (findViewById(R.id.hamburger_view).getVisibility() == View.VISIBLE) {
                    param.addRule(RelativeLayout.LEFT_OF, R.id.hamburger_view);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
        }

        // The back-to-form button is refreshed only when it is the custom icon view.
        if (findViewById(R.id.back_to_form_button) instanceof BackToFormIconView) {
            ((BackToFormIconView) findViewById(R.id.back_to_form_button)).initBackground();
        }
	}


	
	/**
	 * Tags with their own checks go through the matching process method, Projects opens the
	 * project dialog and "Exit" closes the app; any other tag is selected directly.
	 */
	public void moveToTab(String tag){
		if ("Projects".equals(tag)){
			showProjectsMenu();
		} else if ("Jobs".equals(tag)) {
			processDispatchsButton();
		} else if ("Review".equals(tag)) {
			processReviewButton();
		} else if ("Send".equals(tag)) {
			processSendButton();
		} else if ("Retrieve".equals(tag)) {
			processRetrieveButton();
		} else if ("Update".equals(tag)) {
			processUpdateButton();
		} else if ("Exit".equals(tag)) {
			exit();
		} else {
			selectTabByTag(tag);
		}
	}

	/**
	 * When MyInfo is the embedded activity, it is told the next tab and then decides whether it
	 * may be left; any other current tab allows leaving.
	 */
	private  boolean canLeaveMyInfoTab(String nextTab) {
		boolean ret = true;

		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity instanceof MyInfoActivity) {
			((MyInfoActivity) activity).setNextTab(nextTab);
			return ((MyInfoActivity) activity).canLeave();
		} else{
			return ret;
		}
	}

	/**
	 * Enables or disables both menu openers, whichever exists in the layout.
	 */
	public void setHamburgerViewEnabled(boolean v) {
		if (findViewById(R.id.header_menu) != null) {
			findViewById(R.id.header_menu).setEnabled(v);
		}
		if (findViewById(R.id.hamburger_view) != null) {
			findViewById(R.id.hamburger_view).setEnabled(v);
		}
	}

	/**
	 * Hides the menu openers, the back-to-form button and the encrypt button.
	 */
	public void hideHamburgerView() {
		if (findViewById(R.id.header_menu) != null) {
			findViewById(R.id.header_menu).setVisibility(View.GONE);
		}
		if (findViewById(R.id.hamburger_view) != null) {
			findViewById(R.id.hamburger_view).setVisibility(View.GONE);
		}
		if (findViewById(R.id.back_to_form_button) != null) {
			findViewById(R.id.back_to_form_button).setVisibility(View.GONE);
		}
		if (findViewById(R.id.encrypt_button) != null) {
			findViewById(R.id.encrypt_button).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the menu openers again, and the encrypt button only when field encryption applies.
	 * Outside the account type tested by isBayadaAccount, the back-to-form button is anchored left
	 * of it.
	 */
	public void showHamburgerView() {
		if (findViewById(R.id.header_menu) != null) {
			findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.hamburger_view) != null) {
			findViewById(R.id.hamburger_view).setVisibility(View.VISIBLE);
		}
		if (AesUtilsIOS.getInstance().isFieldEncryption(this, CommonUtils.getInstance().getMdtAccount(this))) {
			findViewById(R.id.encrypt_button).setVisibility(View.VISIBLE);
			setEncryptButtonColor();

			if (!CommonUtils.getInstance().isBayadaAccount(this)) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) findViewById(R.id.back_to_form_button).getLayoutParams();
				param.addRule(RelativeLayout.LEFT_OF, R.id.encrypt_button);
			}
		} else {
			findViewById(R.id.encrypt_button).setVisibility(View.GONE);
		}
	}

	/**
	 * @return the currentVariableIndex
	 */
	public int getCurrentVariableIndex() {
		return currentVariableIndex;
	}

	/**
	 * @param currentVariableIndex
	 *            the currentVariableIndex to set
	 */
	public void setCurrentVariableIndex(int currentVariableIndex) {
		this.currentVariableIndex = currentVariableIndex;
	}

	/**
	 * Background task run on each resume that reconciles "draft" records against the server's
	 * new-record list, then refreshes the badges.
	 */
	public static class CheckDraftRecordTask extends AsyncTask<Void, Void, String> {

		Context mCtx;

		public CheckDraftRecordTask(Context ctx) {
			mCtx = ctx;
		}

		@Override
		protected String doInBackground(Void... unused) {
			FileDbAdapter fda = new FileDbAdapter(mCtx);
			fda.openReadOnly();
			Cursor cur = null;
			try {
				// Drafts are read newest first.
				cur = fda.fetchFilesByType("draft", null, "createdate DESC");

				Log.i("NavBarStyleMainActivity", "doInBackground draft record count:"+(cur!=null?cur.getCount():"null"));
				cur.moveToFirst();

				if(cur.getCount() > 0) {
					// Nothing changes unless drafts exist and the list download returns status
					// 200.
					if (CommonUtils.getInstance().downloadDispatchListN("https://records-server.example/recordList", null) == 200) {
						// The second list from getNewRecord holds the new records; column 6 of
						// each row is compared with a draft's sms_key.
						ArrayList<String[]> dataList = CommonUtils.getInstance().getNewRecord(false).get(1);

						Log.i("NavBarStyleMainActivity", "doInBackground newRecords:"+dataList.size());
						while (!cur.isAfterLast()) {
							String smsKey = cur.getString(cur.getColumnIndex("sms_key"));
							String id = cur.getString(cur.getColumnIndex("_id"));
							// The cursor is advanced before the row is handled, so the continue
							// below does not loop on the same row.
							cur.moveToNext();

							Log.i("NavBarStyleMainActivity", "doInBackground smsKey:" + smsKey);

							// With an empty server list every draft becomes a dispatch record.
							if (dataList.size() == 0) {
								Log.i("NavBarStyleMainActivity", "doInBackground 1 add dispatch rec:" + smsKey);
								fda.updateType(id, "dispatch");
								continue;
							}

							boolean bFound = false;
							for (String[] value : dataList) {
								if (smsKey.equals(value[6])) {
									Log.i("NavBarStyleMainActivity", "doInBackground bFound rec:" + smsKey);
									bFound = true;
									break;
								}
							}

							// Example: drafts A and B with server keys [B]: B is deleted and A
							// becomes a dispatch record.
							if (bFound) {
								Log.i("NavBarStyleMainActivity", "doInBackground delete draft dispatch rec:" + smsKey);
								fda.deleteFile(Long.valueOf(id));
							} else {
								Log.i("NavBarStyleMainActivity", "doInBackground 2 add dispatch rec:" + smsKey);
								fda.updateType(id, "dispatch");
							}
						}
					}
				}

				cur.close();
				cur = null;
			}catch(IOException ioe) {
				ioe.printStackTrace();
			}catch(Exception e) {
				e.printStackTrace();
			}finally
			{
				try
				{
					if(cur!=null && !cur.isClosed())
						cur.close();
				}
				finally
				{
					fda.closeReadOnly();
				}
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.d("NavBarStyleMainActivity", "onPostExecute updateNavBarButtonCount");
			// Badges are refreshed only when the task was started with this activity as context.
			if(mCtx instanceof NavBarStyleMainActivity)
				((NavBarStyleMainActivity)mCtx).updateNavBarButtonCount();
		}
	}

	/**
	 * @return the isShowingTermsAndCondtion
	 */
	public boolean isShowingTermsAndCondtion() {
		return isShowingTermsAndCondtion;
	}

	/**
	 * @param isShowingTermsAndCondtion
	 *            the isShowingTermsAndCondtion to set
	 */
	public void setShowingTermsAndCondtion(boolean isShowingTermsAndCondtion) {
		this.isShowingTermsAndCondtion = isShowingTermsAndCondtion;
	}

	/**
	 * @return the isUpdating
	 */
	public boolean isUpdating() {
		return isUpdating;
	}

	/**
	 * @param isUpdating
	 *            the isUpdating to set
	 */
	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	public boolean isShowMyInfoInSingleMode() {
		return showMyInfoInSingleMode;
	}

	public void setShowMyInfoInSingleMode(boolean showMyInfoInSingleMode) {
		this.showMyInfoInSingleMode = showMyInfoInSingleMode;
	}

	/**
	 * Leaves only the Update, Settings and Exit buttons usable, hides the back-to-form button and
	 * switches to Settings.
	 */
	private void lockLicense() {
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
			if (btn == mNavBarUpdateButton || btn == mNavBarSettingButton || btn == mNavBarExitButton) {
				btn.setEnabled(true);
				btn.setClickable(true);
			} else {
				btn.setEnabled(false);
				btn.setClickable(false);
			}
		}
        if (findViewById(R.id.back_to_form_button) != null) {
            findViewById(R.id.back_to_form_button).setVisibility(View.GONE);
        }
		// Settings is forced visible so a locked user can always reach it.
		mNavBarSettingButton.setVisibility(View.VISIBLE);

		moveToTab("Settings");
	}

	/**
	 * Enables and makes clickable every tab button, undoing lockLicense.
	 */
	private void unlockLicense() {
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
			btn.setEnabled(true);
			btn.setClickable(true);
		}
	}

	/**
	 * Clears any earlier tint, then tints the encrypt button with the configured menu icon color
	 * in SRC_ATOP mode.
	 */
	private void setEncryptButtonColor() {
		View btn = findViewById(R.id.encrypt_button);
		if (btn != null) {
			btn.getBackground().clearColorFilter();
			btn.getBackground().setColorFilter(CustomLayoutUtils.getInstance()
					.getCustomMenuIconColor(this), PorterDuff.Mode.SRC_ATOP);
		}
	}
	@Override
	public void synchronizationComplete(ArrayList<String> result,
			List<CustomLayoutUtils.UserVariables> updateVariablesList) {
		// The first result entry is the status; a null or empty result counts as
		// "noVariableToSync".
		String status = "noVariableToSync";
		if(result!=null && result.size() > 0){
			status = result.get(0);
		}

		// On success each updated variable gets its version recorded and its changed flag cleared;
		// other statuses leave the flags set for the next sync.
		if (status.equals("noVariableToSync") || status.equals("syncSuccessfully"))
        {
            // reset statuses
            if (updateVariablesList != null && updateVariablesList.size() > 0){
                for (CustomLayoutUtils.UserVariables userVariable : updateVariablesList) {
                    CustomLayoutUtils.getInstance().setUserVariableValueVer(this,
                            userVariable.ID, userVariable.Version);
                    CustomLayoutUtils.getInstance()
                            .setUserVariableChangedValueFlag(this, userVariable.ID, false);
                }
            }
		}
	}
	
	
	private void showSynchronizingDialog(){
		View title = View.inflate(this, R.layout.form_update_title, null);
	    TextView tv = (TextView) title.findViewById(android.support.v4.R.id.text);
	    tv.setText(R.string.user_variables_synchronizing_message);
	    ProgressDialog mSyncingDialog = new ProgressDialog(this);
	    mSyncingDialog.setCustomTitle(title);
	    mSyncingDialog.setMessage(this.getString(R.string.please_wait));
	    mSyncingDialog.setIndeterminate(true);
	    mSyncingDialog.setCancelable(false);
	    mSyncingDialog.show();
	}
	
	/**
	 * Starts SynchronizationVariablesTask with the given variables after 1 second; the result
	 * arrives in synchronizationComplete.
	 */
	private void synchronizeVariables(final List<CustomLayoutUtils.UserVariables> variablesList){
		try{
			//delay 1S to run the async task
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					SynchronizationVariablesTask mSyncListener = new SynchronizationVariablesTask(NavBarStyleMainActivity.this);
				    mSyncListener.setLocalVariablesList(variablesList);
					mSyncListener.setListener(NavBarStyleMainActivity.this);
					mSyncListener.execute(new Object[]{new String[0]});
				}				
			}, 1000);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Log.i("NavBarStyleMainActivity","onRequestPermissionsResult requestCode:"+requestCode);
		switch (requestCode) {
			// Request code 27 is forwarded to the embedded activity, but only while the Retrieve
			// tab is current.
			case 27: {
				if ("Retrieve".equals(mNavBar.getCurrentTabTag())) {
					getLocalActivityManager().getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
		}
    }

}
