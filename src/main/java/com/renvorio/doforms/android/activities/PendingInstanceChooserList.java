/*
 * Shows the pending form records from the local file database in a multi-choice list and lets the
 * user send, delete or unlock the checked ones. The selection lives in mSelected as key ids:
 * refreshView rebuilds the adapter from the database, and refreshItemsChecked reapplies mSelected
 * to the rows and buttons, so the two are called together after each change. Deleting runs
 * DeleteRecordsTask on checked records with no record key, then passes the still-checked records
 * that have one to UpdateGetDataStatusActivity. Unlocking runs UnlockRecordsTask, while
 * UpdateGetDataStatusTask is kept across configuration changes and reports back through
 * progressUpdate and updateStatusComplete. mCurrentDlg records which managed dialog is open so
 * that onResume and saved state can show it again.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.activities.InstanceUploaderTabs;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Lists the pending records and lets the user send, delete or unlock them.
 */
public class PendingInstanceChooserList extends ListActivity implements
		UpdateStatusGetDataListener {
	private static final String logTag = "PendingInstanceChooserList";
	/**
	 * Set in onPause and cleared at the end of onResume; showDialogInPause reads it to store a
	 * dialog id in mCurrentDlg instead of showing the dialog while the activity is paused.
	 */
	boolean isPaused = false;

	/**
	 * Key ids of the checked records and the only record of the selection; list rows are
	 * re-checked from it by refreshItemsChecked, it is saved as a string array across recreation,
	 * and the background tasks remove ids as they handle them.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();

	private FormInstanceAdapter mInstances;
	/**
	 * Rebuilt on every refreshView; the adapter is given this list, and arrFormInstanceOrg is
	 * filled with the same FormInstance objects in database order.
	 */
	List<FormInstance> arrFormInstance;
	List<FormInstance> arrFormInstanceOrg;

	/**
	 * True keeps the createdate ascending order of the query, and refreshView then skips sorting;
	 * false makes refreshView call sort, which orders the adapter with Collections.reverseOrder().
	 */
	boolean mSort = true;
	/**
	 * Passed to the adapter's filter on every refreshView and written to saved state under
	 * CONDITION_KEY.
	 */
	String mCondition = "";
	/**
	 * Id of the managed dialog that is showing or waiting to be shown, with 0 meaning none;
	 * onCreateDialog sets it, dialog buttons and completion callbacks clear it, and onResume shows
	 * it again when non-zero.
	 */
	private int mCurrentDlg = 0;

	private ProgressDialog mDeleteRecordProgressDialog;
	private ProgressDialog mUnlockRecordProgressDialog;
	private UpdateGetDataStatusTask mGetDataStatusTask;
	private AlertDialog mAlertDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mUpdateStatusFailedDialog;

	/**
	 * Last progress value reported by the update task; when non-zero, a rebuilt progress dialog
	 * shows the record X of Y message instead of please-wait.
	 */
	private int mProgress = 0;
	/**
	 * Starts as a single newline; updateStatusComplete appends one "- name : message" line per
	 * failed record, and the inform dialog adds error details only when the trimmed text is
	 * non-empty.
	 */
	private String results = "\n";
	/**
	 * Shared by several flows: the number of record keys sent for a status update, the number of
	 * results received, and the number of files deleted by DeleteRecordsTask plus those reported
	 * by UpdateGetDataStatusActivity.
	 */
	private int totalCount = 0;
	private int totalCountSuccess = 0;
	private int totalCountFailed = 0;
	private String updatedProgress = "";
	/**
	 * createUpdateStatusFailedDialog returns null while this is null; otherwise element 0 holds a
	 * status code and an optional element 1 holds a message.
	 */
	private ArrayList<String> mArrResult = null;
	private ArrayList<String> selectedInstances;
	private Toast customToast;
	/**
	 * Record tapped in the list; when non-null, stopSending unlocks only this record instead of
	 * the checked set.
	 */
	FormInstance mItem = null;
	/**
	 * Saved and restored so that onRestoreInstanceState can find mItem again at this list
	 * position; -1 means no position.
	 */
	int mPosition = -1;

	public static final String CONDITION_KEY = "condition";
	private static final String SORT_STATE_KEY = "sort state";
	public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
	private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
	private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
	private static final String KEY_CURRENT_DIALOG = "state_dialog";
	private static final String KEY_RESULT_DETAIL = "result_detail";
	private static final String KEY_UPDATE_PROGRESS = "updatedprogress";
	private static final String KEY_SELECTED_INSTANCE = "selectedinstance";
	private static final String KEY_SELECTED_POSITION = "selectedPostion";

	public static final String KEY_INSTANCE_RECORDS = "instancerecord";
	public static final String ARRAY_RECORD_KEY = "array record";
	public static final String KEY_TOTALCOUNT = "totalcount";

	/**
	 * Request codes for startActivityForResult; INSTANCE_UPLOADER has no case in the switch of
	 * onActivityResult, so only a cancelled result from the uploader has any effect.
	 */
	private static final int INSTANCE_UPLOADER = 0;
	private static final int SEARCH_ACTIVITY = 1;
	private static final int UPDATE_GETDATA_STATUS_ACTIVITY = 2;
	/**
	 * Managed dialog ids for showDialog and onCreateDialog; they start at 1 because mCurrentDlg
	 * uses 0 for no dialog.
	 */
	private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
	private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;
	private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
	private static final int UNLOCK_CONFIRM_DIALOG = 4;
	private static final int DELETE_CONFIRM_DIALOG = 5;
	private static final int DELETE_PROGRESS_DIALOG = 6;
	private static final int UNCLOCK_PROGRESS_DIALOG = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate: ");
		super.onCreate(savedInstanceState);
		// Picks up the task returned by onRetainNonConfigurationInstance, so a rotation during a
		// status update keeps the same running task; onResume attaches this instance as its
		// listener.
		Object data = getLastNonConfigurationInstance();
		if (data instanceof UpdateGetDataStatusTask) {
			mGetDataStatusTask = (UpdateGetDataStatusTask) data;
		}

		if (CommonUtils.getInstance().isLargeScreen(this))
			setContentView(R.layout.pending_chooser_list_layout);
		else
			setContentView(R.layout.pending_chooser_list_layout);

		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		emptyText.setText(getString(R.string.no_items_display));
		loadButtons();

		// Selection and sort direction are restored before refreshView so the first build uses the
		// saved sort; rows are checked from mSelected later, in onResume.
		if (savedInstanceState != null) {
			mSort = savedInstanceState.getBoolean(SORT_STATE_KEY);

			mSelected.clear();
			String[] selectedArray = savedInstanceState
					.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
			// onSaveInstanceState writes this key on every save, so a bundle saved by this
			// activity carries the array.
			for (int i = 0; i < selectedArray.length; i++)
				mSelected.add(selectedArray[i]);

		}

		CustomLayoutUtils.getInstance().setWallpaper(this);
		refreshView();
		customToast = new Toast(this);
		// Lets the send service trigger a list refresh; it is unregistered in onDestroy, pairing
		// the registration with the life of the activity.
		registerReceiver(broadcastSendDataReceiver, new IntentFilter(
				"com.renvorio.doforms.android.services.send.displayevent"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancel still reports deletions counted earlier: when DeleteRecordsTask deleted files
		// and then handed the remaining records to UpdateGetDataStatusActivity, totalCount keeps
		// the local count and that is what the toast shows.
		if (resultCode == RESULT_CANCELED) {
			if (totalCount > 0) {
				mSelected.clear();
				refreshView();
				refreshItemsChecked();
				updateParentCountTabs();
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.file_deleted_many_ok, totalCount),
						Toast.LENGTH_SHORT).show();

			}
			return;
		}

		switch (requestCode) {
			case SEARCH_ACTIVITY:
				// Passes the search result to the parent activity and closes this list.
				getParent().setResult(RESULT_OK, intent);
				finish();
				break;
			case UPDATE_GETDATA_STATUS_ACTIVITY:
				mSelected.clear();
				refreshView();
				refreshItemsChecked();
				updateParentCountTabs();
				// Adds the count returned by UpdateGetDataStatusActivity to the files already
				// deleted locally; for example 2 deleted here plus 3 reported gives a toast for 5.
				totalCount += intent.getIntExtra(KEY_TOTALCOUNT, 0);
				if (totalCount > 0)
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.file_deleted_many_ok, totalCount),
							Toast.LENGTH_SHORT).show();

				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title is set only when the layout contains a title_text view.
		TextView temp = (TextView) findViewById(R.id.title_text);
		if (temp != null) {
			String text = getString(R.string.review_data) + " > "
					+ getString(R.string.search_title) + " > "
					+ getString(R.string.get_data_search_results);
			CommonUtils.getInstance().setdoFormsTitle(this, text);
		}
		// attach this listInstance to the update task so that it can inform
		// us when things are complete...
		if (mGetDataStatusTask != null)
			mGetDataStatusTask.setUpdateStatusListener(this);
		refreshView();
		isPaused = false;
		// Shows again a dialog that was open before recreation or was deferred by
		// showDialogInPause while paused.
		if (mCurrentDlg != 0) {
			Log.i(logTag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
		}
		refreshItemsChecked();
		if (getParent() instanceof InstanceUploaderTabs)
			((InstanceUploaderTabs) getParent()).updateTabs();
	}

	/**
	 * Reads the pending files for the intent's status ordered by createdate ascending, wraps each
	 * row in a FormInstance labelled by its form name, installs a new adapter with row click and
	 * checkbox listeners, and applies the filter and sort. Row check marks are not set here, so
	 * callers follow it with refreshItemsChecked.
	 */
	private void refreshView() {
		Cursor c = null;
		FileDbAdapter uda = null;
		try {
			Intent intent = getIntent();
			String type = intent.getStringExtra("type");
			String status = intent.getStringExtra("status");
			String sortOrder = "createdate ASC";
			uda = new FileDbAdapter(this);
			uda.openReadOnly();
			c = uda.fetchPendingFiles(status, sortOrder);
			// The cursor is managed only while rows are read and released by stopManagingCursor
			// before the finally block closes it, so the activity does not keep a closed cursor
			// under management.
			startManagingCursor(c);

			arrFormInstance = new ArrayList<FormInstance>();
			arrFormInstanceOrg = new ArrayList<FormInstance>();

			// No moveToFirst is called, so rows are read from wherever fetchPendingFiles leaves
			// the cursor.
			while (!c.isAfterLast()) {
				FormInstance fi = new FormInstance();

				fi.setDataByCursor(c, new String[] { "form_name",
						"createdate" });
				fi.setViewData(fi.getFormName());
				// Each row starts unchecked; refreshItemsChecked later sets this flag from
				// mSelected.
				fi.setObjectViewData(new Boolean(false));

				arrFormInstance.add(fi);
				arrFormInstanceOrg.add(fi);

				c.moveToNext();
			}

			stopManagingCursor(c);

			mInstances = new FormInstanceAdapter(this,
					R.layout.two_item_multiple_choice2,
					R.id.text1,
					arrFormInstance);

			setListAdapter(mInstances);
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			getListView().setItemsCanFocus(true);
			// The filter runs after the adapter is set, so the new list is filtered with the
			// current mCondition.
			mInstances.getFilter().filter(mCondition);

			mInstances.setOnItemClickListener(mOnListItemClickListener);
			mInstances
					.setOnCheckBoxItemClickListener(mOnListCheckboxClickListener);

			if (!mSort)
				sort();
		} finally {
			// The nested finally closes the database adapter even if closing the cursor throws.
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (uda != null)
					uda.closeReadOnly();
			}
		}
	}

	/**
	 * Sends only the checked records that have a non-empty record key to UpdateGetDataStatusTask,
	 * and sets totalCount to that count for the progress messages. The task calls back into
	 * progressUpdate and updateStatusComplete; this is reached from the retry button of the failed
	 * dialog.
	 */
	private void unlockRecords() {
		showDialog(UPDATE_STATUS_PROGRESS_DIALOG);
		selectedInstances = new ArrayList<String>();
		ListView listview = getListView();
		for (int i = 0; i < listview.getCount(); i++) {
			FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
			if (mSelected.contains(fi.getKeyId())) {
				if (!fi.getRecordKey().equals(""))
					selectedInstances.add(fi.getRecordKey());
			}
		}
		totalCount = selectedInstances.size();
		mGetDataStatusTask = new UpdateGetDataStatusTask();
		mGetDataStatusTask.setUpdateStatusListener(this);
		mGetDataStatusTask.execute(selectedInstances
				.toArray(new String[selectedInstances.size()]));
	}

	// sort the list
	private void sort() {
		// Ascending passes a null comparator and descending passes Collections.reverseOrder(); row
		// positions change either way, so the check marks are reapplied afterwards.
		if (mSort)
			mInstances.sort(null);
		else {
			Comparator reverseComparator = Collections.reverseOrder();
			mInstances.sort(reverseComparator);
		}
		refreshItemsChecked();
	}

	/**
	 * Reuses the single customToast, cancelling any message still on screen so a new one replaces
	 * it, and shows a centred custom layout.
	 */
	private void showCustomToast(String message) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_view, null);

		// set a message
		TextView text = (TextView) layout.findViewById(com.obvovan.sdk.lmprinter.R.id.message);
		text.setText(message);

		// show the toast
		if (customToast != null) {
			customToast.cancel();
		}
		customToast.setView(layout);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

	/**
	 * Save current state of app to android passed Bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serial number of the selected items when click MultipleChoice
		String[] selectedArray = new String[mSelected.size()];
		for (int i = 0; i < mSelected.size(); i++)
			selectedArray[i] = mSelected.get(i);

		outState.putStringArray(BUNDLE_SELECTED_ITEMS_KEY, selectedArray);
		outState.putBoolean(SORT_STATE_KEY, mSort);
		outState.putString(CONDITION_KEY, mCondition);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
		outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
		outState.putInt(KEY_TOTALCOUNT, totalCount);
		outState.putString(KEY_RESULT_DETAIL, results);
		outState.putString(KEY_UPDATE_PROGRESS, updatedProgress);
		outState.putStringArrayList(KEY_SELECTED_INSTANCE, selectedInstances);
		outState.putInt(KEY_SELECTED_POSITION, mPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(logTag, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		// Counts and result text are restored so a rebuilt inform dialog shows the same numbers
		// and details.
		totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
		totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
		totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
		// Restored before onResume runs, which then shows the recorded dialog again.
		mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		results = savedInstanceState.getString(KEY_RESULT_DETAIL);
		mPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
		ListView listview = getListView();
		// A position outside the current list leaves mItem null.
		if (mPosition > -1 && mPosition < listview.getCount())
			mItem = (FormInstance) listview.getItemAtPosition(mPosition);

		String[] selectedArray = savedInstanceState
				.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
		// onCreate may already have restored the selection
		mSelected.clear();
		for (int i = 0; i < selectedArray.length; i++)
			mSelected.add(selectedArray[i]);
	}

	@Override
	public void progressUpdate(int progress, int max) {
		// A value of -1 for either argument means there is no progress to show.
		if ((progress == -1) || (max == -1))
			return;
		// Updates only when the progress dialog exists; for example progress 2 with totalCount 5
		// gives the record 2 of 5 message, and the Cancel button is enabled only while the task
		// reports isCancellable.
		if (mUnlockRecordProgressDialog != null) {
			mProgress = progress;
			String message = getString(
					R.string.update_status_get_data_recordXofY,
					progress, totalCount);
			mUnlockRecordProgressDialog.setMessage(message);
			Log.i("InstanceUploaderActivity", "mInstanceUploaderTask.isCancellable: "
					+ mGetDataStatusTask.isCancellable);
			mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(mGetDataStatusTask.isCancellable);
			mUnlockRecordProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.invalidate();
		}

	}

	@Override
	public void updateStatusComplete(final ArrayList<String[]> result) {

		// Each result entry holds a record key at index 0, an action at index 1 and a message at
		// index 2. Failures add a line to results, and successes delete the local file and then
		// orphaned forms and instances. A key with no local record is counted in totalCount but in
		// neither success nor failure; for example 3 results with 1 failed, 1 ok and 1 missing
		// give 3, 1 and 1.
		Log.i(logTag, "updateStatusComplete");
		FileDbAdapter uda = null;
		try {
			// The progress dialog is removed and the listener detached first, so no later task
			// callback reaches this activity.
			removeDialog(UPDATE_STATUS_PROGRESS_DIALOG);
			mCurrentDlg = 0;
			if (mGetDataStatusTask != null)
				mGetDataStatusTask.setUpdateStatusListener(null);

			totalCountFailed = 0;
			totalCountSuccess = 0;
			String strFormName = "";
			String strKeyId = "";
			totalCount = result.size();
			int size = result.size();
			uda = new FileDbAdapter(this);
			uda.open();
			results = "\n";
			for (int i = 0; i < size; i++) {
				Cursor cursor = uda.fetchInstanceBySmsKey(result.get(i)[0]);
				try {
					if (cursor.getCount() > 0) {
						strFormName = cursor.getString(cursor
								.getColumnIndex("form_name"));
						strKeyId = cursor.getString(cursor
								.getColumnIndex("_id"));
						if (result.get(i)[1]
								.equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {
							// formname: update message
							totalCountFailed = totalCountFailed + 1;
							results = results + "- " + strFormName + " : "
									+ result.get(i)[2] + "\n";
						} else {
							totalCountSuccess = totalCountSuccess + 1;

							Log.i(logTag, "delete file with keyid: " + strKeyId);
							uda.deleteFile(Long.valueOf(strKeyId));
							uda.removeOrphanForms();
							uda.removeOrphanInstances();

						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

			}

			// The inform dialog appears only when at least one record matched; it is removed first
			// so onCreateDialog builds it again with the new counts instead of reusing the cached
			// one.
			if ((totalCountFailed != 0) || (totalCountSuccess != 0)) {
				removeDialog(UPDATE_STATUS_INFORM_DIALOG);
				showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
			}
		} catch (Exception e) {
			// Errors are printed, and the database is closed in finally whatever happens.
			e.printStackTrace();
		} finally {
			if (uda != null) {
				uda.close();
			}
		}
	}

	private void updateParentCountTabs() {
		if (getParent() instanceof InstanceUploaderTabs)
			((InstanceUploaderTabs) getParent()).updateTabs();
	}

	/**
	 * Shared by dialogs that only need to close themselves.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * A yes answer unlocks mItem, or the checked records when mItem is null; a no answer clears
	 * mItem so a later stop-sending action uses the checked set.
	 */
	private AlertDialog createUnlockDialog() {

		mAlertDialog = new AlertDialog.Builder(getContext()).create();
		mAlertDialog.setMessage(getString(R.string.remove_pending_flag_confirm_msg));

		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				// The dialog is removed rather than dismissed, so the next showDialog builds it
				// again.
				removeDialog(UNLOCK_CONFIRM_DIALOG);
				mCurrentDlg = 0;

				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: // yes
						stopSending();
						break;
					case DialogInterface.BUTTON_NEGATIVE: // no
						mItem = null;
						break;
				}
			}
		};

		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);
		return mAlertDialog;

	}

	/**
	 * The positive button, labelled cancel, finishes the activity, and the negative button,
	 * labelled retry, runs unlockRecords again. Retry is offered only when a message is present or
	 * the status code is "0" or "2"; other codes get a fixed message and no retry.
	 */
	private Dialog createUpdateStatusFailedDialog() {

		String statusCode = null;
		if (mArrResult == null)
			return null;
		statusCode = mArrResult.get(0);

		mUpdateStatusFailedDialog = new AlertDialog.Builder(getContext()).create();
		mUpdateStatusFailedDialog.setTitle(getString(R.string.update_status_get_data_failed));

		DialogInterface.OnClickListener dialogIgnoreListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {

				mCurrentDlg = 0;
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
		mUpdateStatusFailedDialog.setButton(getString(R.string.cancel), dialogIgnoreListener);
		// A second element wins over the status code and is shown as the message as it is.
		if (mArrResult.size() > 1) {
			mUpdateStatusFailedDialog.setMessage(mArrResult.get(1));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogIgnoreListener);
		} else if ("0".equals(statusCode)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogIgnoreListener);
		} else if ("2".equals(statusCode)) {
			mUpdateStatusFailedDialog
					.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), dialogIgnoreListener);
		} else if ("4".equals(statusCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.out_of_memory));
		} else if ("6".equals(statusCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.account_changed));
		} else if ("7".equals(statusCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.sd_card_full));
		} else if ("8".equals(statusCode)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_failed));
		}

		return mUpdateStatusFailedDialog;
	}

	/**
	 * Indeterminate, non-cancelable progress for the status update; its Cancel button clears
	 * mCurrentDlg and cancels the task with interruption.
	 */
	private Dialog createLoadRecordProgressDialog() {
		Log.i(logTag, "createLoadRecordProgressDialog totalCount:" + totalCount);
		mUnlockRecordProgressDialog = new ProgressDialog(getContext());
		mUnlockRecordProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));

		// After recreation mProgress still holds the last reported value, so the dialog resumes
		// with the record count.
		if (mProgress != 0) {
			String message = getString(R.string.update_status_get_data_recordXofY, mProgress,
					totalCount);

			mUnlockRecordProgressDialog.setMessage(message);
		} else {
			mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
		}

		mUnlockRecordProgressDialog.setIndeterminate(true);
		mUnlockRecordProgressDialog.setCancelable(false);
		mUnlockRecordProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCurrentDlg = 0;
						if (mGetDataStatusTask != null)
							mGetDataStatusTask.cancel(true);
					}
				});
		// Keeps the search key from closing or affecting this dialog.
		mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);
		return mUnlockRecordProgressDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog: " + id);
		// Set before the switch so any managed dialog being built is recorded for onResume and
		// saved state.
		mCurrentDlg = id;
		switch (id) {
			case UPDATE_STATUS_INFORM_DIALOG:

				mInformDialog = new AlertDialog.Builder(getContext()).create();
				mInformDialog.setTitle(getString(R.string.update_status_get_data_result));

				String title = "";
				// The title is chosen from the counts: both above zero gives the mixed message
				// with four arguments, only successes gives the all-successful message, and only
				// failures gives the failed message. Both at zero leaves the title empty, a case
				// updateStatusComplete does not show.
				if (totalCountSuccess > 0 && totalCountFailed > 0) {
					title = getString(R.string.update_status_get_data_uccessful_and_failed,
							totalCountSuccess,
							totalCount,
							totalCountFailed,
							totalCount);
				} else {

					if (totalCountSuccess > 0 && totalCountFailed == 0) {
						title = getString(R.string.update_status_get_data_all_successful,
								totalCountSuccess,
								totalCount);
					} else if (totalCountSuccess == 0 && totalCountFailed > 0) {
						title = getString(R.string.update_status_get_data_some_failed,
								totalCountFailed,
								totalCount);
					}
				}

				String resultDetail = "";

				// results starts as a newline, so trimming turns an untouched value into the empty
				// string and no error details are added.
				if (!results.trim().equals(""))
					resultDetail = title + getString(R.string.error_details)
							+ results;
				else
					resultDetail = title;

				mInformDialog.setMessage(resultDetail);

				DialogInterface.OnClickListener informListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK clears the selection, rebuilds the list and resets the counters and
						// detail text so the next run starts from zero.
						mCurrentDlg = 0;
						mSelected.clear();
						refreshView();
						refreshItemsChecked();
						totalCountFailed = 0;
						totalCountSuccess = 0;
						results = "\n";
						updateParentCountTabs();
					}
				};
				mInformDialog.setButton(getString(R.string.ok), informListener);
				mInformDialog.setCancelable(false);
				mInformDialog.setOnKeyListener(onKeyDialog);
				return mInformDialog;

			case ALERT_UPDATE_STATUS_FAILED_DIALOG:

				return createUpdateStatusFailedDialog();

			case UPDATE_STATUS_PROGRESS_DIALOG:

				return createLoadRecordProgressDialog();

			case UNLOCK_CONFIRM_DIALOG:

				return createUnlockDialog();
			case DELETE_CONFIRM_DIALOG:

				return createDeleteDialog();
			case DELETE_PROGRESS_DIALOG:
				return createDeleteRecordProgressDialog();
			case UNCLOCK_PROGRESS_DIALOG:
				return createUnlockRecordProgressDialog();
		}
		return null;
	}

	/**
	 * Dialogs are built on the parent activity when this list runs inside one, such as the
	 * uploader tabs.
	 */
	private Context getContext() {
		if (getParent() != null)
			return getParent();
		else
			return this;
	}

	/**
	 * A row tap looks up the record's type in the database on the UI thread; locked records show a
	 * toast, and others ask for unlock confirmation with mItem set to that row.
	 */
	OnListItemClickListener mOnListItemClickListener = new OnListItemClickListener() {

		@Override
		public void onItemClick(View v, FormInstance fi) {
			mItem = fi;
			Log.d(logTag, "onListItemClick");
			if (isLocked(mItem))
				showCustomToast(getString(R.string.pending_locked_msg));
			else
				showDialog(UNLOCK_CONFIRM_DIALOG); // ask for confirmation dialog
		}
	};

	OnListItemClickListener mOnListCheckboxClickListener = new OnListItemClickListener() {
		@Override
		public void onItemClick(View v, FormInstance fi) {
			// Toggles the row's key id in mSelected, so a second tap on the same checkbox removes
			// it.
			if (mSelected.contains(fi.getKeyId())) {
				mSelected.remove(fi.getKeyId());
			} else {
				mSelected.add(fi.getKeyId());
			}
			ListView listview = getListView();
			if (v instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) v;
				// The checkbox tag holds the row position as an Integer, which keeps the list's
				// checked state in step with the box.
				listview.setItemChecked(((Integer) checkBox.getTag()), checkBox.isChecked());
			}
			refreshActionButtons();
		}

	};

	/**
	 * Clears mCurrentDlg, then either shows the dialog now or, while paused, stores its id so
	 * onResume shows it.
	 */
	private void showDialogInPause(int id) {
		mCurrentDlg = 0;
		Log.i(logTag, "showDialogInPause: isPaused " + isPaused + " id = " + id);
		if (!isPaused)
			showDialog(id);
		else
			mCurrentDlg = id;

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(logTag, "onRetainNonConfigurationInstance");
		// Only a task that has not finished is carried over to the next instance.
		if (mGetDataStatusTask != null
				&& mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
			return mGetDataStatusTask;
		}
		return null;
	}

	private BroadcastReceiver broadcastSendDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(logTag, "broadcastSendDataReceiver");
			// Each send event rebuilds the list and its checks and refreshes the parent tab
			// counts.
			refreshView();
			refreshItemsChecked();
			if (getParent() instanceof InstanceUploaderTabs)
				((InstanceUploaderTabs) getParent()).updateTabs();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastSendDataReceiver);
		super.onDestroy();
	}

	/**
	 * A record is locked when its type column equals "pending_locked", ignoring case; a missing
	 * row or any query error gives false.
	 */
	private boolean isLocked(FormInstance item) {
		Log.d(logTag, "isLocked");
		boolean isLocked = false;

		FileDbAdapter uda = new FileDbAdapter(this);
		uda.openReadOnly();
		try {
			Cursor cursor = null;
			try {
				String type = "";
				cursor = uda.fetchInstanceByID(item.getKeyId());
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					type = cursor.getString(cursor.getColumnIndex("type"));
					Log.d(logTag, "isLocked.Type " + type);
					if (type.equalsIgnoreCase("pending_locked"))
						isLocked = true;

				}
			} catch (Exception e) {
				Log.d(logTag, "isLocked.Error " + e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} finally {
			uda.closeReadOnly();
		}
		Log.d(logTag, "isLocked: " + isLocked);
		return isLocked;
	}

	private void stopSending() {
		try {
			List<FormInstance>
					selectedFormIntances = new ArrayList<FormInstance>();
			// A tapped record takes priority; otherwise every checked row in the list is
			// collected.
			if (mItem != null) {
				selectedFormIntances.add(mItem);

			} else {
				ListView listview = getListView();
				for (int i = 0; i < listview.getCount(); i++) {
					FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
					if (mSelected.contains(fi.getKeyId())) {
						selectedFormIntances.add(fi);
					}
				}
			}

			CommonUtils.getInstance().setSensorOrientation(this, false);

			showDialog(UNCLOCK_PROGRESS_DIALOG);

			UnlockRecordsTask task = new UnlockRecordsTask();
			task.setActivity(this);
			task.execute(selectedFormIntances.toArray(
					new FormInstance[selectedFormIntances.size()]));

		} catch (Exception ex) {
			Log.e(logTag, ex.toString());
		}
	}

	private interface UnlockRecordsListener {
		public void unlockComplete(ArrayList<String> result);
	}

	/**
	 * Sets each record's type back to "instance" in the background, closes the database and
	 * returns an empty list; completion runs on the UI thread through unlockComplete.
	 */
	private class UnlockRecordsTask extends
			AsyncTask<FormInstance, Integer, ArrayList<String>> implements
			UnlockRecordsListener {
		private Context context;

		@Override
		protected ArrayList<String> doInBackground(FormInstance... params) {
			Log.i("DeleteRecordsTask", "doInBackground: Number of records " + params.length);
			ArrayList<String> result = new ArrayList<String>();
			totalCount = 0;
			FileDbAdapter uda = new FileDbAdapter(context);
			uda.open();
			try {
				for (int i = 0; i < params.length; i++) {
					String keyId = params[i].getKeyId();
					// A record is unlocked if it is checked, and its id then leaves mSelected, or
					// if it is the tapped mItem.
					if (mSelected.contains(keyId)) {
						uda.updateType(keyId, "instance");
						mSelected.remove(keyId);
					} else if (mItem != null && keyId.equals(mItem.getKeyId())) {
						uda.updateType(keyId, "instance");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				uda.close();
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			synchronized (this) {
				unlockComplete(result);
			}
		}

		@Override
		public void unlockComplete(ArrayList<String> result) {
			removeDialog(UNCLOCK_PROGRESS_DIALOG);
			// mCurrentDlg is cleared only if it still holds this dialog's id, so a different
			// dialog recorded meanwhile is kept.
			if (mCurrentDlg == UNCLOCK_PROGRESS_DIALOG)
				mCurrentDlg = 0;
			// mItem is cleared so the next confirmation falls back to the checked set.
			mItem = null;
			// Refresh change, But uncheck all
			refreshView();
			refreshItemsChecked();
			updateParentCountTabs();
		}

		public void setActivity(Activity context) {
			this.context = context;
		}
	}

	/**
	 * Wires the four action buttons; their text and enabled state are kept current by
	 * refreshActionButtons.
	 */
	private void loadButtons() {
		final Button selectAllButton = (Button) findViewById(R.id.select_all_button);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The button shows the select text only when nothing is selected, so a tap with an
				// empty selection checks every row and adds its id, and a tap with any selection
				// unchecks all rows.
				boolean toggled = selectAllButton.getText().toString()
						.equals(getString(R.string.toggle_selected));

				ListView listview = getListView();

				mSelected.clear();

				for (int i = 0; i < listview.getCount(); i++) {
					FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
					listview.setItemChecked(i, toggled);
					fi.setObjectViewData(new Boolean(toggled));
					if (toggled)
						mSelected.add(fi.getKeyId());
				}

				refreshActionButtons();
			}

		});

		Button deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_CONFIRM_DIALOG);
			}
		});

		Button stopButton = (Button) findViewById(R.id.stop_sending_button);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop all selected file
				mItem = null;
				showDialog(UNLOCK_CONFIRM_DIALOG);
			}
		});

		Button sendButton = (Button) findViewById(R.id.send_now_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sending needs storage, free space and an accepted connection; while
				// SendPendingDataService is already sending, only a toast is shown.
				if (!FileUtils.isStorageAvailable()) {
					showCustomToast(getString(R.string.sd_card_is_not_available));
					return;
				}

				if (!FileUtils.isAvailableSDCardSize()) {
					showCustomToast(getString(R.string.sdcard_full, 10));
					return;
				}
				if (CommonUtils.getInstance().isConnectionAcceptedForSend(PendingInstanceChooserList.this)) {
					if (mSelected.size() > 0) {
						Log.i(logTag,
								"isSendingPendingRecords = " + SendPendingDataService.isSendingPendingRecords);
						if (SendPendingDataService.isSendingPendingRecords) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.sending_pending_records),
									Toast.LENGTH_SHORT).show();
						} else {

							uploadSelectedFiles();
							refreshView();

						}

					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.noselect_error),
								Toast.LENGTH_SHORT).show();
					}
					return;
				} else {
					// Without an accepted connection, a dialog explains why (or the wifi-only
					// rule), and its try-again button uploads after checking only the service's
					// sending flag.
					if (mSelected.size() > 0) {

						View dialogLayout = View.inflate(PendingInstanceChooserList.this,
								R.layout.no_internet_dialog, null);

						ImageView image = ((ImageView) dialogLayout
								.findViewById(com.obvovan.sdk.lmprinter.R.id.image));
						image.setImageResource(android.R.drawable.ic_dialog_info);
						TextView dialogText = (TextView) dialogLayout.findViewById(android.support.v4.R.id.text);
						String text = getString(R.string.send_no_internet_msg);
						if (CommonUtils.getInstance().isSendOverWifiOnly(
								PendingInstanceChooserList.this))
							text = getString(R.string.send_over_wifi_only_alert);
						dialogText.setText(text);

						mInformDialog = new AlertDialog.Builder(getContext()).create();
						mInformDialog.setCancelable(false);
						mInformDialog.setCustomTitle(dialogLayout);

						mInformDialog.setButton(getString(R.string.close), closeListener);
						mInformDialog.setButton2(
								getString(R.string.try_again_now),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Log.i(logTag,
												"isSendingPendingRecords = "
														+ SendPendingDataService.isSendingPendingRecords);
										if (SendPendingDataService.isSendingPendingRecords) {
											Toast
													.makeText(
															getApplicationContext(),
															getString(R.string.sending_pending_records),
															Toast.LENGTH_SHORT)
													.show();
										} else {
											uploadSelectedFiles();
											refreshView();
										}
									}
								});
						mInformDialog.show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.noselect_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * The message counts mSelected when the dialog is built; the click listener removes the
	 * dialog, so the next showing counts again.
	 */
	private AlertDialog createDeleteDialog() {
		mAlertDialog = new AlertDialog.Builder(getContext()).create();
		mAlertDialog.setTitle(getString(R.string.delete_from_device));
		int selection = mSelected.size();
		mAlertDialog.setMessage(getString(R.string.delete_confirm_many, selection));
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				removeDialog(DELETE_CONFIRM_DIALOG);
				mCurrentDlg = 0;
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: // yes
						// Yes starts the delete flow, while no only closes the dialog.
						deleteAndUnlockRecords();

						break;
					case DialogInterface.BUTTON_NEGATIVE: // no

						break;
				}
			}
		};

		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);
		return mAlertDialog;

	}

	/**
	 * Hides both button bars for an empty adapter, and otherwise enables the actions only when
	 * something is selected.
	 */
	private void refreshActionButtons() {
		if (mInstances.getCount() == 0) {
			findViewById(R.id.buttonholder).setVisibility(View.GONE);
			findViewById(R.id.buttonholder2).setVisibility(View.GONE);
		} else {
			findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);

			Button selectAllButton = (Button) findViewById(R.id.select_all_button);
			Button deleteButton = (Button) findViewById(R.id.delete_button);
			Button stopButton = (Button) findViewById(R.id.stop_sending_button);
			Button sendButton = (Button) findViewById(R.id.send_now_button);

			if (mSelected.isEmpty()) {
				// This text is what the select-all handler compares against to decide between
				// checking all and clearing all.
				selectAllButton.setText(getString(R.string.toggle_selected));
				deleteButton.setEnabled(false);
				stopButton.setEnabled(false);
				sendButton.setEnabled(false);
			} else {
				selectAllButton.setText(getString(R.string.toggle_de_selected));
				deleteButton.setEnabled(true);
				stopButton.setEnabled(true);
				sendButton.setEnabled(true);
			}
		}
	}

	/**
	 * Makes each row's list check state and its view flag match mSelected, then updates the
	 * buttons; used after any rebuild or sort.
	 */
	private void refreshItemsChecked() {
		ListView listview = getListView();
		for (int i = 0; i < listview.getCount(); i++) {
			FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
			if (mSelected.contains(fi.getKeyId())) {
				listview.setItemChecked(i, true);
				fi.setObjectViewData(new Boolean(true));
			} else {
				listview.setItemChecked(i, false);
				fi.setObjectViewData(new Boolean(false));
			}
		}
		refreshActionButtons();
	}

	/**
	 * Checks storage first, then deletes locally only the checked records with an empty record
	 * key; checked records that have one stay in mSelected and go to UpdateGetDataStatusActivity
	 * once the task ends.
	 */
	private void deleteAndUnlockRecords() {

		if (!FileUtils.isStorageAvailable()) {
			CommonUtils.getInstance().showCustomToast(
					PendingInstanceChooserList.this,
					customToast,
					getString(R.string.sd_card_is_not_available));
			return;
		}

		if (!FileUtils.isAvailableSDCardSize()) {
			CommonUtils.getInstance().showCustomToast(
					PendingInstanceChooserList.this,
					customToast,
					getString(R.string.sdcard_full, 10));
			return;
		}

		ListView listview = getListView();
		totalCount = 0;

		List<FormInstance>
				selectedFormIntances = new ArrayList<FormInstance>();

		for (int i = 0; i < listview.getCount(); i++) {
			FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
			// For example, with 3 checked rows of which 2 have no record key, the task deletes 2
			// and leaves 1 id in mSelected for unlockRecords2.
			if (mSelected.contains(fi.getKeyId()) && fi.getRecordKey().equals(""))
				selectedFormIntances.add(fi);
		}

		CommonUtils.getInstance().setSensorOrientation(this, false);
		showDialog(DELETE_PROGRESS_DIALOG);

		DeleteRecordsTask task = new DeleteRecordsTask();
		task.setActivity(this);
		task.execute(selectedFormIntances.toArray(new FormInstance[selectedFormIntances.size()]));

	}

	private interface DeleteRecordsListener {
		public void deleteComplete(ArrayList<String> result);
	}

	/**
	 * Deletes each checked record's database row and the whole folder holding its instance file,
	 * counting the deletions in totalCount and removing each id from mSelected.
	 */
	private class DeleteRecordsTask extends
			AsyncTask<FormInstance, Integer, ArrayList<String>> implements
			DeleteRecordsListener {
		private Context mContext;

		@Override
		protected ArrayList<String> doInBackground(FormInstance... params) {
			Log.i("DeleteRecordsTask", "doInBackground: Number of records " + params.length);
			ArrayList<String> result = new ArrayList<String>();
			totalCount = 0;
			FileDbAdapter uda = new FileDbAdapter(mContext);
			uda.open();
			try {
				for (int i = 0; i < params.length; i++) {
					String keyId = params[i].getKeyId();
					if (mSelected.contains(keyId)) {
						uda.deleteFile(Long.valueOf(keyId));
						File file = new File(params[i].getInstancePath());
						FileUtils.deleteFolder(file.getParent()); // remove the whole folder
						mSelected.remove(keyId);
						totalCount = totalCount + 1;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				uda.close();
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			synchronized (this) {
				deleteComplete(result);
			}
		}

		@Override
		public void deleteComplete(ArrayList<String> result) {
			Log.i("DeleteRecordsTask", "deleteComplete:  " + result);
			removeDialog(DELETE_PROGRESS_DIALOG);
			if (mCurrentDlg == DELETE_PROGRESS_DIALOG)
				mCurrentDlg = 0;
			// Ids left in mSelected belong to records with a record key, so they go to
			// unlockRecords2; otherwise the list is rebuilt and the delete count is shown, then
			// reset to 0.
			if (mSelected.size() > 0) {
				Log.i("DeleteRecordsTask", "unlockRecords2");
				unlockRecords2();
			} else { // Refresh change, But uncheck all
				refreshView();
				refreshItemsChecked();
				refreshActionButtons();
				updateParentCountTabs();
				if (totalCount > 0) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.file_deleted_many_ok,
									totalCount),
							Toast.LENGTH_SHORT).show();
					totalCount = 0;
				}
			}

		}

		public void setActivity(Context context) {
			this.mContext = context;
		}
	}

	private Dialog createDeleteRecordProgressDialog() {
		Log.i(logTag, "createDeleteRecordProgressDialog");
		mDeleteRecordProgressDialog = new ProgressDialog(getContext());
		mDeleteRecordProgressDialog.setTitle(getString(R.string.deleting_records));
		mDeleteRecordProgressDialog.setMessage(getString(R.string.please_wait));
		mDeleteRecordProgressDialog.setCancelable(false);
		return mDeleteRecordProgressDialog;
	}

	/**
	 * Collects the non-empty record keys of the checked rows and starts
	 * UpdateGetDataStatusActivity with them; its result count is added to totalCount in
	 * onActivityResult.
	 */
	private void unlockRecords2() {
		selectedInstances = new ArrayList<String>();
		ListView listview = getListView();
		for (int i = 0; i < listview.getCount(); i++) {
			FormInstance fi = (FormInstance) listview.getItemAtPosition(i);
			if (mSelected.contains(fi.getKeyId())) {
				if (!fi.getRecordKey().equals(""))
					selectedInstances.add(fi.getRecordKey());
			}
		}

		Intent intent = new Intent(getApplicationContext(),
				UpdateGetDataStatusActivity.class);
		// passing value to next activity
		intent.putStringArrayListExtra(BUNDLE_SELECTED_ITEMS_KEY, selectedInstances);
		startActivityForResult(intent, UPDATE_GETDATA_STATUS_ACTIVITY);
	}

	/**
	 * Raises the service's sending flag before anything else, turns each selected id into its
	 * stored file path (ids with no row are skipped), and starts InstanceUploaderActivity with the
	 * path list.
	 */
	private void uploadSelectedFiles() {
		Log.i(logTag, "Set isSendingPendingRecords = TRUE");
		SendPendingDataService.isSendingPendingRecords = true;
		ArrayList<String> selectedInstanceNames = new ArrayList<String>();
		FileDbAdapter mDba = new FileDbAdapter(this);
		mDba.openReadOnly();
		try {

			for (int i = 0; i < mSelected.size(); i++) {
				Cursor cursor = mDba.fetchFile(Long.parseLong(mSelected.get(i)));
				try {
					if (cursor.getCount() > 0)
					{
						startManagingCursor(cursor);
						selectedInstanceNames.add(cursor.getString(cursor
								.getColumnIndex("path")));
						// The cursor is released from management before the finally block closes
						// it.
						stopManagingCursor(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
			Intent i = new Intent(this, InstanceUploaderActivity.class);
			i.putExtra("instances", selectedInstanceNames);
			i.putExtra("isSendingPendingRecords", true);
			startActivityForResult(i, INSTANCE_UPLOADER);
		} finally {
			mDba.closeReadOnly();
		}
	}

	/**
	 * Builds the non-cancelable progress dialog for unlocking and records its id in mCurrentDlg.
	 */
	private Dialog createUnlockRecordProgressDialog() {
		Log.i(logTag, "createUnlockRecordProgressDialog");
		mUnlockRecordProgressDialog = new ProgressDialog(getContext());
		mUnlockRecordProgressDialog.setTitle(getString(R.string.processing));
		mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
		mUnlockRecordProgressDialog.setCancelable(false);
		mCurrentDlg = UNCLOCK_PROGRESS_DIALOG;
		return mUnlockRecordProgressDialog;
	}

	// swallow the search key while a dialog is shown
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the search key; other keys are left to the dialog.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// The menu key opens the menu of the NavBarStyleMainActivity two levels up, and
				// the back key is consumed when that activity is the host.
				if (getParent().getParent() instanceof NavBarStyleMainActivity)
					((NavBarStyleMainActivity) getParent().getParent()).showMenuDialog();
				break;
			case KeyEvent.KEYCODE_BACK:
				if (getParent().getParent() instanceof NavBarStyleMainActivity)
					return true;
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
