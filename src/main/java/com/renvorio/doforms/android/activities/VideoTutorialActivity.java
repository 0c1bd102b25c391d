/*
 * Fetches a tutorial video link in a background task behind a progress dialog. On success it opens
 * the link in a video app. If there is no connection at start, or the task reports a status code,
 * it shows a dialog instead, which offers retry and close. The task object is handed across
 * configuration changes through onRetainNonConfigurationInstance and rebound in onCreate, so a
 * rotation does not start a second fetch. The id of the visible dialog (mCurrentDlg) and the
 * task's result (mArrResult) are written to the saved state, and onResume shows that dialog again.
 * Rotation is locked while the fetch runs and unlocked when it finishes or is cancelled.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.VideoTutorialListener;
import com.renvorio.doforms.android.tasks.VideoTutorialTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;

public class VideoTutorialActivity extends doFormsActivity implements VideoTutorialListener {
    private static String logTag = "VideoTutorialActivity";
    
    /**
     * Survives configuration changes through onRetainNonConfigurationInstance; its listener must
     * be reset to the current instance so loadComplete reaches a live activity.
     */
    private VideoTutorialTask mVideoTutorialTask;
    
    private static final int PROGRESS_DIALOG = 1;
    private static final int INFORM_DIALOG = 2;
    private static final int RESULT_DIALOG = 3;
    
    private ProgressDialog mProgressDialog;
    private AlertDialog mInformDialog;
    private AlertDialog mResultDialog;
    
    /**
     * Id of the dialog to show again in onResume, 0 meaning none; filled by dismissDialogs just
     * before state is saved and cleared once it has been shown.
     */
    private int mCurrentDlg = 0;
    private static final String KEY_CURRENT_DLG = "currentDlg";
    /**
     * Task result whose element 0 is either a status code or the video link; it is kept in the
     * saved state so a recreated result dialog can still pick its message.
     */
    private ArrayList<String> mArrResult = null;
    private static final String KEY_RESULT = "key result";
    private static final String SCREEN_STATE = "screenstate";
    
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // A recreated activity gets back the dialog id and task result that onSaveInstanceState
        // stored.
        if (null != savedInstanceState) {
        	this.mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DLG);
        	this.mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
        	
        	Log.i(logTag, "onCreate mCurrentDlg: " + mCurrentDlg);
        }
      
        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.empty_layout);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.help));
        
        // A retained task means a fetch was already running before the configuration change, so
        // only the listener is rebound and no new fetch starts; the dialog comes back through
        // mCurrentDlg in onResume.
        if (getLastNonConfigurationInstance() != null) {
            mVideoTutorialTask = (VideoTutorialTask) getLastNonConfigurationInstance();
            mVideoTutorialTask.setVideoTutorialListener(this);
        } else {
        	// Without connectivity no task is started; the inform dialog's only button closes the
        	// screen.
        	if (! CommonUtils.getInstance().isInternetReady(this)) {
        		showDialog(INFORM_DIALOG);	
        	} else {
        		loadVideoLink();
        	}
        }
        
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	// Managed dialogs are removed before saving so only the id recorded in mCurrentDlg brings
    	// them back, and that id must be set before it is written to outState below.
    	dismissDialogs();
    	
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt(KEY_CURRENT_DLG, mCurrentDlg);
    	outState.putStringArrayList(KEY_RESULT, mArrResult);
    	Log.i(logTag, "onSaveInstanceState mCurrentDlg: " + mCurrentDlg);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);
		
	 	switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener loadingListener =
	            new DialogInterface.OnClickListener() {
		            // Cancel removes the dialog, cancels the task and detaches the listener so
		            // loadComplete is not called on a finishing screen, unlocks rotation and
		            // closes.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	removeDialog(PROGRESS_DIALOG);
		            	mVideoTutorialTask.cancel(true);
		            	mVideoTutorialTask.setVideoTutorialListener(null);
		            	CommonUtils.getInstance().setSensorOrientation(VideoTutorialActivity.this, true);
		            	finish();
		            }
		        };
		        	
			mProgressDialog.setTitle(getString(R.string.getting_start_video));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			// Not cancelable, so the back key cannot hide the dialog while the task keeps running;
			// leaving goes through the Cancel button.
			mProgressDialog.setCancelable(false);
	        mProgressDialog.setButton(getString(R.string.cancel), loadingListener);
			return mProgressDialog;
			
		case INFORM_DIALOG:
			View informview = View.inflate(VideoTutorialActivity.this, R.layout.no_internet_dialog, null);
			((android.widget.ImageView)informview.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
			((TextView)informview.findViewById(R.id.text)).setText(getString(R.string.video_tutorial_no_internet_msg));
			
			DialogInterface.OnClickListener cancelDialogListener =
	            new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		
						finish();	  
		            }
		        };
				
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);	
			
			mInformDialog.setCustomTitle(informview);
			mInformDialog.setButton(getString(R.string.close), cancelDialogListener);
			
			return mInformDialog;
		
		case RESULT_DIALOG:
			// The progress dialog may still be up if the result dialog is created directly from
			// loadComplete.
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				dismissDialog(PROGRESS_DIALOG);
			}
			
			mResultDialog = new AlertDialog.Builder(this).create();
			mResultDialog.setCancelable(false);
		
			// Starts with the default no-internet text; the status code below may replace it.
			View resultview = View.inflate(VideoTutorialActivity.this, R.layout.no_internet_dialog, null);
			((android.widget.ImageView)resultview.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
			((TextView)resultview.findViewById(R.id.text)).setText(getString(R.string.video_tutorial_no_internet_msg));
			
			// Only codes "2" and "3" change the text; a null result keeps the default.
			if (null != mArrResult) {
				if (mArrResult.get(0).equals("2")) { // timeout					
					((TextView)resultview.findViewById(R.id.text)).setText(getString(R.string.video_tutorial_timeout_msg));
				} else if (mArrResult.get(0).equals("3")) { // no internet
					((TextView)resultview.findViewById(R.id.text)).setText(getString(R.string.video_tutorial_no_internet_msg2));
				}
			}		
			mResultDialog.setCustomTitle(resultview);
			
	 		 
			DialogInterface.OnClickListener closeListener =
	            new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	finish();
		            }
		        };
	        mResultDialog.setButton(getString(R.string.cancel), closeListener);
	        
			
			// setButton2 registers this as the negative button, so the BUTTON_NEGATIVE check
			// passes for Retry and a fresh fetch starts.
			DialogInterface.OnClickListener retryListener =
	            new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	if (whichButton == DialogInterface.BUTTON_NEGATIVE) {  
		            		loadVideoLink();	
		            	}        
		            }
		        };
	        mResultDialog.setButton2(getString(R.string.retry), retryListener);
			return mResultDialog;
			
		default:
			break;
		}
		return null;
	}
	
	/**
	 * Each call creates a new task object, shows the progress dialog and locks rotation before
	 * executing; the result arrives in loadComplete.
	 */
	void loadVideoLink() {
		showDialog(PROGRESS_DIALOG);
		
		mVideoTutorialTask = new VideoTutorialTask();
        mVideoTutorialTask.setVideoTutorialListener(this);
        mVideoTutorialTask.setServer("https://app.example/videogetstarted");
        
        CommonUtils.getInstance().setSensorOrientation(this, false);
        mVideoTutorialTask.execute();
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
        // The returned task is what getLastNonConfigurationInstance hands the next instance in
        // onCreate.
        return mVideoTutorialTask;
    }

	
    
    @Override
	protected void onDestroy() {
      	super.onDestroy();
  	}
    
    @Override
    protected void onResume() {
    	Log.i(logTag, "onResume mCurrentDlg: " + mCurrentDlg);
    	
    	// Shows the recorded dialog again unless the result dialog is already visible, then clears
    	// the id so a plain pause and resume shows nothing.
    	if (mCurrentDlg != 0) {
			if (mResultDialog == null || !mResultDialog.isShowing()) {
				 showDialog(mCurrentDlg);
			}
			mCurrentDlg = 0;
		} 	
   	 
    	super.onResume();
   
    }
    
    @Override
	protected void onPause() {
    	 
		Log.i(logTag, "onPause");
		super.onPause();
		
	}
    
    /**
     * Checks the three dialogs in order, so if several are showing the last match wins: with
     * progress and result both up, mCurrentDlg ends as RESULT_DIALOG.
     */
    private void dismissDialogs() {
		mCurrentDlg = 0;

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.i(logTag, "dismiss Progess Dialogs");
			removeDialog(PROGRESS_DIALOG);
			mCurrentDlg = PROGRESS_DIALOG;
		} 
		
		if (mInformDialog != null && mInformDialog.isShowing()) {
			Log.i(logTag, "dismiss Inform Dialogs");
			removeDialog(INFORM_DIALOG);
			mCurrentDlg = INFORM_DIALOG;
		}
		
		if (mResultDialog != null && mResultDialog.isShowing()) {
			Log.i(logTag, "dismiss Result Dialogs");
			removeDialog(RESULT_DIALOG);
			mCurrentDlg = RESULT_DIALOG;
		}
		 
	}

	@Override
	public void progressUpdate(int progress, int max) {

	}

	@Override
	public void loadComplete(ArrayList<String> arrResult) {
		Log.i(logTag, "loadComplete " + arrResult);
		mArrResult = arrResult;
		
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			removeDialog(PROGRESS_DIALOG);
		}
		
		if (null != mArrResult) {
			String resultLink = mArrResult.get(0);
			
			Log.i(logTag, "loadComplete " + resultLink);
			 
			if (resultLink != null && (resultLink.equals("2") || resultLink.equals("3"))) {
				showDialog(RESULT_DIALOG);
			} else if (resultLink != null && !resultLink.equals("")) {
				finish();
				
				Intent playVideoIntent = new Intent(Intent.ACTION_VIEW);
				if (resultLink.indexOf("http://") < 0 && resultLink.indexOf("https://") < 0) {
					resultLink = "http://" + resultLink; 
				}
				playVideoIntent.setData(Uri.parse(resultLink));
				playVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// The intent is restricted to one fixed app package; if that app cannot take it,
				// startActivity throws and the invalid-link toast is shown.
				playVideoIntent.setPackage("com.google.android.youtube");
				
				try {
					startActivity(playVideoIntent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), 
				    getString(R.string.getting_stared_video_invalid_link), 
				    Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			} else {
				// A null or empty link closes the screen with a toast.
				finish();
		        Toast.makeText(this, getString(R.string.getting_stared_video_no_link), Toast.LENGTH_SHORT).show();
			}
			
		}
		 
		// Rotation is unlocked on every path, including a null result.
		CommonUtils.getInstance().setSensorOrientation(this, true);
	}
}
