package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.BackToFormIconView;
import com.renvorio.doforms.android.views.HeaderMenuView;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.raltalor.collect.android.database.FileDbAdapter;

public class NavBarStyleMainActivity extends TabActivity implements
		SynchronizationVariablesListener {

	private NavBarWidget mNavBar;
    private NavBarButton mNavBarExitButton,mNavBarSettingButton,mNavBarUpdateButton;
	private NavBarButton mNavBarButtons[];

    private boolean isShowingTermsAndCondtion = false;

    private boolean showMyInfoInSingleMode = false;

    private boolean isUpdating = false;

	private int currentVariableIndex = 0;

	private String mHomePageTag = "Form";

	boolean bIsBackToPrevious = false;
	
	
	private void updateHomePage() {
        mHomePageTag = CustomLayoutUtils.getInstance().getHomePage(this, mHomePageTag);
		// "Dispatchs" and "Jobs" in any letter case are folded to the single tag "Jobs", so later
		// comparisons against tab tags can use exact equals.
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
    		cur = fda.getNotices(false);
    		if (cur!=null && cur.getCount()>0)
    			return true;
    	}
    	finally
    	{
    		// The nested finally guarantees closeReadOnly runs even if closing the cursor throws.
    		// It also runs on the early return true above.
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
		selectTabByTag(CustomLayoutUtils.getInstance().getHomePage(this.getApplicationContext(), "Form"));
	}

	public void backToPrevious() {
		// While the license is locked, back navigation does nothing, so the user stays on the tabs
		// lockLicense leaves enabled.
		if (CommonUtils.getInstance().isLicenseLocked(this)) {
			Log.i("NavBarStyleMainActivity", "backToPrevious: License IS Locked");
			return;
		}

		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			return;
		}

		String prevTab = popTabStack();
		// An empty string from popTabStack means there is no previous tab. bIsBackToPrevious marks
		// the selection as a back move.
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
			for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
				NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
				if (CustomLayoutUtils.getInstance().isNavItemsBtnVisible(this, btn.getBitmapName())) {
					// Remembers the first visible tab as a fallback target in case the home tab is
					// hidden or absent.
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
			// Reached only when no visible tab carries the home tag. Any exception in the lookup,
			// including a failed cast, falls back to backToHome.
			homePage = (String) mNavBar.getTabWidget().getChildTabViewAt(firstVisiable).getTag();
			selectTabByTag(homePage);
		} catch (Exception e) {
			e.printStackTrace();
			backToHome();
		}
	}
	private boolean isBannerStyle()
    {
        String mainMenuStyle = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
        if(mainMenuStyle!=null && mainMenuStyle.equals("Banner"))
        {
            return true;
        }

        return false;
    }
	
	private void refreshTopBanner(){
		View topBannerView = (View)findViewById(R.id.top_banner);
        if(isBannerStyle()) {
            if (topBannerView != null) {
                topBannerView.setVisibility(View.VISIBLE);
            }

            ImageView imageView = (ImageView) findViewById(R.id.top_banner_image);
            Bitmap bm = null;

            double screenSize = CommonUtils.getInstance().getScreenSizeInInch(this);
            double bannerNarrowGraphicScreenSize = CustomLayoutUtils.getInstance().getBannerNarrowGraphicScreenSize(this);

            Uri href = null;
            // The narrow graphic is chosen first only when a positive threshold is configured and
            // the screen is no larger than it, in inches. Otherwise the wide graphic is tried,
            // then the narrow one as a last resort.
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
                // A missing file leaves bm null, which hides the banner image in the else branch
                // below.
                if (new File(path).exists()) {
                    bm = BitmapFactory.decodeFile(path);
                }
            }

            if (null != bm) {
                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                int screenWidth = displaymetrics.widthPixels;

                int maxHeight = (int) (displaymetrics.heightPixels * 0.25);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // The banner is stretched to full screen width and its height scaled by the same
                // factor. For example, a 400x100 bitmap on a 1080-pixel-wide screen gives ratio
                // 2.7 and height 270.
                float ratio = ((float) screenWidth) / ((float) bm.getWidth());

                int height = (int) (((float) bm.getHeight()) * ratio);

                Log.i("NavBarStyleMainActivity", "refreshView screenWidth: " + screenWidth + ", "
                        + bm.getWidth() + " x " + bm.getHeight() + ", ratio:" + ratio + ", maxHeight:" + maxHeight + ", newHeight:" + height);

                // The height is capped at a quarter of the screen height. With a 1920-pixel screen
                // the cap is 480, so a scaled height of 600 is cut to 480 rows.
                if (height > maxHeight) {
                    params.height = maxHeight;
                    Bitmap oldBm = bm;
                    bm = CommonUtils.getInstance().rescaleBitmapAspectRatio(bm, screenWidth, maxHeight);
                    // Both the original and the intermediate rescaled bitmap are recycled once the
                    // cropped copy exists, unless a step returned the same instance. This avoids
                    // recycling the bitmap that is about to be shown.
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

            if (findViewById(R.id.hamburger_view) != null) {
                ((HeaderMenuView) findViewById(R.id.hamburger_view)).initBackground();
                initializeMenuCaptionsNew();
                // The hamburger menu is hidden when there are no nav buttons, so it never opens an
                // empty menu. initializeMenuCaptionsNew runs first to populate mNavBarButtons.
                if (mNavBarButtons.length == 0) {
                    Log.i("NavBarStyleMainActivity", "refreshTopBanner hide hamburger_view due to no nav button");
                    ((HeaderMenuView) findViewById(R.id.hamburger_view)).setVisibility(View.GONE);
                } else {
                    ((HeaderMenuView) findViewById(R.id.hamburger_view)).setVisibility(View.VISIBLE);
                }
            }

            if (!AesUtilsIOS.getInstance().isFieldEncryption(this, CommonUtils.getInstance().getMdtAccount(this))) {
                findViewById(R.id.encrypt_button).setVisibility(View.GONE);
            } else {
                // show encrypt button on header
                findViewById(R.id.encrypt_button).setVisibility(View.VISIBLE);
                setEncryptButtonColor();

                // place it on the left side of hamburger view
                View btn = findViewById(R.id.encrypt_button);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                // The encrypt button sits left of the hamburger view when that view is shown.
                // Otherwise it takes the right edge itself. Passing 0 to addRule clears
                // ALIGN_PARENT_RIGHT.
                if (findViewById(R.id.hamburger_view).getVisibility() == View.VISIBLE) {
                    param.addRule(RelativeLayout.LEFT_OF, R.id.hamburger_view);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
        }

        if (findViewById(R.id.back_to_form_button) instanceof BackToFormIconView) {
            ((BackToFormIconView) findViewById(R.id.back_to_form_button)).initBackground();
        }
	}


	
	public void moveToTab(String tag){
		if ("Projects".equals(tag)){
			showProjectsMenu();
		} else if ("Jobs".equals(tag)) {
			processDispatchsButton();
		} else if ("Retrieve".equals(tag)) {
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

	private  boolean canLeaveMyInfoTab(String nextTab) {
		boolean ret = true;

		Activity activity = getLocalActivityManager().getCurrentActivity();
		// Only the MyInfo tab can veto leaving. It is told the intended next tab first, so it can
		// act on that tab if it blocks now.
		if (activity instanceof MyInfoActivity) {
			((MyInfoActivity) activity).setNextTab(nextTab);
			return ((MyInfoActivity) activity).canLeave();
		} else{
			return ret;
		}
	}

	public void setHamburgerViewEnabled(boolean v) {
		if (findViewById(R.id.header_menu) != null) {
			findViewById(R.id.header_menu).setEnabled(v);
		}
		if (findViewById(R.id.hamburger_view) != null) {
			findViewById(R.id.hamburger_view).setEnabled(v);
		}
	}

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
				cur = fda.fetchFilesByType("draft", null, "createdate DESC");

				Log.i("NavBarStyleMainActivity", "doInBackground draft record count:"+(cur!=null?cur.getCount():"null"));
				// Moving to the first row before the count check lets the while loop below start
				// at the newest draft; the query orders by createdate descending.
				cur.moveToFirst();

				if(cur.getCount() > 0) {
					// Drafts are only reconciled when the list download returns HTTP 200. On any
					// other status the drafts stay untouched, and the badge counts are still
					// refreshed in onPostExecute.
					if (CommonUtils.getInstance().downloadDispatchListN("https://records-server.example/recordList", null) == 200) {
						ArrayList<String[]> dataList = CommonUtils.getInstance().getNewRecord(false).get(1);

						Log.i("NavBarStyleMainActivity", "doInBackground newRecords:"+dataList.size());
						while (!cur.isAfterLast()) {
							String smsKey = cur.getString(cur.getColumnIndex("sms_key"));
							String id = cur.getString(cur.getColumnIndex("_id"));
							// The cursor is advanced before any update or delete on this row, so
							// changing the row's type or removing it does not affect which row is
							// read next.
							cur.moveToNext();

							Log.i("NavBarStyleMainActivity", "doInBackground smsKey:" + smsKey);

							// When the downloaded list is empty, no draft can be matched, so every
							// draft is turned into a dispatch record without searching.
							if (dataList.size() == 0) {
								Log.i("NavBarStyleMainActivity", "doInBackground 1 add dispatch rec:" + smsKey);
								fda.updateType(id, "dispatch");
								continue;
							}

							boolean bFound = false;
							for (String[] value : dataList) {
								// Column 6 of each downloaded row is compared with the draft's
								// sms_key. A match means the record already exists on the server,
								// so the local draft is deleted rather than converted.
								if (smsKey.equals(value[6])) {
									Log.i("NavBarStyleMainActivity", "doInBackground bFound rec:" + smsKey);
									bFound = true;
									break;
								}
							}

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

				// Closing here and nulling the reference makes the finally block skip a second
				// close. The finally block still closes the cursor when an exception interrupts
				// the loop.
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
					// The adapter is always closed in the inner finally, even if closing the
					// cursor throws.
					fda.closeReadOnly();
				}
			}


			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.d("NavBarStyleMainActivity", "onPostExecute updateNavBarButtonCount");
			// The count refresh only happens when the task was started with this activity as its
			// context. Any other context ignores the result.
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

	private void lockLicense() {
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
			// Under a locked license only the update, settings and exit buttons remain usable.
			// Settings is forced visible and selected so the user can resolve the lock.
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
		mNavBarSettingButton.setVisibility(View.VISIBLE);

		moveToTab("Settings");
	}

	private void unlockLicense() {
		for (int i = 0; i < mNavBar.getTabWidget().getChildCount(); i++) {
			NavBarButton btn = (NavBarButton) mNavBar.getTabWidget().getChildTabViewAt(i);
			btn.setEnabled(true);
			btn.setClickable(true);
		}
	}

	private void setEncryptButtonColor() {
		View btn = findViewById(R.id.encrypt_button);
		if (btn != null) {
			// The previous filter is cleared before the menu icon color is applied with SRC_ATOP,
			// so the color replaces the drawable's own tint.
			btn.getBackground().clearColorFilter();
			btn.getBackground().setColorFilter(CustomLayoutUtils.getInstance()
					.getCustomMenuIconColor(this), PorterDuff.Mode.SRC_ATOP);
		}
	}
	@Override
	public void synchronizationComplete(ArrayList<String> result,
			List<CustomLayoutUtils.UserVariables> updateVariablesList) {
		String status = "noVariableToSync";
		if(result!=null && result.size() > 0){
			status = result.get(0);
		}

		// Stored versions and changed flags are reset only on success or when there was nothing to
		// sync, so failed variables stay marked as changed for a later attempt. An empty or null
		// result counts as nothing to sync.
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
	
	private void synchronizeVariables(final List<CustomLayoutUtils.UserVariables> variablesList){
		try{
			//delay 1S to run the async task
			Handler mHandler = new Handler();
			// The sync task starts one second later on the main thread's looper. variablesList is
			// captured as given, so later changes to that list are seen by the task.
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
			case 27: {
				// Permission results for request 27 are forwarded to the embedded activity only
				// when the Retrieve tab is current. Other request codes are ignored.
				if ("Retrieve".equals(mNavBar.getCurrentTabTag())) {
					getLocalActivityManager().getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
		}
    }

}
