package com.renvorio.doforms.android.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.List;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * Tab activity whose nav bar is built from NavBarButton tabs; each create*Tab method adds one tab
 * and decides its visibility. When showMyInfoInSingleMode is true, every button built here is
 * hidden regardless of layout settings.
 */
public class NavBarStyleMainActivity extends TabActivity implements SynchronizationVariablesListener {

	private NavBarWidget mNavBar;
	private NavBarButton mNavBarSendButton;
	private NavBarButton mNavBarRetrieveButton;
	private NavBarButton mNavBarExitButton;
	private NavBarButton mNavBarUpdateButton;
	private NavBarButton mNavBarMyInfoButton;
	private NavBarButton mNavBarNoticesButton;
	private NavBarButton mNavBarSettingButton;
	private NavBarButton mNavBarBayadaSentButton;
	private NavBarButton mNavBarBayadaSavedButton;
	
	private boolean isShowingTermsAndCondtion = false;
	private boolean showMyInfoInSingleMode = false;
	/**
	 * Passed to the MyInfo tab intent when that tab is built, so it must be set before
	 * createMyInfoTab runs; changes made afterwards do not reach the existing intent.
	 */
	private int currentVariableIndex = 0;
	
	/**
	 * send tab
	 *
	 */
	public void createSendTab() {
		Log.i("NavBarStyleMainActivity", "createSendTab");
		
		final Context context = mNavBar.getContext();
		
		mNavBarSendButton = new NavBarButton(context);
		mNavBarSendButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_send_icon, R.string.nav_bar_send, "mb_mmb_send_icon", "mb_mmb_send_icon_text");
		mNavBarSendButton.setTag("Send");
		
		// Builds the Send tab. Its click handler runs processSendButton directly instead of
		// switching tabs, so the tab content is reached only through that method.
		final Intent sendIntent = new Intent(getApplicationContext(), InstanceUploaderTabs.class);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TabHost.TabSpec spec = mNavBar.newTabSpec("Send")
				.setIndicator(mNavBarSendButton)
				.setContent(sendIntent);
		mNavBar.addTab(spec);
						
		mNavBarSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_send));                
                
                // While MyInfo is the current tab, leaving it requires canLeaveMyInfoTab to agree;
                // the inner repeat of the tag check changes nothing.
                if ("MyInfo".equals(mNavBar.getCurrentTabTag())) {
                    if ("MyInfo".equals(mNavBar.getCurrentTabTag()) && canLeaveMyInfoTab("Send")) {
                        processSendButton();
                    }
                } else {
                    processSendButton();
                }                
            }
        });
		
		// The button stays visible only when single mode is off and the custom layout allows the
		// item named by its bitmap name.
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
		Log.i("NavBarStyleMainActivity", "createRetrieveTab");

		final Context context = mNavBar.getContext();
		
		mNavBarRetrieveButton = new NavBarButton(context);
		mNavBarRetrieveButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_retrieve_icon, R.string.nav_bar_retrieve, "mb_mmb_retrieve_icon", "mb_mmb_retrieve_icon_text");
		mNavBarRetrieveButton.setTag("Retrieve");
		
		// The Retrieve tab opens SearchActivity with "remembertype" set to "rememberget".
		final Intent getWebServerIntent = new Intent(getApplicationContext(), SearchActivity.class);
		getWebServerIntent.putExtra("remembertype", "rememberget");
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("Retrieve")
				.setIndicator(mNavBarRetrieveButton)
				.setContent(getWebServerIntent);
		// The flag is added after the TabSpec is built, yet it still takes effect: setContent
		// keeps a reference to this same Intent object, and nothing launches it before addTab.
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
		
		// Retrieve needs two gates before the layout check: Config.isGetDataReady and
		// isShowingGetDataButton. If either is false, the button is hidden even when the layout
		// would show it.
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
		Log.i("NavBarStyleMainActivity", "createNoticeTab");		
		final Context context = mNavBar.getContext();
		
		mNavBarNoticesButton = new NavBarButton(context);
		mNavBarNoticesButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_notice_icon, R.string.nav_bar_notice, "mb_mmb_notices_icon", "mb_mmb_notices_icon_text");
		
		// The Notices tab has no tag on its button; tab selection goes through the "Notices" spec
		// tag instead.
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
                        // The tab is selected only when hasNotices is true; otherwise a toast is
                        // shown and the current tab stays selected.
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
	
	/**
	 * The Status tab has empty content, and its click handler only shows a toast. It uses the
	 * buildView overload without layout bitmap names, so its visibility test runs on whatever
	 * getBitmapName returns for that overload.
	 */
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
		Log.i("NavBarStyleMainActivity", "createSettingsTab");		
		final Context context = mNavBar.getContext();
		
		mNavBarSettingButton = new NavBarButton(context);
		mNavBarSettingButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_setting, "mb_mmb_settings_icon", "mb_mmb_settings_icon_text");
		
		// The Settings tab hosts ServerPreferences. Leaving MyInfo to reach it passes the same
		// canLeaveMyInfoTab check as the other tabs.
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
		Log.i("NavBarStyleMainActivity", "createUpdateTab");
		
		final Context context = mNavBar.getContext();
		
		mNavBarUpdateButton = new NavBarButton(context);
		mNavBarUpdateButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_update_icon, R.string.nav_bar_update, "mb_mmb_update_icon", "mb_mmb_update_icon_text");
		
		// The Update tab has empty content; the click calls processUpdateButton and never selects
		// this tab.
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
		Log.i("NavBarStyleMainActivity", "createMyInfoTab");
		
		final Context context = mNavBar.getContext();

		mNavBarMyInfoButton = new NavBarButton(context);
		// This reuses the settings icon and caption; only the layout bitmap names mark it as
		// MyInfo, and those names drive its visibility.
		mNavBarMyInfoButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_setting,
				"mb_mmb_myinformation_icon", "mb_mmb_myinformation_icon_text");
		
		final Intent myInfoIntent = new Intent(getApplicationContext(), MyInfoActivity.class);
		myInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// These extras are read when the tab content is first created, so the values held by the
		// fields at this moment are what MyInfoActivity receives.
		myInfoIntent.putExtra("SingleMode", showMyInfoInSingleMode);
		myInfoIntent.putExtra("CurrentVariableIndex", currentVariableIndex);
		myInfoIntent.putExtra("ShowingTermsAndCondtion", isShowingTermsAndCondtion);
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("MyInfo")
				.setIndicator(mNavBarMyInfoButton)
				.setContent(myInfoIntent);
		mNavBar.addTab(spec);
		// The other tab handlers compare getCurrentTabTag against "MyInfo", so this spec tag must
		// keep that exact spelling.
		mNavBarMyInfoButton.setTag("MyInfo");
		mNavBarMyInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MyInfo opens only when canShowMyInfoTab allows it; otherwise a message about
                // having no mobile variables is shown.
                if (canShowMyInfoTab()) {
                    selectTabByTag("MyInfo");
                    // Selection state is set by hand after switching tabs. The other handlers in
                    // this class do not do this.
                    mNavBarMyInfoButton.setSelected(true);
                } else {
                    showCustomToast(getString(R.string.user_variables_no_mobile_variables_message));
                }
            }
        });	
		
		// Besides the usual single-mode and layout checks, MyInfo also requires variables to be on
		// for this account.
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
		Log.i("NavBarStyleMainActivity", "createExitTab");
		
		final Context context = mNavBar.getContext();

		mNavBarExitButton = new NavBarButton(context);
		mNavBarExitButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_exit_icon_1, R.string.nav_bar_exit,
				"mb_mmb_exit_icon", "mb_mmb_exit_icon_text");
		
		// The Exit tab has empty content; its click calls exit() rather than selecting the tab.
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
		Log.i("NavBarStyleMainActivity", "createLogoutTab");
		
		final Context context = mNavBar.getContext();

		final NavBarButton navBarButton = new NavBarButton(context);
		navBarButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_logout_icon, R.string.nav_bar_logout,
				"mb_mmb_logout_icon", "mb_mmb_logout_icon_text");
		
		// The logout button reuses the "Exit" spec tag and the "Exit" argument to
		// canLeaveMyInfoTab, so both buttons are treated the same in tag-based lookups and checks.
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
		Log.i("NavBarStyleMainActivity", "createReportTab");
		
		final Context context = mNavBar.getContext();

		final NavBarButton navBarReportButton = new NavBarButton(context);
		navBarReportButton.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_logout_icon, R.string.nav_bar_report,
				"mb_mmb_report_icon", "mb_mmb_report_icon_text");		
		
		// Both the button and the spec use the tag "Pdf". Unlike the other tabs, clicking it skips
		// the canLeaveMyInfoTab check.
		navBarReportButton.setTag("Pdf");
		
		final Intent reportIntent = new Intent(getApplicationContext(), ReportActivity.class);
		
		final TabHost.TabSpec spec = mNavBar.newTabSpec("Pdf")
				.setIndicator(navBarReportButton)
				.setContent(reportIntent);
		
		// As with Retrieve, the flag is applied to the Intent already held by the spec, so adding
		// it here still works.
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
	 * Both public entry points below just forward to the report and review handlers.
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
	 * Returns the buttons to show in form view. Bayada accounts get only the sent and saved
	 * buttons, each added only when it exists and its query returns at least one row. Other
	 * accounts get every tab whose layout marks it visible in form view, except one tagged
	 * "Review". The result may be empty.
	 */
	public NavBarButton[] getNavBarButtons() {
		List<NavBarButton> tempList = new ArrayList<NavBarButton>();
		
		// Each query opens its own adapter. The finally blocks close the cursor and then the
		// adapter, so the adapter is closed even if counting or closing the cursor throws.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if (mNavBarBayadaSentButton != null) {
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.open();
				
				String sortName = "form_name ASC, createdate ASC";
				// Empty status and keyword filters with 0 are passed through to
				// fetchBayadaSentRecords unchanged. Only the row count matters here.
				String statusArgs = "";
				String keywords = "";
				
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
			// Every child of the tab widget is cast to NavBarButton, so every tab indicator added
			// to mNavBar must be a NavBarButton or this cast throws.
			for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
				NavBarButton tabView = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
				if (CustomLayoutUtils.getInstance().isNavItemsFormViewVisible(this, tabView.getBitmapName())) {
					Log.i("NavBarStyleMainActivity", "getNavBarButtons: tabView:" + getString(tabView.getCaptionResId()));
					// getTag returns an Object; equals against a String literal is null-safe, so
					// untagged buttons are kept.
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

}
