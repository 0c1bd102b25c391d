package com.renvorio.doforms.android.activities;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.services.DispatchDataService;
import com.renvorio.doforms.android.services.SendCompletedDataService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.NoticeView;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class NavBarStyleMainActivity extends TabActivity implements SynchronizationVariablesListener {

	private Intent mDispatchDataIntent;
	private Intent mPendingDataIntent;
	private Intent mSendDataIntent;
	private Intent mTrackingIntent;
	private int exitCode = -1;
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

	private NavBarButton[] mNavBarButtons;
	private NavBarWidget mNavBar;
	private NavBarButton mNavBarReviewButton;
	private NavBarButton mNavBarReviewCompleteButton;
	private NavBarButton mNavBarReviewIncompleteButton;
	private NavBarButton mNavBarReviewSentButton;

	/**
	 * This is a static flag set after a start-up result to ask the form list to reload its icons.
	 */
	public static boolean NeedRefreshFormIcons = false;

	/**
	 * The counts are static and shared by all instances. The button handlers read them to decide
	 * whether a tab can be opened.
	 */
	private static int mProjectCount = 0;
	private static int mSavedCount = 0;
	private static int mPendingCount = 0;
	private static int mCompletedCount = 0;
	private static int mDispatchCount = 0;
	private static int mBackupCount = 0;

	private boolean mNeedRefreshAllTab = true;

	private boolean exitCodeLocked = false;
	private boolean showMyInfoInSingleMode = false;
	private boolean isUpdating = false;
	private int currentVariableIndex = 0;
	private String mHomePageTag = "Form";
	private NavBarButton mNavBarMyInfoButton;

	private BroadcastReceiver broadcastShowHideSentTabReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("NavBarStyleMainActivity", "serverRefBroadcastReceiver");
			updateNavBarButtonCount();
		}

	};

	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("NavBarStyleMainActivity", "broadcastSendDataReceiver");
			updateNavBarButtonCount();
		}

	};

	private BroadcastReceiver broadcastRegisterGCM = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	};

	/**
	 * The checks run in order: empty list, storage missing, storage full. Only the first failing
	 * one shows a toast, and the tab opens only when all pass. The shared Review button stays
	 * highlighted for every review sub-tab.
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
	 * Send is allowed while completed or pending items exist. Their sum must be non-zero.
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
	 * The dispatch list needs a dispatch account, a paid status of "2", or a 30-day account. For
	 * these the dispatch count is read again from the database instead of using the cached value.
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
			// The read-only handle is closed in finally, so a failing query still releases the
			// database.
			try {

				Cursor c = fda.fetchFilesByType(
						"dispatch", null,
						"createdate DESC");
				// A null cursor counts as zero dispatches and leads to the "no items" toast.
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
	 * Retrieve is blocked only for the free-account permission level. Every other level opens the
	 * tab.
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
	 * One package name starts the plain start-up screen and every other starts the sign-up screen.
	 * Request code 1 sends the result back to onActivityResult.
	 */
	private void processUpdateButton() {
		Log.i("NavBarStyleMainActivity", "processUpdateButton");
		if (!FileUtils.isStorageAvailable()) {
			showCustomToast(getString(R.string.sd_card_is_not_available));
		} else if (!FileUtils.isAvailableSDCardSize()) {
			showCustomToast(getString(R.string.sdcard_full, 10));
		} else {
			Intent intent = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
			if (getPackageName().equals("com.renvorio.majella.android")) {
				intent = new Intent(getApplicationContext(), StartUpActivity.class);
			} else {
				intent = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
			}
			startActivityForResult(intent, 1);
		}
		Log.i("NavBarStyleMainActivity", "processUpdateButton: END");
	}

	/**
	 * The locale is applied again before the banners are rebuilt, so their text follows the
	 * current language. The change is then forwarded to the activity shown in the current tab.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("NavBarStyleMainActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		doFormsActivity.setLocalLanguage(this);
		refreshBottomBanner();
		refreshTopBanner();
		getLocalActivityManager().getCurrentActivity().onConfigurationChanged(newConfig);
	}

	/**
	 * Without a prior setExitCode call the activity always finishes with RESULT_OK, which makes
	 * onDestroy shut the whole app down. A code set through setExitCode is used once, and the lock
	 * is cleared afterwards so the next plain finish() falls back to RESULT_OK.
	 */
	@Override
	public void finish() {
		if (exitCodeLocked) {
			finish(exitCode);
			exitCodeLocked = false;
		} else {
			finish(RESULT_OK);
		}
	}

	public void finish(int exitCode) {
		this.exitCode = exitCode;
		super.finish();
	}

	/**
	 * This fixes the code the next finish() will use and locks it against the default. A code
	 * other than RESULT_OK keeps onDestroy from exiting the app.
	 */
	public void setExitCode(int code) {
		this.exitCode = code;
		exitCodeLocked = true;
	}

	/**
	 * Request 1 is the start-up or sign-up screen. Result 1 locks the license and skips the full
	 * tab refresh. Any other result rebuilds the home page and tabs, sets the license lock to
	 * match the stored state, then picks where to land.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i("NavBarStyleMainActivity", "onActivityResult resultCode:" + resultCode);
		doFormsActivity.setLocalLanguage(this);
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
				// A negative index means no variable needs asking. The My Info tab opens in full
				// mode only when some variable is still empty and editable. Otherwise the user
				// lands on the home page.
				if(CustomLayoutUtils.getInstance().isVariablesOn(this) && mNavBarMyInfoButton != null) {
					int index = findFirstAskEmptyVariablesIndex();
					if (index < 0) {
						if(!hasEditEmptyVariables()) {
							moveToHomePage();
						} else if(!showMyInfoTab()) {
							moveToHomePage();
						}
					} else {
						// Single mode starts at the first variable that must be asked. If the tab
						// cannot be shown, all three flags are reset so a later opening does not
						// inherit the single-mode state.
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
				List<CustomLayoutUtils.UserVariables> notSynchronizedVariableList = CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(this);
				if (notSynchronizedVariableList != null && notSynchronizedVariableList.size() > 0) {
					synchronizeVariables(notSynchronizedVariableList);
				}
				// The start-up flag is raised only around the auto-start calls. The forms can then
				// tell a launch-time start from a user start. Both auto-starts apply only when the
				// home page is the Form tab.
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
		// Request 3 is the upgrade screen opened by upgrade(). The "next_back" action on success
		// moves straight on to the update flow.
		if (resultCode == RESULT_OK && requestCode == 3) {
			Log.d("NavBarStyleMainActivity", "onActivityResult - upgrade demo");
			if (intent != null) {
				String action=intent.getStringExtra("action");
				if ("next_back".equals(action)) {
					processUpdateButton();
				}
			}
		}

		// Results for requests 3 and 4 are passed on as package-scoped broadcasts. The tab
		// activity that needs them can read the request code, result code and original intent.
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

	/**
	 * The app-wide exit runs only when the stored exit code equals RESULT_OK. cleanUp runs after
	 * the framework teardown in every case.
	 */
	@Override
	protected void onDestroy() {
		Log.i("NavBarStyleMainActivity", "onDestroy! Finish app now! exitCode:" + exitCode);
		super.onDestroy();
		cleanUp();

		if (exitCode == RESULT_OK) {
			CommonUtils.getInstance().exitdoForms();
		}
	}

	/**
	 * Each service is stopped before it is started, so it restarts with current settings. It stays
	 * stopped when its feature is off. A retry interval of "0" turns off the pending-data service.
	 */
	void initServiceAndBroadcastReceiver() {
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
		// Tracking starts in the foreground only when tracking is on and the runtime permission
		// check passes.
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
		if (Config.shouldUseDispatchService(this)) {
			stopService(mDispatchDataIntent);
			startService(mDispatchDataIntent);
		} else {
			stopService(mDispatchDataIntent);
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String retry_interval = sharedPreferences.getString(
				ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl);
		if (!retry_interval.equals("0")) {
			stopService(mPendingDataIntent);
			startService(mPendingDataIntent);
		} else {
			stopService(mPendingDataIntent);
		}

		// Dispatch data is downloaded at start-up only when the device is online, the push setup
		// validates to 0, and the account may use dispatch under the same rule as the Dispatch
		// button.
		if (CommonUtils.getInstance().isInternetReady(this) && GCMUtils.validate(this) == 0
				&& (CommonUtils.getInstance().getAccountFlavor(this).equals("dispatch")||CommonUtils.getInstance().getDemoPaidStatus(this).equals("2")||CommonUtils.getInstance().is30DaysAccount(this))) {
			GCMUtils.downloadDispatchData(this);
		}
		Log.i("NavBarStyleMainActivity", "initServiceAndBroadcastReceiver: END");
	}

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
	/**
	 * Demo accounts get the fixed upgrade-style menu. Other accounts get optional Dispatch and
	 * Retrieve entries. With more than one project, a Projects or Industries entry goes right
	 * after Forms at index 1.
	 */
	private String[] getMenuItems() {
		String[] menuItems;
		// check if in Demo mode
		if (!DemoWelcomeActivity.isDemoAccount(this)) {
			List<String> menuItemList = new ArrayList<String>();
			// This uses the non-short-circuit "&", so the button check runs even when dispatch
			// data is not ready. The boolean result is the same as with "&&".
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
	 * The drop-down list keeps the nav-bar tabs in tab order. It skips the three review
	 * sub-buttons, which are reached only through Review. It also skips tabs whose layout setting
	 * hides them from the drop-down.
	 */
	private void initializeMenuCaptionsNew() {
		List<NavBarButton> navBarButtonList = new ArrayList<NavBarButton>();
		NavBarButton tabView;
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			tabView = (NavBarButton)mNavBar.getTabWidget().getChildTabViewAt(i); 
			Log.i("NavBarStyleMainActivity", "initializeMenuCaptionsNew: tabView:" + getString(tabView.getCaptionResId()) + " isEnabled: " + tabView.isEnabled());			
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

	/**
	 * Leaving while on Retrieve turns off the full tab refresh, so that screen's state survives
	 * the return. The idle checker is stopped while the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		String tag=mNavBar.getCurrentTabTag();
		if ("Retrieve".equals(tag)) {
			mNeedRefreshAllTab=false;
		}
		PinChecker.IdleChecker.stopIdleChecker();		
	}

	 
	/**
	 * The notice bar is refreshed first and then shown or hidden by its own canShow rule. Nothing
	 * happens when the layout has no notice view.
	 */
	public void refreshNoticeAlertBar() {
		NoticeView noticeView = (NoticeView) findViewById(R.id.notice_view);
		Log.i("NavBarStyleMainActivity", "refreshNoticeAlertBar");
		if (noticeView != null) {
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
}
