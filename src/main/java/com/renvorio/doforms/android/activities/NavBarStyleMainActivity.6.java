package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvorio.doforms.android.adapters.NavBarAdapter;
import com.renvorio.doforms.android.adapters.ProjectFormListAdapter;
import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.services.BayadaDeleteSaveSubmService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

public class NavBarStyleMainActivity extends TabActivity implements SynchronizationVariablesListener {
	private NavBarWidget mNavBar;
	private NavBarButton mNavBarReviewButton;
	private NavBarButton[] mNavBarButtons;

	private Dialog mMenuDialog;
	private Dialog mProjectsMenuDialog;
	private Cursor mOtherFormCursor;
	
	private String mDefaultProjectId = "";
	ProjectListAdapter mProjectApdater;
	private static int mProjectCount = 0;
	private boolean isShowingTermsAndCondtion = false;
	
	private int currentVariableIndex = 0;
	
	protected long purgeLogTime;

	private String mOtherFormKey = "";
	public boolean bMenuShowing = false;
	private void refreshView() {
		// Purge backups and app logs at most once per minute, in the background.
		if((System.currentTimeMillis() - purgeLogTime) >= 60000) {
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
		if(CommonUtils.getInstance().isBayadaAccount( this))
		{
			//Delete previously saved form submissions.
			BayadaDeleteSaveSubmService.deleteSavedSubm(NavBarStyleMainActivity.this);
		}
		updateNavBarButtonCount();
		refreshNoticeAlertBar();
		refreshTopBanner();
		refreshBottomBanner();
	}
	
	private String formatNavBarButtonText(int id, int inAppCount) {
		// Produces text like "Review (3)" from the string resource and the count.
		return String.format("%s (%d)", getString(id), inAppCount);
	}
	private void selectTabByTag(final String tag) {
		try {
			// turn off pending icon selected event
			mNavBarReviewButton.setSelected(false);
			
			mNavBar.setCurrentTabByTag(tag);
	        mNavBar.getTabContentView().requestFocus(View.FOCUS_FORWARD);
	        
	        //delay the call to scroll the tab view to selected one
	        Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					scrollToSelectedTab(tag);
				}
			}, 1000);
			
