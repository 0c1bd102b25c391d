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
	public static final String KEY_DEFAULT_FORM = "defaultform";
	public static final String SHOW_MY_INFO_IN_SINGLE_MODE_KEY = "MyInfoSingleMode";
	private final static int REQ_UPDATE = 1;
	private NavBarButton mNavBarProjectsButton, mNavBarFormsButton,
			mNavBarSendButton, mNavBarReviewButton, mNavBarMyInfoButton,
			mNavBarDispatchButton, mNavBarRetrieveButton, mNavBarUpdateButton,
			mNavBarNoticesButton, mNavBarSettingButton, mNavBarHelpButton,
			mNavBarExitButton, mNavBarReviewCompleteButton,
			mNavBarReviewIncompleteButton, mNavBarReviewSentButton,
			mNavBarBayadaSentButton, mNavBarBayadaSavedButton;
	private NavBarButton[] mNavBarButtons;

	private int exitCode = -1;
	private String mDefaultProjectId = "";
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

	private boolean mNeedRefreshAllTab = true;

	private boolean exitCodeLocked = false;

	public static final String LICENSE_USED_ON_ANOTHER_DEVICE_ERR_KEY = "LicenseUsedOnAnotherDevice";

	public static boolean NeedRefreshFormIcons = false;

	private Cursor mOtherFormCursor;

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
	private static final String SCREEN_PROJECT = "project";

	protected long purgeLogTime;

	private static final String SHOWING_TERMS_AND_CONDITION = "showingTermsAndCondition";
	private boolean isShowingTermsAndCondtion = false;
	private boolean showMyInfoInSingleMode = false;

	private Intent mSendDataIntent;
	private Intent mPendingDataIntent;
	private Intent mDispatchDataIntent;
	private Intent mTrackingIntent;

	public static String currentTabInReview;

	private boolean isUpdating = false;
	private static final String CURRENT_ITEM_INDEX = "currentVariableIndex";
	private int currentVariableIndex = 0;
	private String mHomePageTag = FORMS_TAG;

	private static final int PROJECTS_MENU_DIALOG = 1;
	private static final int MENU_DIALOG = 2;
	private static final int PROJECTS_LIST_DIALOG = 3;
	private static final int DOWNLOAD_DISPATCH_FAILED_DIALOG = 4;
	private long firstExitRequest;

	private View.OnClickListener mFormsButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			Log.i(t, "onClick: Forms");
			// Java evaluates && before ||, so this reads "not on MyInfo, or on MyInfo and allowed
			// to leave"; canLeaveMyInfoTab is only consulted while MyInfo is the current tab.
			if (!MY_INFO_TAG.equals(mNavBar.getCurrentTabTag())
					|| MY_INFO_TAG.equals(mNavBar.getCurrentTabTag())
					&& canLeaveMyInfoTab(FORMS_TAG)) {
				// Set before switching so the tab-change listener skips pushing the tab being left
				// onto tabStack, then clears the flag.
				bIsBackToPrevious = true;
				selectTabByTag(FORMS_TAG);
			}
		}
	};

	private BroadcastReceiver broadcastShowHideSentTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(t, "serverRefBroadcastReceiver");
			updateNavBarButtonCount();
		}
	};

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
				// The failure dialog appears only when at least one record failed. A missing count
				// defaults to 0 and shows nothing.
				if (recordCount > 0) {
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

			// When tracking is switched on, the service is restarted only if GPS tracking is
			// enabled and the runtime permission is granted. Otherwise the running service is left
			// as is. A false value always stops it.
			if (valueEvent) {
				if (CommonUtils.getInstance().isGPSTrackingOn(context)
						&& CommonUtils.getInstance().checkRunTimePermission(
								context)) {
					stopService(mTrackingIntent);
					// Keeps the returned intent so later stopService calls target this started
					// service.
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
	private BroadcastReceiver broadcastDispatchValueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean valueEvent = intent.getBooleanExtra(
					"com.renvorio.doforms.android.services.valueevent", false);
			Log.i(t, "broadcastDispatch : " + valueEvent);
			if (valueEvent) {
				// Restarting means a stop followed by a start, so the service begins fresh. It
				// only happens when the config allows the dispatch service.
				if (Config.shouldUseDispatchService(context)) {
					stopService(mDispatchDataIntent);
					startService(mDispatchDataIntent);
				}
			} else {
				stopService(mDispatchDataIntent);
			}

		}
	};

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
			// Screen-off locking with PinChecker is skipped for Contoso-style accounts.
			if (CommonUtils.getInstance().isBayadaAccount(
					NavBarStyleMainActivity.this)) {
				Log.d(t, "Screen off...NOT lock due to Contoso");
			} else {
				Log.d(t, "Screen off...lock app now!");
				PinChecker.lock(NavBarStyleMainActivity.this, null);
			}
		}
	};

	private BroadcastReceiver timeInActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The form-screen check wins over the specific-form check when both apply.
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

	String lastTabTag = "";

	/**
	 * Most recent tab first: pushTabStack inserts at index 0 and popTabStack removes index 0, so
	 * the Vector acts as a stack.
	 */
	Vector<String> tabStack = new Vector<String>();
	boolean bIsBackToPrevious = false;
	private String mOtherFormKey = "";

	/**
	 * Returns "" when the stack is empty, so callers must treat an empty string as "no previous
	 * tab".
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
		// Skips a push when the tag equals the current top or is empty; the empty check only
		// applies once the stack holds something, so the very first push may store "".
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
		// Null or empty variable lists also land here.
		return false;
	}

	/**
	 * Default creation order of tabs, by method name; setTabsOrder may replace it with a custom
	 * order before createTabsByOrder runs.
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

	public boolean bMenuShowing = false;

	DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			Log.i(t,
					"onKey KeyCode: " + event.getKeyCode() + " bMenuShowing:"
							+ bMenuShowing);

			int action = event.getKeyCode();

			// The menu key toggles bMenuShowing. The second press dismisses the dialog if it is
			// showing. Returning false leaves the event to the dialog's default handling.
			if (action == KeyEvent.KEYCODE_MENU) {
				Log.i(t, "onKey bMenuShowing:" + bMenuShowing);
				if (bMenuShowing == false) {
					bMenuShowing = true;
				} else {
					if (mMenuDialog != null && mMenuDialog.isShowing()) {
						mMenuDialog.dismiss();
					}
					bMenuShowing = false;
				}
			}

			return false;
		}
	};
	ProgressDialog synchronizingDialog = null;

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

		// A restored instance keeps its project id from saved state; only a fresh start reads the
		// remembered selection.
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
		// When launched for boot completion, the home screen is brought forward on a separate
		// thread so the app does not take the foreground at boot.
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

		// The tab host must exist before any tabs are created below, and before mNavBar gets a
		// tab-change listener.
		setupTabHost();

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
		// updateHomePage may replace the FORMS_TAG default, so later checks compare against the
		// updated value.
		updateHomePage();

		// Same precedence rule: go to the home page when variables are off, or when they are on
		// but showMyInfoTab() returns false. Otherwise the MyInfo path has taken over, and startup
		// auto-start and setStartUp(false) are skipped.
		if (!CustomLayoutUtils.getInstance().isVariablesOn(this)
				|| CustomLayoutUtils.getInstance().isVariablesOn(this)
				&& !showMyInfoTab()) {
			moveToHomePage();
			// Auto-start only applies when the home page is the forms tab; both auto-start kinds
			// may run in turn.
			if (mHomePageTag.equalsIgnoreCase(FORMS_TAG)
					&& CustomLayoutUtils.getInstance().isAutoStartForm(this)) {
				autoStartForm();
			}
			if (mHomePageTag.equalsIgnoreCase(FORMS_TAG)
					&& CustomLayoutUtils.getInstance()
							.isAutoStartFormInDefaultProject(this)) {
				autoStartFormInDefaultProject();
			}

			CommonUtils.getInstance().setStartUp(false);
		}

		View header_img = ((View) findViewById(R.id.doforms_image));
		if (header_img != null) {
			header_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectTabByTag(CustomLayoutUtils.getInstance().getHomePage(
							getApplicationContext(), FORMS_TAG));
				}
			});
		}

		// The generic header button is always hidden here.
		View app_button = ((Button) findViewById(R.id.header_button));
		if (app_button != null) {
			app_button.setVisibility(View.GONE);
		}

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

		if (findViewById(R.id.header_menu) != null) {

			// Contoso-style accounts get their own refresh and logout buttons above, so the header
			// menu is hidden for them.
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

		View hamburger_view = ((View) findViewById(R.id.hamburger_view));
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
		View notice_view = ((View) findViewById(R.id.notice_view));
		if (notice_view != null) {
			notice_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectTabByTag(NOTICES_TAG);
				}
			});
		}
		// Must run before any tab change. The receivers here call updateNavBarButtonCount and
		// selectTabByTag, which depend on the nav bar built above.
		initServiceAndBroadcastReceiver();

		mNavBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {
				ImageView vBottomBanner = (ImageView) findViewById(R.id.bottom_banner);

				Log.i(t, "onTabChanged: tag:" + tabTag + ", lastTabTag:"
						+ lastTabTag);

				// The bottom banner shows only on the forms tab (or a null tag) and only when it
				// has an image.
				if ((tabTag == null || FORMS_TAG.equals(tabTag))
						&& vBottomBanner.getDrawable() != null) {
					vBottomBanner.setVisibility(View.VISIBLE);
				} else {
					vBottomBanner.setVisibility(View.GONE);
				}

				// Re-selecting the same tag does nothing to the back button or the tab stack.
				if (lastTabTag.equals(tabTag) == false) {

					if (!CommonUtils.getInstance().isBayadaAccount(
							NavBarStyleMainActivity.this)) {
						// "Back to form" appears only when leaving the forms tab for another tab
						// and the license is not locked.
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

					// Normal navigation records the tab being left. Back navigation consumes the
					// one-shot flag instead, so the popped tab is not pushed again.
					if (bIsBackToPrevious == false) {
						pushTabStack(lastTabTag);
					}

					else {
						bIsBackToPrevious = false;
					}

					lastTabTag = tabTag;
				}

				// The branding banner is reapplied on every tab change, even a repeat of the same
				// tag.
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
		View back_to_form = (View)findViewById(R.id.back_to_form_button);
		back_to_form.setVisibility(View.GONE);
		if (back_to_form != null) {
			back_to_form.setOnClickListener(mFormsButtonOnClickListener);
		}

		Log.i(t, "onCreate: END");

	}

}
