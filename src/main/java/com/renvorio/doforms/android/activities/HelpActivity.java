/*
 * Shows the help menu: one button opens the video tutorial activity, two others fetch a
 * quick-start guide or user manual link from a server. The link fetch starts in getSettingInfo,
 * which shows a progress dialog, locks orientation and runs DownloadSettingInfoTask. The task
 * reports back through the SettingInfoListener callbacks progressUpdate and loadSettingComplete.
 * On success loadSettingComplete opens the link in a viewer, and on failure it shows a result
 * dialog with an optional retry. The link kind, last result and any dialog deferred while paused
 * are kept in fields and saved across recreation.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.SettingInfoListener;
import com.renvorio.doforms.android.tasks.DownloadSettingInfoTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;

public final class HelpActivity extends doFormsActivity implements SettingInfoListener {

	private static final String KEY_RESULT = "key result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
	/**
	 * Holds which document was requested, "1" or "2", so dialog titles and messages match the
	 * button pressed even after recreation.
	 */
	private static final String KEY_LINK_KIND = "link kind"; 
	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 3;	
	private static final String QUICK_START_GUIDE = "1";
	private static final String USER_MANUAL = "2";
	
    private static String logTag = "DownloadSettingInfoTask";   
    private DownloadSettingInfoTask mDownloadSettingInfoTask;   
	private ProgressDialog mProgressDialog;
    private AlertDialog mResultDialog;
    private Button backButton;
    
	/**
	 * Result list from the task: index 0 is a status code string, index 1 when present is the link
	 * on success or a server message on failure.
	 */
	private ArrayList<String> mArrResult = null;

	/**
	 * Dialog id waiting to be shown at the next onResume; 0 means none.
	 */
	private int mCurrentDlg = 0;
	
	// Pause status
	boolean isPaused = false;
	
    String mLinkKind = "";
 
	private static final int TEXT_COLOR_BUTTON = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.help_menu);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.help));
        
        if (savedInstanceState != null) {
			Log.i(logTag, "onCreate - savedInstanceState != null");

			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
			mLinkKind = savedInstanceState.getString(KEY_LINK_KIND);			
		}
        
    	final Button gettingStartedVideo = (Button) findViewById(R.id.getting_started_video);
    	gettingStartedVideo.setTextColor(TEXT_COLOR_BUTTON);
    	gettingStartedVideo.setTypeface(null, Typeface.BOLD);
		gettingStartedVideo.setOnClickListener(new View.OnClickListener() {     		

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), VideoTutorialActivity.class);
				startActivity(intent);
			}
		});
		
    	final Button quickStartGuide = (Button) findViewById(R.id.quick_start_guide);
    	quickStartGuide.setTextColor(TEXT_COLOR_BUTTON);
    	quickStartGuide.setTypeface(null, Typeface.BOLD);
		quickStartGuide.setOnClickListener(new View.OnClickListener() {     		

			@Override
			public void onClick(View v) {
				mLinkKind = QUICK_START_GUIDE;
				getSettingInfo(mLinkKind);
			}
		});
		
    	final Button userManual = (Button) findViewById(R.id.user_manual);
    	userManual.setTextColor(TEXT_COLOR_BUTTON);
    	userManual.setTypeface(null, Typeface.BOLD);
		userManual.setOnClickListener(new View.OnClickListener() {     		

			@Override
			public void onClick(View v) {
				mLinkKind = USER_MANUAL;
				getSettingInfo(mLinkKind);
			}
		});
		
		backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);	
    }
    
    private final android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {		
			finish();
		}
	};
	
    /**
     * Any result of RESULT_OK from an activity started for a result also closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            finish();
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
	   
		return super.onKeyDown(keyCode, event);	
	}
    
    /**
	 * Notify setting information has loaded.
	 * 
	 */
	@Override
	public void loadSettingComplete(ArrayList<String> arrResult) {
		// Status "1" opens the link; any other code shows the failure dialog. A null result only
		// dismisses the progress dialog and unlocks orientation.
		Log.i(logTag, "loadSettingComplete " + arrResult);
		mArrResult = arrResult;
		
		try {
			removeDialog(PROGRESS_DIALOG);
			if (mArrResult != null) {
				String code = mArrResult.get(0);

				if (code.equals("1")) {
					//success
					String linkValue = null;	
					if(mArrResult.get(1) == null || mArrResult.get(1).trim().equals("")){
						String messageNoLink = "";
						if(QUICK_START_GUIDE.equals(mLinkKind)) {
							messageNoLink = getString(R.string.load_quick_start_guide_no_link);
						} else if(USER_MANUAL.equals(mLinkKind)) {
							messageNoLink = getString(R.string.load_user_manual_no_link);
						}						

						Toast.makeText(HelpActivity.this, messageNoLink, Toast.LENGTH_SHORT).show();
					}else{
						linkValue = mArrResult.get(1);
						String linkHref = linkValue;
			            int linkIndex = linkHref.indexOf("http://");
			            if (linkIndex < 0 && linkHref.indexOf("https://") < 0) linkHref = "http://" + linkHref;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(linkHref));
						startActivity(intent);
					}
				} else if (code.equals("0")) {
					//error occurred in server
					showDialogInPause(RESULT_DIALOG);
				} else {
					//error occurred in server
					showDialogInPause(RESULT_DIALOG);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	// Unlocks the orientation locked in getSettingInfo, whatever the outcome.
    	CommonUtils.getInstance().setSensorOrientation(HelpActivity.this, true); 
	}

	/**
	 * Notify progress update.
	 * 
	 */
	@Override
	public void progressUpdate(int modeConnection, int status) {
		// set mode connection: 0 connecting, 1 retrying, 2 downloading
		if (modeConnection == 0) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		}
		else if (modeConnection == 1) {
			mProgressDialog.setMessage(getString(R.string.trying_again));
		} 
		else if (modeConnection == 2) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		}
	}
	
	/**
	 * Show dialog now, or keep it to be shown on resume if the activity is paused.
	 * 
	 * @param dialogId
	 */
	private void showDialogInPause(int dialogId) {
		// Clears any earlier pending id first, so only the latest dialog request survives a pause.
		mCurrentDlg = 0;

		if (!isPaused) {
			showDialog(dialogId);
		} else {
			mCurrentDlg = dialogId;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);

		switch (id) {
		case PROGRESS_DIALOG:
			// download progress dialog
			mProgressDialog = new ProgressDialog(this);
			// Cancelling stops the task, detaches this activity as its listener and unlocks
			// orientation; loadSettingComplete is then the path that does not run.
			DialogInterface.OnClickListener cancelDownloadDialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					removeDialog(PROGRESS_DIALOG);
					mDownloadSettingInfoTask.cancel(true);
					mDownloadSettingInfoTask.setDownloadSettingInfoListener(null);
					CommonUtils.getInstance().setSensorOrientation(HelpActivity.this, true);
				}
			};
			String title = "";
			if(QUICK_START_GUIDE.equals(mLinkKind)) {
				title = getString(R.string.load_quick_start_guide);
			} else if(USER_MANUAL.equals(mLinkKind)) {
				title = getString(R.string.load_user_manual);
			}
			
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel), cancelDownloadDialogListener);
			return mProgressDialog;
		case RESULT_DIALOG:
			return createResultFailedDialog();
		}

		return null;
	}

	/**
	 * Create result failed dialog.
	 * 
	 * @return Dialog
	 */
	private Dialog createResultFailedDialog() {
		// Returns null when no result is held, for example if the dialog is requested after a
		// recreation that restored a null list.
		if (mArrResult == null) {
			return null;
		}

		String code = mArrResult.get(0);
				
		mResultDialog = new AlertDialog.Builder(this).create();
		if(QUICK_START_GUIDE.equals(mLinkKind)) {
			mResultDialog.setTitle(getString(R.string.load_quick_start_guide_failed));
		} else if(USER_MANUAL.equals(mLinkKind)) {
			mResultDialog.setTitle(getString(R.string.load_user_manual_failed));
		}
		// The OK button sits in the positive slot, and retry is added in the negative slot through
		// setButton2, which is why the retry listener re-fetches only on BUTTON_NEGATIVE.
		mResultDialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// dismiss current dialog
						removeDialog(RESULT_DIALOG);						
					}
				});
		
		final DialogInterface.OnClickListener retryListener =
			new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        removeDialog(RESULT_DIALOG);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    	removeDialog(RESULT_DIALOG);
    					getSettingInfo(mLinkKind);
                        break;
            		}
            	}
            };
		
		// A server-supplied message is shown as is and offers no retry; only a bare code of "3" or
		// "2" gets a retry button. Any other bare code leaves the dialog without a message.
		if (mArrResult.size() > 1) {
			mResultDialog.setMessage(mArrResult.get(1));
		} else {
			String messageMismatch = "";
			if ("3".equals(code)) {
				if(QUICK_START_GUIDE.equals(mLinkKind)) {
					messageMismatch = getString(R.string.load_quick_start_guide_no_internet_msg);
				} else if(USER_MANUAL.equals(mLinkKind)) {
					messageMismatch = getString(R.string.load_user_manual_no_internet_msg);
				}
				
				mResultDialog.setMessage(messageMismatch);				
				mResultDialog.setButton2(getString(R.string.retry), retryListener);
			} else if ("2".equals(code)) {
				if(QUICK_START_GUIDE.equals(mLinkKind)) {
					messageMismatch = getString(R.string.load_quick_start_guide_timeout_msg);
				} else if(USER_MANUAL.equals(mLinkKind)) {
					messageMismatch = getString(R.string.load_user_manual_timeout_msg);
				}
				mResultDialog.setMessage(messageMismatch);
				mResultDialog.setButton2(getString(R.string.retry), retryListener);
			} 
		}
		
		return mResultDialog;
	}

	/**
	 * Get setting information.
	 * 
	 * @param linkKind The kind of link to load
	 */
	void getSettingInfo(String linkKind) {
			
		// The progress dialog must exist before the task runs, because progressUpdate writes to
		// mProgressDialog.
		showDialog(PROGRESS_DIALOG);
		mDownloadSettingInfoTask = new DownloadSettingInfoTask();
		mDownloadSettingInfoTask
				.setDownloadSettingInfoListener(this);		
		mDownloadSettingInfoTask
		.setTestServer("https://forms-server.example/settinginfo");
	
		// For the quick-start guide the query becomes "?DeviceType=android&Kind=1", which is
		// passed as the task's single parameter.
		String deviceType = "?DeviceType=" + "android";		
		String kind = "&Kind=" + linkKind;
		
		String url = deviceType + kind;
		String[] params = new String[] { url};
		
		// Locks orientation so the activity is not recreated mid-download; loadSettingComplete and
		// the cancel button unlock it.
		CommonUtils.getInstance().setSensorOrientation(HelpActivity.this, false);
		mDownloadSettingInfoTask.execute(params);
	}
    
	/**
	 * Save the current state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(logTag, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
		
		// mArrResult may still be null here, in which case onCreate restores it as null.
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putString(KEY_LINK_KIND, mLinkKind);
	}

	/**
	 * Notify activity resumed.
	 */
	@Override
	protected void onResume() {
		Log.i(logTag, "onResume");

		isPaused = false;
		
		Log.i(logTag, "onResume mCurrentDlg:" + mCurrentDlg);
		// Shows a failure dialog that arrived while the activity was paused, then clears the
		// pending id so it is shown only once.
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}

		super.onResume();
	}
	
	/**
	 * Notify activity paused.
	 */
	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");

		// While this flag is set, showDialogInPause stores the dialog id instead of showing it.
		isPaused = true;

		super.onPause();
	}
}