	        // Only the Form tab takes the custom mb_body_color background; every other tab uses
	        // the default nav bar color.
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
					// The click index is a row position in mOtherFormCursor, matching the adapter
					// built over the same cursor; the cursor is closed after launch, so a second
					// pick from this dialog finds it closed.
					if (cursor != null) {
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
			// Stays -1 when the default project is not in the adapter, in which case no row is
			// preselected or checked.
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
			lv1.setAdapter(mProjectApdater);
			lv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			//set the selection and the focus to the currently selected project
			lv1.setSelection(index);
			lv1.setItemChecked(index, true);
			
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
					mProjectsMenuDialog.dismiss();
					mDefaultProjectId = mProjectApdater.getItem(position);
					
					rememberSelection(mDefaultProjectId);
					// Demo accounts that have no pending forms for the chosen project go through
					// sign-up first; storage is checked before launching it because the download
					// writes to external storage.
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
						
						// Everyone else reloads the tabs for the new project and jumps straight to
						// the Form tab.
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
			initializeMenuCaptionsNew();
			// With no nav buttons the menu dialog is not created; returning null makes
			// showDialog(2) fail, which callers must tolerate.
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
						
						// Disabled entries leave the menu open; the button's listener is invoked
						// with a null view, so listeners must not rely on it.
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
		      // The finally block closes the cursor only if the try did not reach its own close,
		      // and always releases the read-only database.
		      if (cursor != null && !cursor.isClosed())
		        cursor.close();
		    } finally {
		      if (fda != null)
		         fda.closeReadOnly();
		    }
		  }

		  // Inverted sense: returns true when the project has no pending forms (count zero, or any
		  // failure while querying), which the caller treats as "still needs the sign-up
		  // download".
		  return count <= 0 ? true : false;
		}
	


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
        case 1:
        	// Dialogs 1 and 2 are removed here so the next showDialog rebuilds them through
        	// onCreateDialog with the current project list, selection and button states instead of
        	// reusing a cached instance.
        	removeDialog(1);
            break;
        case 2:
			removeDialog(2);
        	break;
		}
		super.onPrepareDialog(id, dialog);
	}

	private void loadProjectList() {
		Log.i("NavBarStyleMainActivity", "loadProjectList");
	  FileDbAdapter fda = new FileDbAdapter(this);
	  Cursor cursor = null;
	  try {
	      fda.openReadOnly();
	      cursor = fda.fetchAllProjectsByFile();
	      
          this.startManagingCursor(cursor);
          
          // mProjectCount is static, so it is shared across instances of this activity and keeps
          // the last loaded count.
          mProjectCount = cursor.getCount();
          Log.i("NavBarStyleMainActivity", "loadProjectList:mProjectCount = " + mProjectCount);
          // The adapter is built over the cursor closed on the next line, so it must copy what it
          // needs in its constructor.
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
	
	private void getRememberSelection() {
		// we should keep the ALL_PROJECTS
		Log.i("NavBarStyleMainActivity", "getRememberSelection: Start");
		SharedPreferences FirstStartPress = this.getSharedPreferences("FirstStartPress", 0);
		// "firststart" stays true until rememberSelection runs once, so until the user picks a
		// project the default comes from the training form rather than lastSelectedProject.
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
	
		// Validates the chosen id against the current project list; ALL_PROJECTS is a
		// pseudo-project and is kept without lookup.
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
				// On a demo account's first start, the project whose name matches
				// nav_bar_main_project becomes the default, overriding the training-form project.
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
			// Falls back to the first listed project when the remembered one is gone; with no
			// projects at all this leaves an empty id.
			if (bHasPre == false) {
				// not find one
				mDefaultProjectId = firstProjectId;
			}
		}
		Log.i("NavBarStyleMainActivity", "getRememberSelection: END");
		 
	}
	
	public void showMenuDialog() {
			Log.i("NavBarStyleMainActivity", "showMenuDialog bMenuShowing:" +bMenuShowing);
		
			// Leaving the MyInfo tab for the menu is allowed only when canLeaveMyInfoTab agrees;
			// from any other tab the menu always opens.
			if(!"MyInfo".equals(mNavBar.getCurrentTabTag()) 
					||("MyInfo".equals(mNavBar.getCurrentTabTag()) && this.canLeaveMyInfoTab("")))
			{
				bMenuShowing = false;
				showDialog(2);
			}
	}

	private void rememberSelection(String projectId) {
		SharedPreferences FirstStartPress = this.getSharedPreferences("FirstStartPress", 0);
		SharedPreferences.Editor editor = FirstStartPress.edit();
		if (FirstStartPress.getBoolean("firststart", true)) {
			editor.putBoolean("firststart", false);
		}
		
		// lastSelectedProject is written only for real projects, so choosing ALL_PROJECTS keeps
		// the previous concrete project for later restores.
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
		// The project id is saved under "project" but is not read back in onRestoreInstanceState.
		outState.putString("project", mDefaultProjectId);
		outState.putInt("currentVariableIndex", currentVariableIndex);
		outState.putBoolean("showingTermsAndCondition", isShowingTermsAndCondtion);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Keys are checked before reading so a bundle saved without them keeps the field defaults
	    // of 0 and false.
	    if (savedInstanceState != null && savedInstanceState.containsKey("currentVariableIndex")) {
	    	currentVariableIndex = savedInstanceState.getInt("currentVariableIndex", 0);
	    }
	    if (savedInstanceState != null && savedInstanceState.containsKey("showingTermsAndCondition")) {
	    	isShowingTermsAndCondtion = savedInstanceState.getBoolean("showingTermsAndCondition", false);
	    }
	}
	
}
