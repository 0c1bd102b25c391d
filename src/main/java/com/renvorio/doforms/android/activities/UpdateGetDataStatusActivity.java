/*
 * Runs a background task that updates the status of the record keys passed in the launching
 * intent, then deletes the database row and folders of each record reported as updated. onCreate
 * starts the task through unlockRecords, progressUpdate refreshes the progress dialog, and
 * updateStatusComplete tallies successes and failures into shared counters and the results text.
 * It then shows a summary or finishes. The counters, the pending dialog id and the progress
 * survive rotation through the saved bundle. A still-running task is handed to the new instance
 * through onRetainNonConfigurationInstance. The caller gets the number of deleted records in the
 * "totalcount" extra.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Updates the status of get data records, then deletes the records and their
 * folders.
 */
public class UpdateGetDataStatusActivity extends doFormsActivity implements
		UpdateStatusGetDataListener {
	private static final String LOG_TAG = "UpdateGetDataStatusActivity";
	/**
	 * Read by showDialogInPause: while true, a dialog is not shown but its id is parked in
	 * mCurrentDlg for onResume.
	 */
	boolean isPaused = false; // for onPause
	private static final int CANCEL_PROGRESS_DIALOG = 5;
	// Process Uploading Records
	private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
	// Show Results
	private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
	// Alert no internet
	private static final int ALERT_NO_INTERNET_DIALOG = 4;
	// Alert updating record failed
	private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;

	private static final String KEY_CURRENT_DIALOG = "state_dialog";

	/**
	 * Id of a dialog waiting to be shown on resume; 0 means none. It is saved and restored so a
	 * pending dialog also survives rotation.
	 */
	private int mCurrentDlg = 0;

	private ProgressDialog mUnlockRecordProgressDialog;
	private ProgressDialog mCancelProgressDialog;
	private AlertDialog mAlertNoInternetDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mUpdateStatusFailedDialog;

	public static final String KEY_PROGRESSCOUNT = "progresscount";
	private int mProgress = 0;
	private static final String KEY_RESULT_DETAIL = "result_detail";
	/**
	 * Collects one "- name : message" line per failed record. It starts as a lone newline, so a
	 * trimmed empty value means no failures were recorded.
	 */
	private String results = "\n";
	private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
	private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
	private int totalCount = 0;
	private int totalCountSuccess = 0;
	private int totalCountFailed = 0;
	// list of records ID
	private ArrayList<String> selectedInstances;
	private UpdateGetDataStatusTask mGetDataStatusTask;

	private ArrayList<String> mArrResult = null;

	public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
	public static final String KEY_TOTALCOUNT = "totalcount";
	public static final String KEY_INSTANCE_RECORDS = "instancerecord";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(LOG_TAG, "onCreate ");
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.update_getdata_status_layout);
		// set recovered variables
		Intent intent = getIntent();
		// Keys used to look up records with fetchInstanceBySmsKey, both when the task runs and in
		// deleteRecords.
		selectedInstances = intent
				.getStringArrayListExtra(BUNDLE_SELECTED_ITEMS_KEY);

		// After a configuration change the old instance's unfinished task arrives here and is
		// re-attached, so its callbacks reach this activity. The task is started only on a fresh
		// launch; a restore from a bundle without a retained task starts nothing.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof UpdateGetDataStatusTask) {
			mGetDataStatusTask = (UpdateGetDataStatusTask) retained;
			mGetDataStatusTask.setUpdateStatusListener(this);
		} else if (savedInstanceState == null) {
			unlockRecords();
		}
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause");
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		TextView mTitle = (TextView) findViewById(R.id.title_text);
		if (mTitle != null) {
			
			String t = getString(com.obvovan.sdk.lmprinter.R.string.app_name)
					+ " > " + getString(R.string.review_data);
			
			mTitle.setText(CommonUtils.getInstance().getStringByWidth(t,
					mTitle, getWindowManager().getDefaultDisplay().getWidth()));
			
		}

		// Re-attach in case the listener was set while another instance existed.
		if (mGetDataStatusTask != null)
			mGetDataStatusTask.setUpdateStatusListener(this);
		isPaused = false;
		// showDialog here if it should appear now
		if (mCurrentDlg != 0) {
			Log.i(LOG_TAG, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
		}

	}

	/**
	 * Starts the task that updates the status of the selected records
	 */
	private void unlockRecords() {
		// Without a connection no task runs. The no-internet dialog offers closing or deleting the
		// records without updating their status.
		if (CommonUtils.getInstance().isInternetReady(
				UpdateGetDataStatusActivity.this)) {
			showDialog(UPDATE_STATUS_PROGRESS_DIALOG);

			// Total shown as Y in the "record X of Y" progress text.
			this.totalCount = selectedInstances.size();

			mGetDataStatusTask = new UpdateGetDataStatusTask();
			mGetDataStatusTask.setUpdateStatusListener(this);
			mGetDataStatusTask.execute(selectedInstances
					.toArray(new String[selectedInstances.size()]));

		} else {
			showDialog(ALERT_NO_INTERNET_DIALOG);
		}

	}

	@Override
	// save values before screen rotates
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
		outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
		outState.putInt(KEY_TOTALCOUNT, totalCount);
		outState.putString(KEY_RESULT_DETAIL, results);
		outState.putInt(KEY_PROGRESSCOUNT, mProgress);
	}

	@Override
	// recover values after rotates the phone
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
		totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
		totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
		mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		// The counters restored here feed the summary dialog if it is rebuilt after rotation.
		results = savedInstanceState.getString(KEY_RESULT_DETAIL);
		mProgress = savedInstanceState.getInt(KEY_PROGRESSCOUNT);
	}

	/**
	 * Show updating record status
	 */
	@Override
	public void progressUpdate(int progress, int max) {
		// The task may report -1 for either value, and it may call back before the progress dialog
		// exists; both cases are ignored.
		if (progress != -1 && max != -1 && mUnlockRecordProgressDialog != null) {

			mProgress = progress;

			String msg = getString(R.string.update_status_get_data_recordXofY,
					progress, totalCount);

			mUnlockRecordProgressDialog.setMessage(msg);

			Log.i(LOG_TAG, "mInstanceUploaderTask.isCancellable: "
					+ mGetDataStatusTask.isCancellable);

			// The Cancel button is enabled only while the task reports it can be cancelled.
			mUnlockRecordProgressDialog.getButton(
					ProgressDialog.BUTTON_POSITIVE).setEnabled(
					mGetDataStatusTask.isCancellable);

			mUnlockRecordProgressDialog.getButton(
					ProgressDialog.BUTTON_POSITIVE).invalidate();
		}
	}

	@Override
	public void updateStatusComplete(ArrayList<String[]> arrResult) {
		// task is complete
		try {
			Log.i(LOG_TAG, "updateStatusComplete");
			// removeDialog drops the cached dialog instances, so a later showDialog builds fresh
			// ones from the current counters.
			removeDialog(UPDATE_STATUS_PROGRESS_DIALOG);
			removeDialog(CANCEL_PROGRESS_DIALOG);
			mCurrentDlg = 0;

			// The task is done, so it is detached to stop further callbacks reaching this
			// activity.
			if (mGetDataStatusTask != null)
				mGetDataStatusTask.setUpdateStatusListener(null);

			totalCountFailed = 0;
			totalCountSuccess = 0;
			// Y becomes the number of results returned, not the number originally selected.
			totalCount = arrResult.size();
			int size = arrResult.size();

			FileDbAdapter fda = new FileDbAdapter(this);
			fda.open();
			results = "\n";
			try {
				for (int j = 0; j < size; j++) {
					// Each result array holds the record key at [0], the outcome at [1] and, for
					// failures, a message at [2]. A key with no matching row counts as neither
					// success nor failure.
					Cursor c = fda.fetchInstanceBySmsKey(arrResult.get(j)[0]);
					try {
						String FORM_NAME = "";
						String FORM_ID = "";
						if (c.getCount() > 0) {
							FORM_NAME = c.getString(c
									.getColumnIndex("form_name"));
							FORM_ID = c.getString(c
									.getColumnIndex("_id"));

							// result from updateStatus
							if (arrResult.get(j)[1]
									.equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {

								totalCountFailed++;
								results += "- " + FORM_NAME + " : "
										+ arrResult.get(j)[2] + "\n";

							} else {

								totalCountSuccess++;
								// / delete the record file path and sqlite record
								Log.i(LOG_TAG, "delete file with keyid: " + FORM_ID);
								fda.deleteFile(Long.valueOf(FORM_ID));

								// delete the images
								// find the folder of the files
								String pathName = c.getString(c
										.getColumnIndex("path"));
								// The record's folder is its path minus the last segment. For
								// example, "/x/forms/rec1/data.xml" gives "/x/forms/rec1".
								String folderName = pathName.substring(0,
										pathName.lastIndexOf("/"));
								
								Log.i(LOG_TAG, "updateStatusComplete delete folderName: " + folderName);
								// delete folder
								FileUtils.deleteFolder(folderName);
								
								// delete the matching folder in the internal app path
								String modelFilePath = c.getString(c
										.getColumnIndex("path"));
								
								// The same parent folder is removed under the internal app path by
								// swapping the APP_PATH prefix for INTERNAL_APP_PATH. The delete
								// result is only logged.
								String deleteFolderModelFile = new File(modelFilePath).getParent().replace(
										GlobalConstants.APP_PATH,
										GlobalConstants.INTERNAL_APP_PATH);
								
								Log.i(LOG_TAG, "updateStatusComplete: deleteFolder: " + deleteFolderModelFile
										+ ":" + FileUtils.deleteFolder(deleteFolderModelFile));


							}
						}
					} finally {
						c.close();
					}
				}
			} finally {
				fda.close();
			}

			// Any failure shows the summary, deferred if the activity is paused. No matches at all
			// finishes without setting a result. Otherwise the success count is returned to the
			// caller.
			if (totalCountFailed != 0) {
				// show dialog here if the app is not paused. Otherwise,
				// onResume will show the dialog.
				showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
			} else if (totalCountFailed == 0 && totalCountSuccess == 0)
				finish();
			else if (totalCountSuccess != 0)
				// pass the total count to parent activity
				finishWithCount();
		} catch (Exception e1) {

			// Any exception in the loop or the cleanup is only printed. The activity stays open
			// with the progress dialogs already removed.
			e1.printStackTrace();
		}
	}

	/**
	 * Shared by every dialog here so the search key cannot act while a dialog is up.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// Don't propagate the search key (disables search)
				return true;
			}
			return false;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Log.i(LOG_TAG, "onCreateDialog: " + id);
		switch (id) {
		/**
		 * Update status failed
		 */
		case ALERT_UPDATE_STATUS_FAILED_DIALOG:
			dialog = createUpdateStatusFailedDialog();
			break;
		/**
		 * Inform the number of successful and failed records
		 */
		case UPDATE_STATUS_INFORM_DIALOG:
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog
					.setTitle(getString(R.string.update_status_get_data_result));
			String msg = "";
			// Picks a message from the success/failure mix. If both counts are zero, the message
			// stays empty.
			if (totalCountSuccess > 0 && totalCountFailed > 0) {
				msg = getString(
						R.string.update_status_get_data_uccessful_and_failed,
						totalCountSuccess, totalCount, totalCountFailed,
						totalCount);
			} else if (totalCountSuccess > 0 && totalCountFailed == 0) {
				msg = getString(R.string.update_status_get_data_all_successful,
						totalCountSuccess, totalCount);
			} else if (totalCountSuccess == 0 && totalCountFailed > 0) {
				msg = getString(R.string.update_status_get_data_some_failed,
						totalCountFailed, totalCount);
			}

			if (!results.trim().equals("")) {
				msg += getString(R.string.error_details) + results;
			}
			mInformDialog.setMessage(msg);

			DialogInterface.OnClickListener informInfoListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {

					finishWithCount();
				}
			};
			mInformDialog.setButton(getString(R.string.ok), informInfoListener);
			// The extra button appears only when something failed. It deletes every selected
			// record still found in the database and reports that number as the success count.
			if (totalCountFailed > 0) {
				mInformDialog.setButton2(
						getString(R.string.delete_without_update_status),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								totalCountSuccess = deleteRecords();
								finishWithCount();
							}
						});
			}
			// Not cancelable, so the dialog can only be left through its buttons, each of which
			// finishes the activity.
			mInformDialog.setCancelable(false);
			mInformDialog.setOnKeyListener(onKeyDialog);

			return mInformDialog;
		case UPDATE_STATUS_PROGRESS_DIALOG:
			dialog = createLoadRecordProgressDialog();
			break;
		case ALERT_NO_INTERNET_DIALOG:
			dialog = createNoInternetDialog();
			break;
		case CANCEL_PROGRESS_DIALOG:
			mCancelProgressDialog = new ProgressDialog(this);
			mCancelProgressDialog.setMessage("Cancelling...");
			mCancelProgressDialog.setIndeterminate(true);
			mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCancelProgressDialog.setCancelable(false);
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
			dialog = mCancelProgressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Sets RESULT_OK with the success count under "totalcount", the same text as KEY_TOTALCOUNT.
	 */
	private void finishWithCount() {

		// pass the total records count to parent activity
		Intent i = new Intent();
		i.putExtra("totalcount", totalCountSuccess);
		setResult(RESULT_OK, i);
		finish();
	}


	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			finish();
		}
	};

	/**
	 * Show a dialog. If the app is paused, define the dialog id in order that
	 * onResume will show the dialog.
	 * 
	 * @param id
	 */
	private void showDialogInPause(int id) {
		// The pending id is cleared first, so at most one deferred dialog is remembered.
		mCurrentDlg = 0;
		if (isPaused == false) {
			showDialog(id);
		} else {
			mCurrentDlg = id;
		}

	}

	/**
	 * Only an unfinished task is passed on; a finished one has nothing left to report.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(LOG_TAG, "onRetainNonConfigurationInstance");
		// pass the running task to the new instance
		if (mGetDataStatusTask != null
				&& mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED)
			return mGetDataStatusTask;
		else
			return null;
	}

	/**
	 * The Close button finishes without a result. The second button deletes the selected records
	 * locally and returns their count.
	 */
	private Dialog createNoInternetDialog() {
		View view = View.inflate(this, R.layout.no_internet_dialog, null);

		((ImageView) view.findViewById(com.obvovan.sdk.lmprinter.R.id.image))
				.setImageResource(android.R.drawable.ic_dialog_info);
		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();

		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(view);

		((TextView) view.findViewById(android.support.v4.R.id.text))
				.setText(getString(R.string.update_status_get_data_no_internet_msg));

		mAlertNoInternetDialog.setButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		mAlertNoInternetDialog.setButton2(
				getString(R.string.delete_without_update_status),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						totalCountSuccess = deleteRecords();
						finishWithCount();
					}
				});

		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);
		return mAlertNoInternetDialog;

	}

	/**
	 * Builds the dialog from mArrResult, where [0] is a failure code and [1], when present, a
	 * message that overrides the code's text. It returns null while mArrResult is null.
	 */
	private Dialog createUpdateStatusFailedDialog() {
		if (mArrResult == null)
			return null;
		String failedType = mArrResult.get(0);
		mUpdateStatusFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateStatusFailedDialog
				.setTitle(getString(R.string.update_status_get_data_failed));

		// The positive (Cancel) button finishes the activity; the negative (Retry) button runs
		// unlockRecords again.
		DialogInterface.OnClickListener informInfoListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					unlockRecords();
					break;
				}
			}
		};

		mUpdateStatusFailedDialog.setButton(getString(R.string.cancel),
				informInfoListener);
		// A present message and codes "0" and "2" add Retry. Codes "4", "6", "7" and "8" only set
		// a message, and any other code leaves the message empty.
		if (mArrResult.size() > 1) {
			String serverMessage = mArrResult.get(1);
			mUpdateStatusFailedDialog.setMessage(serverMessage);
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry),
					informInfoListener);

		} else if ("0".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry),
					informInfoListener);
		} else if ("2".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry),
					informInfoListener);
		} else if ("4".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.out_of_memory));
		} else if ("6".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.account_changed));
		} else if ("7".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.sd_card_full));
		} else if ("8".equals(failedType)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.update_status_get_data_failed));
		}
		return mUpdateStatusFailedDialog;
	}

	/**
	 * Display a progress dialog
	 * 
	 * @return dialog
	 */
	private Dialog createLoadRecordProgressDialog() {
		Log.i(LOG_TAG, "createLoadRecordProgressDialog totalCount:"
				+ totalCount);
		mUnlockRecordProgressDialog = new ProgressDialog(this);

		mUnlockRecordProgressDialog
				.setTitle(getString(R.string.update_status_get_data_updating_record));

		// After rotation the rebuilt dialog resumes at the saved position instead of "please
		// wait". For example, mProgress 3 with totalCount 10 gives "record 3 of 10".
		if (mProgress != 0) {
			String msg = getString(
					R.string.update_status_get_data_recordXofY, mProgress,
					totalCount);

			mUnlockRecordProgressDialog.setMessage(msg);
		} else {
			mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
		}

		mUnlockRecordProgressDialog.setIndeterminate(true);
		mUnlockRecordProgressDialog.setCancelable(false);
		mUnlockRecordProgressDialog.setButton(
				ProgressDialog.BUTTON_POSITIVE,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel(true) may interrupt the task's thread. The "Cancelling..."
						// spinner stays up until updateStatusComplete removes it.
						if (mGetDataStatusTask != null) {
							mGetDataStatusTask.cancel(true);
							showDialog(CANCEL_PROGRESS_DIALOG);
						}

					}
				});

		mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);

		return mUnlockRecordProgressDialog;
	}
	
	/**
	 * Deletes records in sqlite and its associated images
	 * @return total number of deleted records
	 */
	private int deleteRecords() {

		// Counts a record only when deleteFile reports success, and removes its folders only in
		// that case. Keys with no row are skipped.
		int result = 0;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open(); // open the database
		try {
			for (String keyId : selectedInstances) {
				Cursor cursor = fda.fetchInstanceBySmsKey(keyId);
				try {

					if (cursor.getCount() > 0) {
						String FORM_ID = (cursor.getString(cursor
								.getColumnIndex("_id")));
						Log.i(LOG_TAG, "deleteRecords delete file with keyid: " + FORM_ID);
						boolean success = fda.deleteFile(Long.valueOf(FORM_ID));
						if (success) {
							result++;
							// delete the folder's image
							String pathName = cursor.getString(cursor
									.getColumnIndex("path"));
							// Same folder rule as in updateStatusComplete: the path up to its last
							// slash.
							String folderName = pathName.substring(0,
									pathName.lastIndexOf("/"));
							Log.i(LOG_TAG, "deleteRecords delete folderName: " + folderName);
							// delete folder
							FileUtils.deleteFolder(folderName);
							
							// delete the matching folder in the internal app path
							String modelFilePath = cursor.getString(cursor
									.getColumnIndex("path"));
							
							
							// The mirror folder is found by swapping APP_PATH for
							// INTERNAL_APP_PATH in the parent directory. The delete result is only
							// logged.
							String deleteFolderModelFile = new File(modelFilePath).getParent().replace(
									GlobalConstants.APP_PATH,
									GlobalConstants.INTERNAL_APP_PATH);
							
							Log.i(LOG_TAG, "deleteRecords: deleteFolder: " + deleteFolderModelFile
									+ ":" + FileUtils.deleteFolder(deleteFolderModelFile));
							
						}

					}

				} finally {
					cursor.close();
				}
			}

		} finally {
			fda.close();
		}

		return result;
	}
}
