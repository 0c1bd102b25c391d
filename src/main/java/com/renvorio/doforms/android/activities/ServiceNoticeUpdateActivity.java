/*
 * Fetches a list of notices from a server for the stored phone number and PIN, shows them in a
 * dialog, then finishes with an "action" extra of "next_back". getServerNotice reads the
 * credentials and starts a ServerNoticeTask while a progress dialog shows. The task reports back
 * through updateComplete, which keeps the raw result in mArrResult and then either asks for the
 * alert dialog or finishes. The task object is retained across configuration changes, and onResume
 * reattaches this activity as its listener or, once the task has finished, replays its result.
 * Dialogs are dismissed in onPause and shown again in onResume.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;

public class ServiceNoticeUpdateActivity extends Activity implements ServerNoticeListener{
	
	private static final String KEY_RESULT = "key result";

	// progress dialog
	private static final int PROGRESS_DIALOG = 1;
	// alert dialog
	private static final int ALERT_DIALOG = 2;
	
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Task result: index 0 is a status flag where "1" means success, and index 1 is JSON object
	 * text whose values are the notices; null until the task completes or state is restored.
	 */
	private ArrayList<String> mArrResult= null;
	
	/**
	 * Null when no mobile record was found, so no request was made; otherwise it survives rotation
	 * through onRetainNonConfigurationInstance.
	 */
	private ServerNoticeTask mServerNoticeTask;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.start_up_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
		 
		TextView mTitleTV = (TextView) findViewById(R.id.title_text);
		mTitleTV.setText(getString(R.string.app_name) + " > "+ getString(R.string.server_notice));
		
		// After a rotation the running or finished task comes back here, so a new request starts
		// only when none was retained.
		mServerNoticeTask = (ServerNoticeTask)getLastNonConfigurationInstance();
		
		if (mServerNoticeTask==null) {
			getServerNotice();
		} 
		
		
		if(savedInstanceState != null){
			mArrResult= savedInstanceState.getStringArrayList(KEY_RESULT);
		}
	}
	
	/**
	 * keeps the server result across recreation
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
	}
	
	/**
	 * what shows up when the dialog is active 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("ServiceNoticeUpdateActivity", "onCreateDialog");
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener progressCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
					// cancel(true) may interrupt the request thread, and the listener is cleared
					// so the task has no activity to report to.
					mServerNoticeTask.cancel(true);
					mServerNoticeTask.setServerNoticeListener(null);
					Intent intent = new Intent();
					intent.putExtra("action", "next_back");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			};
			mProgressDialog.setTitle(getString(R.string.server_notice));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			// Back presses cannot close it, so leaving goes through the Cancel button and its
			// result intent.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel), progressCancelListener);
			return mProgressDialog;
		case ALERT_DIALOG:
			
			// The dialog is built only from a stored result; returning null means nothing is
			// shown.
			if (mArrResult==null) return null;
			
			// Same parse as updateComplete, plus a check that the JSON text is not empty; any
			// other case falls through to return null.
			if (mArrResult.get(0).equals("1") && !mArrResult.get(1).equals("")) {
				JSONObject data= null;
				JSONArray items= null;
				String[] arrItems= null;
				try {
					data= new JSONObject(mArrResult.get(1));
					// The notices are the object's values in the order of names(); for
					// {"a":"First","b":"Second"} the items are First and Second. An empty object
					// has no names, so this lookup fails and is caught.
					items= data.toJSONArray(data.names());
					arrItems= new String[items.length()];
					for (int i=0; i<items.length(); i++) arrItems[i]= items.getString(i);
				} catch (Exception e) {
					data=null;
				}

				if (data != null) {

					ArrayAdapter<String> arrAdap = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrItems);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(arrAdap, null);
					builder.setItems(arrItems, null);
					mAlertDialog = builder.create();

					mAlertDialog.setTitle(R.string.server_notice);
					// Not cancelable, so the user leaves through OK, which sets the next_back
					// result.
					mAlertDialog.setCancelable(false);
					mAlertDialog.setButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.putExtra("action", "next_back");
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							});
					return mAlertDialog;
				}
			}		
			
		}
		return null;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The syncTask shouldn't get canceled if orientation changes on the app
	 */
	public Object onRetainNonConfigurationInstance() {
		return mServerNoticeTask;
	}

	@Override
	protected void onDestroy() {
		// if we are redirecting to another activity we want to stop sending
		// updates to this one
		if (mServerNoticeTask != null) {
			mServerNoticeTask.setServerNoticeListener(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i("ServiceNoticeUpdateActivity", "onResume");
		if (mServerNoticeTask != null) {
			// Reattaches this new instance, since onDestroy of the previous one cleared the
			// listener.
			mServerNoticeTask.setServerNoticeListener(this);

			// The task finished, maybe while no activity was attached, so its result is handed to
			// updateComplete here: the progress dialog is swapped for the result dialog, or the
			// activity finishes.
			if (mServerNoticeTask.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					updateComplete(mServerNoticeTask.get());
				} catch (Exception e) {
					// only a cancelled task has no result, and its cancel button finished the activity
				}
			} else {
				Log.i("ServiceNoticeUpdateActivity", "show progress");
				// The task is still running, so the progress dialog is shown again after onPause
				// dismissed it.
				showDialog(PROGRESS_DIALOG);
			}
		} else {
			Log.i("ServiceNoticeUpdateActivity", "show alert 2");
			
			// No task means no mobile record was found; ALERT_DIALOG then appears only if a result
			// was restored.
			showDialog(ALERT_DIALOG);
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i("ServiceNoticeUpdateActivity", "onPause");
		// Dismissing here keeps dialogs from outliving the window; onResume shows the right one
		// again.
		dismissDialogs();
		super.onPause();
	}
	
	private void dismissDialogs() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	private void getServerNotice() {
		
		// With no mobile row the method returns without a task, and the finally block closes the
		// database on every path.
		FileDbAdapter mFda= new FileDbAdapter(this);
		mFda.openReadOnly();
		Cursor mCr= null;
		
		try {
			mCr= mFda.fetchMobile();
			if (mCr.getCount()>0) {
		        startManagingCursor(mCr);
		
		        String[] mParams= new String[2];
		        // The task receives phonenumber then pin as its two parameters.
		        mParams[0]= mCr.getString(mCr.getColumnIndex("phonenumber"));
		        mParams[1]= mCr.getString(mCr.getColumnIndex("pin"));
		        
		        mServerNoticeTask= new ServerNoticeTask();
		        mServerNoticeTask.setServer("https://server.example/mobilenoticelist");
		        mServerNoticeTask.setActivity(this);
		        mServerNoticeTask.setServerNoticeListener(this);
		        showDialog(PROGRESS_DIALOG);
		        mServerNoticeTask.execute(mParams);
		        return;
			}
		}
		finally {
			// The cursor is closed before the database, and the nested finally still closes the
			// database if closing the cursor throws; if fetchMobile threw, only the database is
			// closed.
			if (mCr != null) {
		        try {
		        	stopManagingCursor(mCr);
		        	mCr.close();
		        } finally {
		        	mFda.closeReadOnly();
		        }
			} else {
				mFda.closeReadOnly();
			}
		}
	}
	
	public void updateComplete(ArrayList<String> result) {
		
		dismissDialog(PROGRESS_DIALOG);
		
		// Stored before parsing so onCreateDialog and onSaveInstanceState can read it.
		mArrResult= result;
		JSONObject data= null;
		JSONArray items= null;
		String[] arrItems= null;
		
		// Only a status of "1" is parsed; any other status leaves data null and the activity
		// finishes without showing notices.
		if (result.get(0).equals("1")) {
			try {
				data= new JSONObject(result.get(1));
				items= data.toJSONArray(data.names());
				arrItems= new String[items.length()];
				for (int i=0; i<items.length(); i++) arrItems[i]= items.getString(i);
			} catch (Exception e) {
				data=null;
			}
		}
		
		// For ["1", "{\"n\":\"Maintenance\"}"] data is set and ALERT_DIALOG is built from
		// mArrResult; for ["0", ...] or unparsable text the activity finishes at once.
		if (data != null) {
			showDialog(ALERT_DIALOG);
		} else {
			// The caller gets the same next_back result whether or not notices were shown.
			Intent intent = new Intent();
			intent.putExtra("action", "next_back");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		
	}

}
