/*
 * Walks through pending dispatch recall records one at a time, showing each in a non-cancelable
 * dialog with an acknowledge button. processAcknowledge first applies the record just handled
 * (mCurrentRec) to the database. For the record named in the intent as currently open it marks
 * matching rows recalled and broadcasts BROADCAST_ACTION; for other records it deletes the rows
 * and their folders when the status allows. It then clears the record's notification, removes it
 * from the pending store, and picks the next record or finishes. Acknowledging sends an
 * "Acknowledged" status through UpdateDispatchStatusTask behind a progress dialog.
 * updateStatusComplete then either continues with processAcknowledge or shows a failure alert that
 * stores the record as ACK_FAILED. On destroy, a successful delete count is broadcast on the
 * action DispatchCalendarActivity listens to.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class DispatchRecallActivity extends Activity implements UpdateStatusDispatchListener {
	private final String logTag = "DispatchRecallActivity";
	private static final int INFO_DIALOG = 1;
	private static final int PROGRESS_DIALOG = 2;
	private static final int ALERT_DIALOG = 3;
	private AlertDialog mResultDialog;
	private AlertDialog mInfoDialog;
	private ProgressDialog mProgressDialog;
	UpdateDispatchStatusTask mUpdateDispatchStatusTask;
	/**
	 * The record whose dialog is showing; when it is null, processAcknowledge changes nothing and
	 * only picks the next record.
	 */
	CommonUtils.DispatchRecallRecord mCurrentRec;
	/**
	 * Counts records whose database row was deleted; onDestroy sends it only when it is above
	 * zero.
	 */
	private int totalCountSuccess = 0;

	// Broadcast action for service response
	public static final String BROADCAST_ACTION = "com.renvorio.doforms.android.activities.closeevent";
	/**
	 * Extra name for the record key in the recall broadcast; the send in processAcknowledge uses
	 * the same literal string.
	 */
	public static final String BROADCAST_ACTION_RECORD_KEY = "record key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dispatch_recall);
		// mCurrentRec is still null here, so this call only selects the first pending record or
		// finishes when there is none.
		processAcknowledge();
	}

	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		super.onDestroy();

		if (totalCountSuccess > 0) {
			Intent tIntent = new Intent("com.renvorio.doforms.android.services.displayevent");
			tIntent.putExtra("count", Integer.valueOf(totalCountSuccess));
			sendBroadcast(tIntent);
		}
	}

	void processAcknowledge() {
		// Removing the cached dialog makes the next showDialog(INFO_DIALOG) rebuild it through
		// onCreateDialog with the new record's text.
		removeDialog(INFO_DIALOG);

		if (mCurrentRec != null) {
			String status;
			String path;
			String dispatchRecId;

			FileDbAdapter mDbAdapter = new FileDbAdapter(this);
			mDbAdapter.open();
			Cursor eprefcursor = null;
			try {
				eprefcursor = mDbAdapter.fetchDispatchBySmsKey(mCurrentRec.getRecordKey());
				if (eprefcursor.getCount() > 0) {
					while (!eprefcursor.isAfterLast()) {
						// This extra holds the key of the record open for editing, and it is
						// compared with the recalled key on every row.
						String receivedDispatchIntent = getIntent().getStringExtra("DISPATCH_RECALL_CURRENT_RECORD");
						int dispatchColumnIndex = eprefcursor.getColumnIndex("status");
						status = eprefcursor.getString(dispatchColumnIndex);
						Log.i(logTag, "processAcknowledge " + " status [" + status + "]");
						// A recall of the open record only marks its rows recalled so they stay on
						// the device; rows of any other recalled record are deleted instead.
						if (receivedDispatchIntent.equals(mCurrentRec.getRecordKey())) {
							// if it is currently in edit mode, don't delete it.
							// only update back to recalled
							if (status == null || status.equals("") || status.equals("dispatch_viewed")
									|| status.equals("Received")) {
								Log.i(logTag, "processAcknowledge update status [" + "dispatch_recalled" + "]");
								dispatchColumnIndex = eprefcursor.getColumnIndex("path");
								path = eprefcursor.getString(dispatchColumnIndex);
								mDbAdapter.updateDispatchFile(path, "dispatch_recalled", "");

								Log.d(logTag, "processAcknowledge send broadcast");
								// Announces the recall with the record key so listeners for
								// BROADCAST_ACTION can react to the open record.
								Intent intent = new Intent(BROADCAST_ACTION);
								intent.putExtra("record key", receivedDispatchIntent);
								sendBroadcast(intent);
							}
						} else {
							int dispatchRecIdColumnIndex = eprefcursor.getColumnIndex("_id");
							dispatchRecId = eprefcursor.getString(dispatchRecIdColumnIndex);
							dispatchColumnIndex = eprefcursor.getColumnIndex("path");
							path = eprefcursor.getString(dispatchColumnIndex);
							// only delete records with status empty, viewed or received
							if (status == null || status.equals("") || status.equals("dispatch_viewed")
									|| status.equals("Received")) {
								boolean deleted = mDbAdapter.deleteFile(Long.valueOf(dispatchRecId));
								if (deleted) {
									// The folder is the path up to and including its last slash,
									// e.g. "a/b/form.xml" gives "a/b/"; the same folder under the
									// internal app path is derived by replacing the root.
									String folder = path.substring(0, path.lastIndexOf("/") + 1);
									String filepath = folder.replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
									FileUtils.deleteFolder(folder);
									// The internal-folder delete runs inside this log message, so
									// removing the log would also stop that folder from being
									// deleted.
									Log.i(logTag, "processAcknowledge deleteFolder: " + filepath + ":" + FileUtils.deleteFolder(filepath));
									totalCountSuccess++;
								}
								Log.i(logTag, "processAcknowledge delete [" + mCurrentRec.getRecordName() + "] , path:" + path + ", result: " + deleted);
							} else {
								Log.i(logTag, "processAcknowledge not delete due to status:" + status + ", path:" + path);
							}
						}
						eprefcursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (eprefcursor != null && !eprefcursor.isClosed()) {
						eprefcursor.close();
					}
				} finally {
					mDbAdapter.close();
				}
			}

			// The notification id is kept as text; empty and the literal "null" are skipped before
			// converting it to an int.
			if (mCurrentRec.getNotificationID() != null && !mCurrentRec.getNotificationID().equals("")
					&& !mCurrentRec.getNotificationID().equals("null")) {
				CommonUtils.getInstance().clearNotification(this, Integer.valueOf(mCurrentRec.getNotificationID()));
			}
			// Removing the record from the pending store keeps it from being picked again below.
			CommonUtils.getInstance().removeDispatchRecallRecord(this, mCurrentRec.getRecordKey());
		}

		// process next record if any
		mCurrentRec = null;
		Hashtable<String, CommonUtils.DispatchRecallRecord> records = CommonUtils.getInstance().getNotFailedDispatchRecallRecords(this);
		if (records != null && records.size() > 0) {
			// Hashtable iteration order is unspecified, so the next record is whichever key comes
			// first, not the oldest.
			Iterator<String> iter = records.keySet().iterator();
			if (iter.hasNext()) {
				mCurrentRec = records.get(iter.next());
			}
		}
		if (mCurrentRec != null) {
			Log.i(logTag, "processAcknowledge RecordKey:" + mCurrentRec.getRecordKey());
			showDialog(INFO_DIALOG);
		} else {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);
		final AlertDialog ad;
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			return mProgressDialog;
		case INFO_DIALOG:
			ad = new AlertDialog.Builder(this).create();
			// The message differs when the recalled record is the one open for editing.
			if (getIntent().getStringExtra("DISPATCH_RECALL_CURRENT_RECORD").equals(mCurrentRec.getRecordKey())) {
				ad.setMessage(getString(R.string.dispatch_recall_message_in_edit, mCurrentRec.getRecallBy()));
			} else {
				ad.setMessage(getString(R.string.dispatch_recall_message, mCurrentRec.getRecordName(), mCurrentRec.getRecallBy()));
			}
			DialogInterface.OnClickListener infoDialogListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// acknowledge the recall message
						FileDbAdapter dbAdapter = new FileDbAdapter(DispatchRecallActivity.this);
						dbAdapter.openReadOnly();
						try {
							ArrayList<String> values = new ArrayList<String>();
							// The status string is
							// filePath::recordKey::Acknowledged::name::mobileKey; "::" inside the
							// name becomes "..", e.g. "A::B" becomes "A..B", so the name cannot
							// add fields.
							String recallPack = mCurrentRec.getFilePath() + "::" + mCurrentRec.getRecordKey() + "::Acknowledged::"
									+ mCurrentRec.getRecordName().replace("::", "..") + "::" + mCurrentRec.getMobileKey();
							Log.i(logTag, "onClick recall path: " + recallPack);
							values.add(recallPack);
							mUpdateDispatchStatusTask = new UpdateDispatchStatusTask();
							mUpdateDispatchStatusTask.setDispatchServer("https://dispatch-host.example/updateDispatchStatus");
							mUpdateDispatchStatusTask.setUpdateStatusListener(DispatchRecallActivity.this);
							String[] array = new String[values.size()];
							array = values.toArray(array);
							mUpdateDispatchStatusTask.execute(array);
							// The spinner cannot be cancelled; it stays until updateStatusComplete
							// removes it.
							showDialog(PROGRESS_DIALOG);
						} finally {
							dbAdapter.closeReadOnly();
						}
						break;
					}
				}
			};
			ad.setCancelable(false);
			ad.setButton(getString(R.string.dispatch_recall_acknowledge), infoDialogListener);
			return ad;

		case ALERT_DIALOG:
			ad = new AlertDialog.Builder(this).create();
			ad.setMessage(getString(R.string.dispatch_recall_update_failed));
			DialogInterface.OnClickListener infoDialogListener1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// Removed so that a later failure rebuilds the alert instead of reusing
						// the cached one.
						removeDialog(ALERT_DIALOG);
						// The record is stored back as ACK_FAILED and mCurrentRec is cleared, so
						// the following processAcknowledge makes no database changes for it and
						// just moves to the next record.
						mCurrentRec.setStatus("ACK_FAILED");
						CommonUtils.getInstance().setDispatchRecallRecord(DispatchRecallActivity.this, mCurrentRec);
						mCurrentRec = null;
						processAcknowledge();
						break;
					case DialogInterface.BUTTON_NEGATIVE:

						finish();
						break;
					}
				}
			};
			ad.setCancelable(false);
			ad.setButton(getString(R.string.ok), infoDialogListener1);
			return ad;

		}
		return null;
	}

	@Override
	public void updateStatusComplete(ArrayList<String[]> result) {
		Log.i(logTag, "updateStatusComplete");
		try {
			this.removeDialog(PROGRESS_DIALOG);
			if (mUpdateDispatchStatusTask != null) {
				// Detaching the listener keeps the finished task from calling back into this
				// activity again.
				mUpdateDispatchStatusTask.setUpdateStatusListener(null);
			}
			if (result == null) {
				Log.e(logTag, "updateStatusComplete finish due to result null");
				finish();
				return;
			}
			int count = result.size();
			for (int i = 0; i < count; i++) {
				Log.i(logTag, "updateStatusComplete " + result.get(i)[1]);
				if (result.get(i)[1].equals(UpdateDispatchStatusTask.ACTION_RECORD_DELETED)) {
					processAcknowledge();
					continue;
				}
				if (result.get(i)[1].equals(UpdateDispatchStatusTask.ACTION_UPDATE_FAILDED)) {
					showDialog(ALERT_DIALOG);
					continue;
				}
				processAcknowledge();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void progressUpdate(int status, int progress) {
	}

}
