package com.renvorio.doforms.android.activities;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import com.renvorio.doforms.android.fragments.PinChecker;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.CanvasView;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.doFormsHeader;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.List;
import java.util.Vector;

import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

public class NavBarStyleMainActivity extends TabActivity implements
		SynchronizationVariablesListener {

	private boolean mNeedRefreshAllTab = true;
	private NavBarWidget mNavBar;
	private boolean showMyInfoInSingleMode = false;
	private String mHomePageTag = "Form";
	private NavBarButton mNavBarReviewButton;

	/**
	 * Selects the MyInfo tab only in single mode and tells the caller whether it did.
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
	 * Returns the index of the first variable marked Ask with a null or empty value, or -1 when
	 * there is none or the list is null or empty.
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
	 * True when any variable marked Edit has a null or empty value; false for a null or empty
	 * list.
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

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key restarts the PIN idle timer.
		PinChecker.IdleChecker.resetIdleChecker(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		CommonUtils.setGlobalContext(this);
		
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if ( CommonUtils.getInstance().isLogout(this)) {
				Log.d("NavBarStyleMainActivity", "onResume - Logout");
				// In this account mode a logged-out user must not see the tabs, so the rest of
				// onResume is skipped after finishing.
				cleanUp();
				finish(0);
				return;
			}
		}
		
		PinChecker.IdleChecker.resetIdleChecker(this);

		Log.i("NavBarStyleMainActivity", "onResume");
		doFormsActivity.setLocalLanguage(this);

		final doFormsHeader mainHeader = (doFormsHeader) findViewById(R.id.top_header);

		if (mainHeader != null) {
			mainHeader.setBrandingBanner();

			if (findViewById(R.id.header_menu) != null) {
				((CanvasView) findViewById(R.id.header_menu)).initBackground();
			}
			if (isBannerStyle()) {
				mainHeader.setVisibility(View.GONE);
				findViewById(R.id.top_banner).setVisibility(View.VISIBLE);
			} else {
				mainHeader.setVisibility(View.VISIBLE);
				findViewById(R.id.top_banner).setVisibility(View.GONE);
			}

		}

		new CheckDraftRecordTask(this).execute();

		if (mNeedRefreshAllTab) {
			refreshAllTabs("");
		} else {
			refreshView();
		}

		if (!isBannerStyle() && mainHeader != null) {

			mainHeader.setBrandingBanner();
		}

		// Reset after every resume, so a caller that clears the flag skips the full tab rebuild
		// for one resume only.
		mNeedRefreshAllTab = true;

		getFreeMemInPercent();

		CommonUtils.getInstance().setCurrentEditRecordKey(this, "");

		CommonUtils.getInstance().showAcknowlegdeMessage(this);

		Log.i("NavBarStyleMainActivity", "onResume: mIsLoadOtherForm " + FormEntryActivity.mIsLoadOtherForm);
		// The running-task check is delayed 2000 ms so that the activity stack has settled; the
		// form stack is cleared only when this activity is the top of a task belonging to this
		// package.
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
					// This logs false even when the loop found the activity on top and broke out
					// early.
					Log.d("NavBarStyleMainActivity", "onResume postDelayed NavBarStyleMainActivity on top: "+false);
				}
			}, 2000);
		}

		CommonUtils.getInstance().restoreCrashedRecordId(this);

		// lock screen for license lock
		if (CommonUtils.getInstance().isLicenseLocked(this)) {
			lockLicense();
		} else {
			unlockLicense();
		}

		setEncryptButtonColor();

		Log.i("NavBarStyleMainActivity", "onResume: END");
	}

	private void refreshBottomBanner() {
		ImageView imageView = (ImageView) findViewById(R.id.bottom_banner);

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

		// An empty graphic name hides the banner even when a drawable is still available, and
		// removes the click handler so the hidden view does nothing.
		if (d == null || "".equals(graphicStr)) {
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
			imageView.setOnClickListener(null);
		} else {
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// The banner may use at most 10% of the screen height; on a 1920 px screen that is 192
			// px.
			float maxHeight = dm.heightPixels * 0.1f;
			float width = dm.widthPixels;

			int drwHeight = d.getIntrinsicHeight();
			int drwWidth = d.getIntrinsicWidth();

			ViewGroup.LayoutParams param = imageView.getLayoutParams();

			boolean bFitToScreen = CustomLayoutUtils.getInstance()
					.isBottomBannerFitToScreen(this);

			param.height = (int) maxHeight;
			Log.i("NavBarStyleMainActivity", "refreshBottomBanner width:" + width + ", height:"
					+ maxHeight + ", drwH:" + drwHeight + ", drwW:" + drwWidth
					+ ", bFitToScreen:" + bFitToScreen);

			if (bFitToScreen) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				// An oversized image is scaled down by the smaller of the two ratios so it fits
				// both limits with its aspect ratio kept; e.g. a 400x100 image within 192 px
				// height and 1080 px width scales by min(1.92, 2.7)=1.92... only when a side is
				// actually too big.
				if (drwHeight > maxHeight || drwWidth > width) {
					float scale = Math.min(maxHeight / drwHeight, width
							/ drwWidth);

					int newH = (int) (scale * drwHeight);
					int newW = (int) (scale * drwWidth);

					Log.i("NavBarStyleMainActivity", "refreshBottomBanner , drwH:" + drwHeight
							+ "-> newH:" + newH + ", drwW:" + drwWidth
							+ "-> newW:" + newW);

					// A fresh ImageView supplies the platform default scale type, undoing any
					// FIT_XY set on an earlier refresh.
					imageView.setScaleType((new ImageView(this)).getScaleType());
					d.setBounds(0, 0, newW, newH);

					// The row shrinks to the image height when that is below the 10% cap; it is
					// never raised above the cap.
					if (maxHeight > newH) {
						param.height = (int) newH;
					}
				} else {
					if (maxHeight > drwHeight) {
						param.height = (int) drwHeight;
					}
				}
			}

			imageView.setImageDrawable(d);

			String currentTabTag = mNavBar.getCurrentTabTag();

			// The banner shows only on the form tab, or before any tab is current.
			if (currentTabTag == null || "Form".equals(currentTabTag)) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}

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

						if ("form".equals(type)) {
							// The key is stored in a field because loadOtherForm reads it from
							// there; dialog 3 may use the cursor later.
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
						e.printStackTrace();
					}
				}
			});

		}
	}
	
	private String mOtherFormKey = "";
	private Cursor mOtherFormCursor;

	private void loadOtherForm() {
		Log.i("NavBarStyleMainActivity", "loadOtherForm: mOtherFormKey = " + mOtherFormKey);

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		String saved_formKey = mOtherFormKey;
		try {
			mOtherFormCursor = fda.fetchFormByFormId(saved_formKey);
			if (mOtherFormCursor != null) {
				// Zero rows shows "not found", one row opens the form directly, and several rows
				// let the user choose through dialog 3, which keeps the cursor open.
				if (mOtherFormCursor.getCount() <= 0) {
					CommonUtils
							.getInstance()
							.showCustomToast(this,
									getString(R.string.form_not_found));
					Log.i("NavBarStyleMainActivity", "loadOtherForm: NOT FOUND");
				} else if (mOtherFormCursor.getCount() == 1) {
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
					// The cursor is closed only after a single match; in the multiple-match case
					// it stays open for the dialog.
					mOtherFormCursor.close();
				} else if (mOtherFormCursor.getCount() > 1) {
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
			// The adapter is closed even when the query or the intent fails.
			fda.closeReadOnly();
		}

	}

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

			// Both keys default to an empty string when not configured; anything but exactly one
			// match shows "not found" for 5 seconds.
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
			// Nested finally makes sure the adapter is closed even if closing the cursor throws.
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	private long getFreeMemInPercent() {
		long ret = 0;

		Runtime rt = Runtime.getRuntime();

		long usedMemInBytes = rt.totalMemory() - rt.freeMemory();
		long usedMemInMB = usedMemInBytes / (1024 * 1024);
		long maxHeapSizeInMB = rt.maxMemory() / (1024 * 1024);

		// Integer arithmetic in MB: with 256 MB max and 64 MB used this gives (256-64)*100/256 =
		// 75. A max heap under 1 MB would divide by zero.
		ret = (maxHeapSizeInMB - usedMemInMB) * 100 / maxHeapSizeInMB;

		Log.i("NavBarStyleMainActivity", "getFreeMemInPercent maxHeapSizeInMB:" + maxHeapSizeInMB
				+ ", totalMemory:" + rt.totalMemory() / (1024 * 1024)
				+ ", usedMemInMB:" + usedMemInMB + ", ret:" + ret + "%");

		return ret;
	}

	private void setupTabHost() {
		mNavBar = ((NavBarWidget) findViewById(android.R.id.tabhost));
		mNavBar.setup();
		mNavBar.getTabWidget().setBackgroundDrawable(new ColorDrawable(
				CustomLayoutUtils.getInstance().getCustomColor(this,
						"mb_body_color",
						R.color.nav_bar_default_background)));

		mNavBar.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String s) {
				String currentTabTag = mNavBar.getCurrentTabTag();

				View noticeView = findViewById(R.id.notice_view);

				if (noticeView != null) {
					// The notice bar is hidden on every tab but the home page tab and refreshed
					// when returning to it.
					if (!currentTabTag.equals(mHomePageTag)) {
						noticeView.setVisibility(View.GONE);
					} else {
						refreshNoticeAlertBar();
					}
				}
			}
		});
	}

	private void scrollToSelectedTab(String selectedTag) {
		int index = mNavBar.getCurrentTab();
		View v = mNavBar.getTabWidget().getChildTabViewAt(index);
		final int[] pos = new int[2];

		// All three review tags share one button, so scrolling targets that button instead of the
		// tab view at the current index.
		if (selectedTag != null
				&& (selectedTag.equals("Review Incomplete")
						|| selectedTag.equals("Review Complete") || selectedTag
							.equals("Review Sent"))) {
			v = mNavBarReviewButton;
		}

		if (v != null) {
			// Scrolling by the view's absolute x offset brings it to the left edge of the
			// horizontal tab strip.
			v.getLocationOnScreen(pos);
			((HorizontalScrollView) findViewById(R.id.hor_tab)).scrollBy(
					pos[0], 0);
		}
	}

	/**
	 * Names of tab-creating steps in display order; setTabsOrder replaces this list.
	 */
	String[] tabOrder = new String[] {
			"createFormsTab",
			"createProjectTab",
			"createDispatchsTab",
			"createReviewTab",
			"createSendTab",
			"createRetrieveTab",
			"createUpdateTab",
			"createNoticeTab",
			"createSettingsTab",
			"createMyInfoTab",
			"createExitTab",
			"createLogoutTab"};

	/**
	 * A null argument keeps the current order. An unknown tag is logged and leaves a null slot at
	 * that position, so the new array can hold nulls and its length always equals the input
	 * length.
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
					Log.e("NavBarStyleMainActivity", "setTabsOrder: NOT MATCH tab:" + tag);

				}
			}
		}

	}

}
