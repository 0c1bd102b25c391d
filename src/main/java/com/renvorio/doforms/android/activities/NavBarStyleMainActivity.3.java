package com.renvorio.doforms.android.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import org.raltalor.collect.android.activities.InstanceChooserTabs;

/**
 * A tab-based main screen whose nav bar buttons either host an activity as tab content or run a
 * handler on click. Buttons may be created and still hidden, depending on account, layout settings
 * and single MyInfo mode.
 */
public class NavBarStyleMainActivity extends TabActivity implements
		SynchronizationVariablesListener {

	private NavBarWidget mNavBar = null;
	private NavBarButton mNavBarDispatchButton = null;
	private NavBarButton mNavBarFormsButton = null;
	private NavBarButton mNavBarProjectsButton = null;
	private NavBarButton mNavBarReviewButton = null;
	private NavBarButton mNavBarBayadaSavedButton = null;
	private NavBarButton mNavBarBayadaSentButton = null;
	private NavBarButton mNavBarReviewIncompleteButton = null;
	private NavBarButton mNavBarReviewCompleteButton = null;
	private NavBarButton mNavBarReviewSentButton = null;
	
	/**
	 * This is static, so every instance of the activity shares one project count. It must be set
	 * before the tabs are built.
	 */
	private static int mProjectCount = 0;

	/**
	 * When true, every nav button whose create method checks this flag is hidden.
	 */
	private boolean showMyInfoInSingleMode = false;

	/**
	 * The sent tab is created before the saved tab, which fixes their order in the bar.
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
	 * Names of the tab creation methods, invoked by reflection in this order
	 */
	String tabOrder[] = {"createFormsTab", "createProjectTab", "createDispatchsTab", "createReviewTab", "createSendTab", "createRetrieveTab", "createUpdateTab", "createNoticeTab", "createSettingsTab", "createMyInfoTab", "createExitTab", "createLogoutTab"};
	
	/**
	 * Builds the nav bar by calling each create method named in tabOrder, in array order. A
	 * failure in one tab is logged and does not stop the rest.
	 */
	private void createTabsByOrder(){
	 for(String function: tabOrder){
		
		 // debug
		 Log.i("NavBarStyleMainActivity", "createTabsByOrder: function:" + function);
		 
		 // createHelpTab is skipped by name even though tabOrder does not list it, so adding it to
		 // the array has no effect. The exit tab is also dropped for accounts where
		 // isBayadaAccount is true.
		 if(function != null && (function.equals("createHelpTab") || (CommonUtils.getInstance().isBayadaAccount(this)&& function.equals("createExitTab")))  ){
		  continue;
		 }
		 try {
	
		   // getMethod only finds public methods with no parameters, so every name in tabOrder
		   // must match such a method exactly. If a name has none, or its method throws, the
		   // exception is caught below and the loop goes on to the next tab.
		   getClass().getMethod(function) //
		     .invoke(this);
		  
		   // The optional review sub-tabs are added right after the review tab so they sit next to
		   // it in the bar. They are only added when createReviewTab itself did not throw.
		   if(function.equals("createReviewTab")){
			   // Each sub-tab is shown only when the custom text is exactly "true". A missing
			   // setting falls back to "false", and any other value also leaves the tab out.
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
			 ignore.printStackTrace();
		 }
	 }
	 // The report tab is added after the loop, so it always comes last, behind every reflected
	 // tab.
	 if(CommonUtils.getInstance().isBayadaAccount(this)){
		 createReportTab();
	 }
	}

	/**
	 * A fixed-order alternative to createTabsByOrder. It includes the help tab and has no
	 * per-account skips or review sub-tabs.
	 */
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

	public void createProjectTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createProjectTab: mProjectCount " + mProjectCount);
		// A projects tab is only worth showing when there is more than one project. With 0 or 1
		// the method returns before creating a button, so mNavBarProjectsButton keeps its earlier
		// value.
		if (mProjectCount<=1) {
			Log.i("NavBarStyleMainActivity", "createProjectTab: exit due to count <= 1 END");
			return;
		}
		
		Context context = mNavBar.getContext();
		
		mNavBarProjectsButton = new NavBarButton(context);
		
		if (DemoWelcomeActivity.isDemoAccount(this)) {
			mNavBarProjectsButton.buildView(context, R.drawable.nav_bar_selector,
					R.drawable.nav_bar_project_icon, R.string.nav_bar_industry, "mb_mmb_project_icon", null);
		} else {
			mNavBarProjectsButton.buildView(context, R.drawable.nav_bar_selector,
					R.drawable.nav_bar_project_icon, R.string.nav_bar_project, "mb_mmb_project_icon", "mb_mmb_project_icon_text");
		}
		
		mNavBarProjectsButton.setCount(context, mProjectCount);
		
		mNavBarProjectsButton.setTag("Projects");
		
		// The tab content is an empty placeholder. The real navigation happens in the click
		// listener below, not by switching tab content.
		TabHost.TabSpec spec = createEmptyTabContent(mNavBarProjectsButton, "Projects");
		mNavBar.addTab(spec);

		mNavBarProjectsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// debug
				Log.i("NavBarStyleMainActivity", "onClick: Projects");
				
				// When leaving the MyInfo tab, canLeaveMyInfoTab can block the switch. If it
				// returns false, the click is ignored and no menu opens.
				if ("MyInfo".equals(mNavBar.getCurrentTabTag())
						&& !canLeaveMyInfoTab("Projects")) {
					return;
				}
				showProjectsMenu();
			}
		});
		
		// Visibility needs both a count above 1 and the layout flag for "mb_mmb_project_icon".
		// After that, single MyInfo mode or the flag for the button's bitmap name can still hide
		// it.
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

	public void createFormsTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createFormsTab");
		
		Intent i;
		
		// Large screens get the tablet chooser. All other devices get the phone chooser list.
		if (!CommonUtils.getInstance().isLargeScreen(this))
			i = new Intent(getApplicationContext(),
					ProjectFormChooserList.class);
		else {
			i = new Intent(getApplicationContext(),
					TabletProjectFormChooserList.class);
		}

		// CLEAR_TOP means that if the chooser activity is already in the task, the activities
		// above it are removed and that instance is reused.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Context context = mNavBar.getContext();
		
		mNavBarFormsButton = new NavBarButton(context);
		mNavBarFormsButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_form_icon_1,
				R.string.nav_bar_form, "mb_mmb_forms_icon", "mb_mmb_forms_icon_text");

		mNavBarFormsButton.setTag("Form");
		
		TabHost.TabSpec spec = mNavBar.newTabSpec("Form")
				.setIndicator(mNavBarFormsButton).setContent(i);
		mNavBar.addTab(spec);

		mNavBarFormsButton.setOnClickListener(mFormsButtonOnClickListener);

		// The forms button is hidden in single MyInfo mode or when the layout turns its icon off.
		// Otherwise it is shown.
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

	/**
	 * Makes a tab spec whose content is a blank TextView. It is used for tabs that act only
	 * through their click handler.
	 */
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

		// Users with scheduler access get the tabbed dispatch screen. All others get the plain
		// dispatch list.
		if (CustomLayoutUtils.getInstance().canAccessDispatchScheduler(
				getApplicationContext()))
			i = new Intent(getApplicationContext(),
					DispatchTabbedActivity.class);
		else
			i = new Intent(getApplicationContext(), DispatchListActivity.class);
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabHost.TabSpec spec = mNavBar.newTabSpec("Jobs").setIndicator(mNavBarDispatchButton).setContent(i);
		mNavBar.addTab(spec);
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
		
		// The dispatch button stays hidden until dispatch data is ready and the account allows the
		// button. Even then, MyInfo single mode or the layout flag can hide it.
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
		
		// For this account type the default chooser intent is replaced by the advanced list,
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

		// The review button is hidden in single MyInfo mode or when the layout disables its icon.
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

	public NavBarButton createIncompleteTab() {
		// debug
		Log.i("NavBarStyleMainActivity", "createIncompleteTab");
		
		Context context = mNavBar.getContext();
		
		mNavBarReviewIncompleteButton = new NavBarButton(context);
		mNavBarReviewIncompleteButton.buildView(context,
				R.drawable.nav_bar_selector, R.drawable.nav_bar_review_icon,
				R.string.nav_bar_incomplete, "mb_mmb_review_icon", null);

		mNavBarReviewIncompleteButton.setTag("Review Incomplete");

		Intent i = new Intent(this, AdvancedInstanceChooserList.class);
		i.putExtra("type", "instance");
		// This extra tells the list to show incomplete instances only. The complete and saved tabs
		// use the same keys with different values.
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
		
		// The tab is created hidden. Whatever shows it later must change its visibility.
		mNavBarReviewIncompleteButton.setVisibility(View.GONE);
		
		// debug
		Log.i("NavBarStyleMainActivity", "createIncompleteTab: END");
		
		return mNavBarReviewIncompleteButton;
	}
	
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
		// The "backup" type lists sent items and sets no status extra.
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

	/**
	 * This builds the same review button as createReviewTab, but with empty tab content. Its click
	 * handler has no MyInfo leave check, and it sets no tag.
	 */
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

}
