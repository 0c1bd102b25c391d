package com.renvorio.doforms.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.NavBarSelectorDrawable;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class NavBarStyleMainActivity extends TabActivity implements
	SynchronizationVariablesListener {

	public void refreshAllTabs(final String fromTab) {
		// Read before clearAllTabs(), because the current tag is lost once the tabs are removed.
		final String curTag = mNavBar.getCurrentTabTag();
		Log.i("NavBarStyleMainActivity", "refreshAllTabs fromTab:" + fromTab + ", curTag:"
				+ curTag);

		// The project list and remembered selection are loaded before the tabs are rebuilt, so the
		// new tabs see the current project.
		loadProjectList();
		getRememberSelection();

		// While tabs are re-added, adding one must not also select it. Otherwise each added tab
		// would steal the selection. Selecting on add is switched back on once the rebuild is
		// done.
		mNavBar.clearAllTabs();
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
		refreshView();

		// Opening from the Projects tab leaves the rebuilt selection in place. Every other caller
		// gets its previous tab back once the rebuild has settled.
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
			initializeMenuCaptionsNew();
			// With no header buttons, the back-to-form button is pinned to the parent's right
			// edge. Otherwise it sits left of header_menu. Each branch clears the other branch's
			// rule, so repeated refreshes never leave both rules set.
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
		
		// Counts only the tab buttons the custom layout marks visible, not every child. Zero
		// visible buttons, or single mode, hides the left offset strip.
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
	 * The dialog needs the project adapter. Until loadProjectList has set it, the request is
	 * ignored.
	 */
	private void showProjectsMenu() {
		if (mProjectApdater != null) {
			showDialog(1);
		}
	}

	private boolean hasSettingDefaultProject() {
		String defaultProjectName = CustomLayoutUtils.getInstance()
				.getDefaultProject(this, "");
		// Both null and "" count as no default project.
		return defaultProjectName != null && !defaultProjectName.equals("");
	}

	/**
	 * Resolves the project used to auto-start a form. The custom layout's default wins. Failing
	 * that, on first start the training form's project is used, and after that the last selected
	 * project. The result may be "".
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

			FileDbAdapter dbAdapter = new FileDbAdapter(NavBarStyleMainActivity.this);
			Cursor cursor = null;
			try {

				dbAdapter.openReadOnly();

				cursor = dbAdapter.fetchTrainingForm();
				startManagingCursor(cursor);

				// No training form leaves the id empty, so the project check below falls back to
				// the first project.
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

					// The cursor may already have been closed in the try block, or never opened if
					// the query failed. Only an open one is closed here, and closeReadOnly runs
					// even if close throws.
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

		// The "isSelectedAllProjects" preference decides the source. When it is false, the stored
		// or first-start choice is checked against the project table. When it is true,
		// "lastSelectedProject" overrides everything chosen above.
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
				// Walks projects in cursor order. The first row's id is kept as a fallback, and
				// the loop stops at the first row whose id matches the chosen default. If no row
				// matches, the first project wins, and an empty table leaves firstProjectID as "".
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
					// For a demo account on first start, the project named by nav_bar_main_project
					// replaces the default. That row then matches on the very next check and ends
					// the loop.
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

				// A stale or unknown id, for example one left in preferences after a project was
				// removed, falls back to the first listed project rather than being returned as
				// is.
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
	 * Runs only while the app is in start-up state. A single available form in the default project
	 * opens directly, and two or more leave the user on the main screen. The start-up flag is
	 * cleared only after a form actually launches, so a zero-form or expired case is retried on
	 * the next call.
	 */
	private void autoStartFormInDefaultProject() {
		if (CommonUtils.getInstance().isStartUp()) {
			FileDbAdapter dbAdapter = new FileDbAdapter(
					NavBarStyleMainActivity.this);
			dbAdapter.openReadOnly();
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"FirstStartPress", 0);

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
							// The value 10 fills the sdcard_full string's format argument.
							showCustomToast(getString(
									R.string.sdcard_full,
									10));
						} else {

							// The cursor is read without moving it first. This relies on
							// fetchFilesByType returning a cursor already at its only row.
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

									// Saving the launched project and form makes later starts skip
									// the first-start path in getDefaultProject.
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

					// The cursor is closed before the adapter in the outer finally, so it is never
					// left pointing at a closed database.
					cursor.close();
				}
			} finally {

				dbAdapter.closeReadOnly();
			}
		}
	}

	/**
	 * Same as autoStartFormInDefaultProject, but across all projects. It also stores the count in
	 * the shared static mAvailableCount.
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

	/**
	 * With several available forms, this opens the Form tab. With exactly one, it launches that
	 * form directly. With none, it shows a toast. mFormsCount counts files in FORMS_PATH and is
	 * only logged here.
	 */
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

								// Only clears "firststart". Unlike auto-start, it leaves the
								// start-up flag untouched.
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

	private void processReviewButton() {
		Log.i("NavBarStyleMainActivity", "processReviewButton");
		Log.i("NavBarStyleMainActivity",
				"mSavedCount + mCompletedCount - mNonMediaCount: "
						+ String.valueOf((mSavedCount + mCompletedCount - mNonMediaCount)));
		// Review is refused when saved plus completed minus non-media counts reach zero. For
		// example, 2 saved, 1 completed and 3 non-media give 0, and a toast is shown. These counts
		// are static and are shared by every instance.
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
			// The button is selected explicitly after the tab switch, so the Bayada Saved button
			// shows as chosen.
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

	private NavBarWidget mNavBar;
	private NavBarButton[] mNavBarButtons;
	private boolean showMyInfoInSingleMode = false;

	private NavBarButton mNavBarBayadaSavedButton;
	private NavBarButton mNavBarBayadaSentButton;

	/**
	 * These are static, so the counts outlive this activity and are shared between its instances.
	 */
	private static int mSavedCount = 0;
	private static int mCompletedCount = 0;
	private static int mFormsCount = 0;
	private static int mAvailableCount = 0;
	private static int mNonMediaCount = 0;

	ProjectListAdapter mProjectApdater;

}
