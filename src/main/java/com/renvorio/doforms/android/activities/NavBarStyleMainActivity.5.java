package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendLogService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.widgets.NavBarWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class NavBarStyleMainActivity extends TabActivity implements SynchronizationVariablesListener {

	private NavBarWidget						mNavBar;
	private Intent								mTrackingIntent;
	private Intent								mDispatchDataIntent, mSendDataIntent, mPendingDataIntent;
	private long								firstExitRequest;

	/**
	 * These counts are static, so they are shared by every instance of this activity and outlive
	 * it; the next update overwrites them.
	 */
	private static int							mSavedCount					= 0;
	private static int							mCompletedCount				= 0;
	private static int							mFormsCount					= 0;
	private static int							mBackupCount				= 0;
	private static int							mProjectCount				= 0;
	private static int							mAvailableCount				= 0;
	private static int							mNonMediaCount				= 0;
	private static int							mPendingCount				= 0;

	private Toast																customToast;

	private NavBarButton						mNavBarProjectsButton, mNavBarFormsButton, mNavBarReviewButton, mNavBarSendButton, mNavBarDispatchButton, mNavBarReviewIncompleteButton, mNavBarReviewCompleteButton, mNavBarReviewSentButton, mNavBarHelpButton;
	ProjectListAdapter mProjectApdater;

	/*****
	 * Refreshes the nav bar counts when the sent tab is shown or hidden
	 */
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

	/**
	 * This receiver does nothing.
	 * */
	private BroadcastReceiver	broadcastRegisterGCM	= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent intent) {

														}
													};

	/* **************** Help ********************* */
	public void createHelpTab() {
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
		// CLEAR_TOP keeps reopening the help tab from stacking extra slide show activities.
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
		final String Tab_Label = "Exit";
		Log.i("NavBarStyleMainActivity", "createUpgradeTab");
		final Context context = mNavBar.getContext();
		final NavBarButton btnUpgrade;
		btnUpgrade = new NavBarButton(context);
		btnUpgrade.buildView(context, R.drawable.nav_bar_selector, R.drawable.nav_bar_setting_icon, R.string.nav_bar_upgrade,
				"mb_mmb_update_icon", "mb_mmb_update_icon_text");
		// The upgrade tab has empty content and is used only for its click action.
		TabHost.TabSpec spec = createEmptyTabContent(btnUpgrade, Tab_Label);

		mNavBar.addTab(spec);
		new OnClickSensitive(btnUpgrade, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("NavBarStyleMainActivity", "onClick: " + getString(R.string.nav_bar_upgrade));
				upgrade();
			}
		}, 500); // 500ms

		Log.i("NavBarStyleMainActivity", "createUpgradeTab: END");
	}

	protected void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		TextView text = (TextView) layout.findViewById(R.id.message);
		text.setText(message);

		// A single toast is reused, so a new message replaces the view of the current one.
		if (customToast == null) {
			customToast = new Toast(this);
		}

		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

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
				// Cleanup runs before the logout state is set, so the receivers and services stop
				// before the activity finishes.
				finish(0);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logout_doforms).setMessage(R.string.logout_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, listener);

		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			FileDbAdapter database = new FileDbAdapter(this);
			database.open();
			Cursor cursor = database.fetchBayadaFiles("createdate ASC");
			try {
				// For these accounts the message becomes a warning that includes the number of
				// saved forms; with no saved forms the generic confirmation stays.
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

	public void showBayadaLogonConfirmDialog(final Context context) {
		// The confirmation shows once per account until OK stores the flag; cancel logs out
		// without storing it, so it shows again after the next logon.
		Boolean showTab = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CommonUtils.BAYADA_LOGON_CONFIRM, false);
		if (CommonUtils.getInstance().isBayadaAccount(context) && !showTab) {

			DialogInterface.OnClickListener dialogClickListener;

			dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						dialog.dismiss();
						 
						sp.edit().putBoolean(CommonUtils.BAYADA_LOGON_CONFIRM, true).commit();
						break;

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
			bayadaLogOnConfirmDialog.setButton(context.getResources().getString(R.string.bayada_logon_confirm_OK), dialogClickListener);
			bayadaLogOnConfirmDialog.setButton2(context.getResources().getString(R.string.cancel), dialogClickListener);
			// The dialog cannot be dismissed with back, so the user must choose OK or log out.
			bayadaLogOnConfirmDialog.setCancelable(false);
			bayadaLogOnConfirmDialog.show();
		}
	}

	/**
	 * Cleans up and closes the app. While a download is in progress the user
	 * is asked to confirm first. Requests within 500ms of the last one are ignored.
	 */
	public synchronized void exit() {
		Log.i("NavBarStyleMainActivity", "exit " + GCMUtils.getDownloadingStatus());
		long currentTime = System.currentTimeMillis();
		// Requests within 500ms of the previous one are dropped. The first call always passes
		// because firstExitRequest starts at 0.
		if (currentTime - this.firstExitRequest < 500) {
			Log.w("NavBarStyleMainActivity", "Click too fast, please wait for proccessing...");
			return;
		}

		firstExitRequest = currentTime;

		// A non-empty downloading status means a download is running, and the user must confirm
		// before exiting.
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
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog resets the timer, so an exit request within 500ms of
					// closing the dialog is ignored.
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
		Log.i("NavBarStyleMainActivity", "cleanUp");
		// All unregister calls share one try, so the first receiver that is not registered throws
		// and skips every later unregister, stopService and the saving of the project selection.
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
			rememberSelection(key);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The log and geofence services are stopped in a separate try so that they stop even when
		// the block above fails.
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
		FileDbAdapter fda = new FileDbAdapter(this);
		Cursor cursor = null;
		try{

			fda.openReadOnly();
			cursor = fda.fetchFilesByType("instance", "incomplete", null);
			mSavedCount = cursor.getCount();

			// The cursor variable is reused several times; every result is closed before the
			// variable is reassigned, and the finally block closes only the last one.
			cursor.close();
			/********* Count file in sent folder *********/
			boolean shown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ServerPreferences.KEY_BACKUP_SHOW_TAB, true);
			if (shown) {
				// When the sent tab is shown, backup files count as saved too, so the review count
				// includes them; hidden, only incomplete instances are counted.
				Cursor backupCursor = fda.fetchFilesByType("backup", null, null);
				mSavedCount += backupCursor.getCount();
				backupCursor.close();
			}

			cursor = fda.fetchAvailableUploadFiles();
			mCompletedCount = cursor.getCount();
			cursor.close();

			cursor = fda.fetchPendingFiles(true, true, true);
			mPendingCount = cursor.getCount();
			cursor.close();

			// A null list from the forms folder counts as zero forms.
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
			mNonMediaCount = cursor.getCount();
			cursor.close();

			// For show count in review sent tab
			cursor = fda.fetchFilesByType("backup", null, null);
			mBackupCount = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NavBarStyleMainActivity", "updateButtonCount return due to Exception");
			// On any database failure no button is updated and the static counts keep whatever
			// values had been assigned before the exception.
			return;
		}finally{
			// close cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			fda.closeReadOnly();
		}
		// The dispatch count uses its own adapter because the first one is already closed here.
		if(mNavBarDispatchButton != null){
			FileDbAdapter fdaRef = new FileDbAdapter(this);
			fdaRef.openReadOnly();
			try{
				Cursor cursorDSP = fdaRef.fetchFilesByType("dispatch", null, "createdate DESC");
				int i = 0;
				// The cursor is checked for null only when counting; close is then called on it
				// anyway.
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
			// The first adapter row is assumed not to be a project, so it is excluded; an empty
			// adapter would give -1. When the adapter is null, the last stored count is reused.
			mProjectCount = mProjectApdater.getCount() - 1;
		}

		if(null != mNavBarProjectsButton){
			mNavBarProjectsButton.setCount(this, mProjectCount);
		}

		if(null != mNavBarFormsButton){
			mNavBarFormsButton.setCount( this , mAvailableCount);
		}
		if(null != mNavBarReviewButton){
			// Submitted instances without media are subtracted, so this count goes negative if
			// more of them exist than saved plus completed files.
			mNavBarReviewButton.setCount( this , mSavedCount + mCompletedCount - mNonMediaCount);
		}

		/***************************** Update number of REVIEW&SEND Items ********************************/


		if (null != mNavBarReviewIncompleteButton) {
			// Show number of incomplete instances
			FileDbAdapter fdaStatus = new FileDbAdapter(this);
			fdaStatus.openReadOnly();
			try{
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
			// The send count is completed files plus pending files.
			mNavBarSendButton.setCount( this , mCompletedCount + mPendingCount);
		}

		// For Bayada pending count
		if (CommonUtils.getInstance().isBayadaAccount(this) && findViewById(R.id.bayada_pending) != null) {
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
					// With pending files, the user label sits left of the pending button;
					// otherwise it sits left of the refresh button.
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_pending);
				} else {
					pendingTv.setVisibility(View.GONE);
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_refresh);

				}

				// Clicking the pending button broadcasts a pending value event to restart the service
				pendingTv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button stays disabled after a click until the next count update
						// enables it again.
						v.setEnabled(false);
						Log.i("NavBarStyleMainActivity", "onClick Pending button to restart service");
						// The action string is also used as the extra key, with true as its value.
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

}
