/*
 * Uploads the saved form instances whose paths arrive in the launching intent, and reports how
 * many were sent. First it gets READ_PHONE_STATE and checks the connection, then runs an
 * InstanceUploaderTask behind a progress dialog. The task reports back through uploadingComplete,
 * which turns each per-instance result row into a file-database status, removes the path from
 * mInstances, counts successes and failures, and backs up and deletes the folders of sent
 * instances. Dialogs are built by id in onCreateDialog, and mCurrentDlg records the one showing so
 * onPause can remove it and onResume can rebuild it; counters go through the saved-state bundle,
 * and the running task survives configuration changes through onRetainNonConfigurationInstance.
 * Afterwards failed instances may be marked pending for a later retry, unsynchronized user
 * variables may be sent through SynchronizationVariablesTask, and the activity finishes with a
 * result intent.
 */
package org.raltalor.collect.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.services.SendPendingDataService;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.doforms.android.utilities.WifiUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.MobileSettings;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Activity that uploads the selected form instances and shows the results.
 */

public class InstanceUploaderActivity extends Activity implements InstanceUploaderListener, SynchronizationVariablesListener {

    private static final String t = "InstanceUploaderActivity"; // log tag

    /**
     * Bundle keys for the counters and flags written in onSaveInstanceState and read back in
     * onRestoreInstanceState; a key changed in one place must change in the other or the value
     * comes back as the Bundle default.
     */
    private static final String KEY_TOTALCOUNT = "totalcount";
    private static final String KEY_TOTALCOUNT_DONE = "totalcountdone";
    private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
    private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
    private static final String KEY_TOTALCOUNT_CANCELLED = "totalcountcancelled";
    private static final String KEY_SEND_RESULTS = "sendresult";
    private static final String KEY_MEDIA_OK = "mediaok";
    private static final String KEY_BIG_FILE_SIZE = "bigfilesize";

    /**
     * Intent extra read in onCreate. When true, cancelled or failed records are set back to
     * "pending" in uploadingComplete, and SendPendingDataService.isSendingPendingRecords is
     * cleared both when uploading completes and in onDestroy.
     */
    public static final String KEY_IS_SENDING_PENDING_RECORDS = "isSendingPendingRecords";
    /**
     * Result extra holding totalCountSuccess; every setResult call in this activity puts it into
     * the returned intent.
     */
    public static final String KEY_IS_SUBMIT_ALL_COUNT_SUCCESS = "KEY_IS_SUBMIT_ALL_COUNT_SUCCESS";
    public static final String KEY_IS_SUBMIT_ALL_RECORDS = "KEY_IS_SUBMIT_ALL_RECORDS";

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
     * mCurrentDlg holds one of them; its initial 0 matches no case, so onCreateDialog builds
     * nothing for it.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int ALERT_DIALOG = 2;
    private static final int INFORM_DIALOG = 3;
    private static final int RESULT_DIALOG = 4;
    private static final int PROGRESS_DIALOG_2 = 5;
    private static final int RESULT_DETAILS_DIALOG = 6;
    /**
     * Set once from mInstances.size() in onCreate and restored from saved state; it stays fixed
     * while paths are removed from mInstances, so it is the denominator in the progress and result
     * messages.
     */
    private int totalCount = 0;
    /**
     * Last progress value reported by the task, kept so a rebuilt progress dialog can show the
     * same "x of y" text instead of the plain wait message.
     */
    private int totalCountDone = 0;
    /**
     * Reset to 0 at the start of uploadingComplete and raised once per path that succeeds while
     * still in mInstances.
     */
    private int totalCountSuccess = 0;
    /**
     * Unlike totalCountSuccess, not reset when uploadingComplete starts, so it adds to any value
     * restored from saved state; a nonzero value drives the failure wording and the retry handling
     * in RESULT_DIALOG.
     */
    private int totalCountFailed = 0;
    private int totalCountCancelled = 0;
    /**
     * Text taken from the third column of a big-file result row and inserted into the
     * INFORM_DIALOG message.
     */
    private String mBigFileSize = "";

    /**
     * Error lines appended by uploadingComplete or the wifi-only details button, one per failed
     * instance; RESULT_DETAILS_DIALOG shows them after the error_details heading.
     */
    private String results = "";
    /**
     * Set to true before each execution of an upload task and passed on through setMediaSendOK.
     */
    private boolean bMediaOk = false;

    public static final int THRESHOLE_SPEED = 2;
    /**
     * Paths still outstanding. uploadingComplete removes each path it gets a result for; the
     * big-file Skip button removes the first entry; the wifi-only retry marks every remaining
     * entry pending.
     */
    private ArrayList<String> mInstances;
    /**
     * Paths whose upload failed; processForGuaranteeDelivery and removeStackFormListById walk this
     * list after the results are shown.
     */
    private ArrayList<String> mFailedInstances;
    /**
     * Subset of mFailedInstances that processForGuaranteeDelivery sets to "pending_for_geofence"
     * instead of "pending".
     */
    private ArrayList<String> mPendingForGeofenceInstances;
    /**
     * Running upload task; handed across configuration changes through
     * onRetainNonConfigurationInstance and picked up again in startUpload.
     */
    private InstanceUploaderTask mInstanceUploaderTask;
    /**
     * Set when the user presses cancel while the task reports it cannot be cancelled;
     * progressUpdate then cancels the task when it receives the -1, -1 pair.
     */
    public boolean isCancelled = false;
    /**
     * Id of the managed dialog last built in onCreateDialog; saved in onSaveInstanceState and read
     * in onCreate so onResume can show the same dialog again.
     */
    private int mCurrentDlg = 0;
    /**
     * Read from the "checkForUpdates" extra. When true and MobileSettings.canCheckForUpdates
     * allows it, StartUpSignUpActivity is started right after each finish() on a completed send.
     */
    private boolean checkForUpdatingAfterSent = false;
    /**
     * Set by the progress dialog's cancel button. In uploadingComplete it turns failure states
     * back into "complete" without counting them, and in the result dialogs it returns
     * canStartNewFormAfterSending and canLoadSavedForm as false.
     */
    private boolean isCancelledByUser = false;

    private boolean isSendingPendingRecords = false;

    /**
     * Shown by showSynchronizingDialog and dismissed in synchronizationComplete; it is not a
     * managed dialog, so mCurrentDlg, onPause and onResume do not touch it.
     */
    ProgressDialog synchronizingDialog = null;

    /**
     * Sets up the layout, restores which dialog was up and reads the intent extras. It then either
     * starts the upload at once or asks for READ_PHONE_STATE, in which case
     * onRequestPermissionsResult starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(t, "onCreate");
        super.onCreate(savedInstanceState);
        // Created before the early return below, so the result handlers and
        // processForGuaranteeDelivery have lists even when the instances extra is missing.
        mFailedInstances = new ArrayList<String>();
        mPendingForGeofenceInstances = new ArrayList<String>();
        int layoutId = R.layout.empty_layout;
        CommonUtils.getInstance().setdoFormsContentView(this, layoutId);

        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.send_data));
        // The empty view of the shared layout is hidden so nothing shows behind the dialogs.
        if (null != findViewById(android.R.id.empty))
            findViewById(android.R.id.empty).setVisibility(View.GONE);

        // restore the dialog that was showing before
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_DIALOG)) {
            // Restored here so the first onResume calls showDialog with the dialog that was up
            // before the activity was recreated.
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        }

        Intent intent = getIntent();
        // Extras from the caller: whether this run sends pending records, whether to check for
        // updates afterwards, and the list of instance paths.
        isSendingPendingRecords = intent.getBooleanExtra(KEY_IS_SENDING_PENDING_RECORDS, false);

        checkForUpdatingAfterSent = intent.getBooleanExtra("checkForUpdates", false);
        mInstances = intent.getStringArrayListExtra("instances");
        // Without a path list nothing is requested or uploaded, and totalCount stays 0.
        if (mInstances == null) {
            // Not suppose to happen
            return;
        }
        // Fixed here as the denominator for every "x of y" message; for example, 5 paths give
        // messages out of 5 even after 2 have been removed from mInstances.
        totalCount = mInstances.size();

        // The upload runs only once this permission is settled: immediately if it is already
        // granted, otherwise from onRequestPermissionsResult after the user answers the request.
        boolean isPermGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        Log.i(t, "onCreate READ_PHONE_STATE isPermGranted:" + isPermGranted);

        if (isPermGranted) {
            startUpload();
        }
        else {
            // Request code 0 is not checked in onRequestPermissionsResult, which starts the upload
            // for any answer.
            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE
            }, 0);
            Log.i(t, "onCreate requestPermissions READ_PHONE_STATE");
        }

        // For the special account type that CommonUtils detects, an account-specific view is
        // hidden if the layout contains it.
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            if (null != findViewById(R.id.bayada_user)) {
                findViewById(R.id.bayada_user).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a task retained from before a configuration change and only re-registers the
     * listener, so an upload already running is not started twice. Otherwise it builds a new task
     * and picks one of three paths: the slow-connection ALERT_DIALOG when isGPRSReady is true, the
     * wifi-only alert when wifi is off and sending is limited to wifi, or immediate execution with
     * the progress dialog.
     */
    protected void startUpload() {
        Log.i(t, "startUpload");
        // Returns null on a fresh start and the object from onRetainNonConfigurationInstance after
        // a configuration change.
        this.mInstanceUploaderTask = (InstanceUploaderTask) getLastNonConfigurationInstance();
        if (this.mInstanceUploaderTask == null) {
            // setup dialog and upload task
            this.mInstanceUploaderTask = new InstanceUploaderTask();
            this.mInstanceUploaderTask.setUploadServer("https://upload-host.example/submission");
            this.mInstanceUploaderTask.setActivity(this);
            // On this connection the user must confirm in ALERT_DIALOG; the task is executed only
            // from that dialog's Yes button.
            if (TelephonyUtils.getInstance().isGPRSReady(this)) {
                showDialog(ALERT_DIALOG);
            } else if (!WifiUtils.getInstance().isWifiEnabled(this) && CommonUtils.getInstance().isSendOverWifiOnly(this)) {
                // The wifi-only alert is shown directly rather than through showDialog, so it is
                // not recorded in mCurrentDlg and is not rebuilt by onResume.
                this.createSendOverWifiOnlyAlert(this).show();
            } else {
                bMediaOk = true;
                this.mInstanceUploaderTask.setMediaSendOK(bMediaOk);
                // mInstances still holds all totalCount paths here, so the array is filled
                // exactly.
                String[] selectedInstances = this.mInstances.toArray(new String[this.totalCount]);

                // Called with false before the task runs and with true at the start of
                // uploadingComplete; each place that executes a task repeats this step.
                CommonUtils.getInstance().setSensorOrientation(InstanceUploaderActivity.this, false);

                this.mInstanceUploaderTask.execute(selectedInstances);
                showDialog(PROGRESS_DIALOG);
            }
        } else {
            // A retained task still points at the listener it had before; setting this activity
            // makes progress and completion reach the new instance.
            this.mInstanceUploaderTask.setUploaderListener(this);
        }
    }

    /**
     * Each result row is a String array: [0] is the instance path, [1] a status compared with
     * InstanceUploaderTask constants, and [2] a value stored with the file record or shown as
     * error text. Rows update the database and the counters; sent folders are deleted; then a big
     * file opens INFORM_DIALOG, any counted outcome opens RESULT_DIALOG, and otherwise variables
     * are synchronized or the activity finishes. Any exception counts one more failure and shows
     * the results.
     */
    @Override
    public void uploadingComplete(ArrayList<String[]> result) {
        Log.i(t, "uploadingComplete");
        // Undoes the setSensorOrientation(false) made before the task ran.
        CommonUtils.getInstance().setSensorOrientation(InstanceUploaderActivity.this, true);
        try {
            // Removes the progress dialog or the cancelling dialog, whichever mCurrentDlg names.
            dismissDialogs();

            // task is done
            if (mInstanceUploaderTask != null)
                mInstanceUploaderTask.setUploaderListener(null);
            // After finish() execution continues; with a null list, result.size() throws and the
            // outer catch shows the results dialog.
            if (result == null) {
                finish();
            }
            int resultSize = result.size();

            boolean bIsBigFileFound = false;
            // Success is recounted from this result list, while totalCountFailed keeps its earlier
            // value.
            totalCountSuccess = 0;
            // Opened once for the whole loop; the inner finally closes it even if a row throws
            // part-way through.
            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();

            // Sent paths are collected here and their folders are deleted only after the database
            // adapter is closed.
            ArrayList<String> uploadedInstances = new ArrayList<String>();

            try {
                for (int i = 0; i < resultSize; i++) {
                    Log.i(t, "InstanceUploaderActivity:uploadingComplete:" + result.get(i)[1]);
                    // Form data was sent without its media: the record is set to
                    // "submitted_non_media" and leaves the outstanding list, counted neither as
                    // success nor failure.
                    if (result.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT)) {
                        fda.updateFile(result.get(i)[0], "submitted_non_media",
                                result.get(i)[2]);
                        if (mInstances.contains(result.get(i)[0])) {
                            mInstances.remove(result.get(i)[0]);
                        }

                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)) {
                        // When the user cancelled, a deleted upload is set back to "complete", or
                        // to "pending" when sending pending records, with no failure counted.
                        // Otherwise it becomes "complete", gets an error line and is counted and
                        // queued as failed even if its path was already removed.
                        if (isCancelledByUser) {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (isSendingPendingRecords)
                                fda.updateFile(result.get(i)[0], "pending");
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                        } else {
                            fda.updateFile(result.get(i)[0], "complete", "");

                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                            results = results
                                    + getString(R.string.error_form, i + 1, result.get(i)[2]);
                            totalCountFailed++;
                            mFailedInstances.add(result.get(i)[0]);
                        }
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE)) {
                        mBigFileSize = result.get(i)[2];
                        bIsBigFileFound = true;
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED)) {
                        fda.updateFile(result.get(i)[0], "complete",
                                result.get(i)[2]);

                        if (isSendingPendingRecords)
                            fda.updateFile(result.get(i)[0], "pending");
                        if (mInstances.contains(result.get(i)[0])) {
                            mInstances.remove(result.get(i)[0]);
                        }
                    } else if ((result.get(i)[1].equals(InstanceUploaderTask.ACTION_INVALID_DATA))
                            ) {
                        // If the user did not cancel, invalid data is counted as failed only while
                        // the path is still outstanding, and it is not added to mFailedInstances,
                        // so guaranteed delivery never sets it to pending.
                        if (isCancelledByUser) {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                        } else {
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                                results = results
                                        + getString(R.string.error_form, i + 1, result.get(i)[2]);
                                totalCountFailed++;
                            }
                        }
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED)) {
                        if (isCancelledByUser) {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (isSendingPendingRecords)
                                fda.updateFile(result.get(i)[0], "pending");
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                        } else {
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                                results = results
                                        + getString(R.string.error_form, i + 1, result.get(i)[2]);
                                totalCountFailed++;
                                mFailedInstances.add(result.get(i)[0]);
                            }
                        }
                    } else if (result.get(i)[1]
                            .equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED)) {
                        // If the user did not cancel, the record is still set to "complete" with
                        // the row's value, and the error line uses the fixed text "sent failed".
                        if (isCancelledByUser) {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (isSendingPendingRecords)
                                fda.updateFile(result.get(i)[0], "pending");
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                        }
                        else {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                                results = results
                                        + getString(R.string.error_form, i + 1, "sent failed");
                                totalCountFailed++;
                                mFailedInstances.add(result.get(i)[0]);
                            }
                        }
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED)) {
                        if (isCancelledByUser) {
                            fda.updateFile(result.get(i)[0], "complete",
                                    result.get(i)[2]);

                            if (isSendingPendingRecords)
                                fda.updateFile(result.get(i)[0], "pending");
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                            }
                        } else {
                            fda.updateFile(result.get(i)[0], "submitted_non_media",
                                    result.get(i)[2]);
                            if (mInstances.contains(result.get(i)[0])) {
                                mInstances.remove(result.get(i)[0]);
                                results = results
                                        + getString(R.string.error_form, i + 1, "media sent failed");
                                totalCountFailed++;
                                mFailedInstances.add(result.get(i)[0]);
                            }
                        }
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_ADD_TO_PENDING_FOR_GEOFENCE)) {
                        fda.updateFile(result.get(i)[0], "complete", result.get(i)[2]);
                        fda.updateFile(result.get(i)[0], "pending_for_geofence");
                        if (mInstances.contains(result.get(i)[0])) {
                            mInstances.remove(result.get(i)[0]);
                        }

                        totalCountFailed++;
                        mFailedInstances.add(result.get(i)[0]);
                        mPendingForGeofenceInstances.add(result.get(i)[0]);
                    } else {
                        uploadedInstances.add(result.get(i)[0]);
                        fda.updateFile(result.get(i)[0], "",
                                result.get(i)[2]);
                        if (mInstances.contains(result.get(i)[0])) {
                            mInstances.remove(result.get(i)[0]);

                            totalCountSuccess++;

                            // Geofences tied to the row's value are deleted, and GEOFENCE_CHANGED
                            // is broadcast so listeners can reload them.
                            fda.deleteDispatchedGeofences(result.get(i)[2]);
                            Log.i(t, "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
                            sendBroadcast(new Intent(GeofenceMonitorService.GEOFENCE_CHANGED));

                            // Before the sent folder is deleted below, a backup copy is
                            // registered; failures here are logged and do not stop the loop over
                            // the rows.
                            if (CommonUtils.getInstance().isNeedToBackup(this)) {
                                Cursor cursor = null;
                                try {
                                    String instancePath = result.get(i)[0];
                                    cursor = fda.fetchFilesByPath(instancePath, null);

                                    if (cursor
                                            .getCount() > 0) {
                                        String formId = cursor.getString(cursor.getColumnIndex("_id"));

                                        // Returns a folder path under BACKUP_INSTANCES_PATH built
                                        // from the instance path, or null, in which case no backup
                                        // record is created.
                                        String backupFolder = CommonUtils.getInstance().createNewInstanceFolder(instancePath, GlobalConstants.BACKUP_INSTANCES_PATH);
                                        if (null != backupFolder) {
                                            // The backup row copies project and form columns from
                                            // the sent record; its returned id is used when
                                            // linking edited records below.
                                            long backupId = fda.createFile(backupFolder, "backup",
                                                    "",
                                                    cursor.getString(cursor.getColumnIndex("project_id")),
                                                    cursor.getString(cursor.getColumnIndex("project_name")),
                                                    cursor.getString(cursor.getColumnIndex("form_id")),
                                                    cursor.getString(cursor.getColumnIndex("form_name")),
                                                    cursor.getString(cursor.getColumnIndex("form_key")), "");
                                            if (CommonUtils.getInstance().isBayadaAccount(this)) {
                                                fda.updateBayadaCaregiverInfo(instancePath, backupFolder);

                                                // When the sent record came from a clone, the new
                                                // backup row is marked "clone" and the record named
                                                // by last_send_edited_id is marked "edited_sent".
                                                if ("clone".equals(cursor.getString(cursor.getColumnIndex("last_send_edited")))) {
                                                    fda.updateBayadaLastSentEdited(String.valueOf(backupId), "clone");
                                                    fda.updateBayadaLastSentEdited(String.valueOf(cursor.getString(cursor.getColumnIndex("last_send_edited_id"))), "edited_sent");
                                                }
                                            }
                                            // The form stack entry is removed only when the sent
                                            // record's _id equals the id that popStackFormListId
                                            // returns.
                                            if (formId.equals(FormEntryActivity.popStackFormListId(this))) {
                                                FormEntryActivity.removeStackFormListById(this, formId);
                                            }

                                            // Signature files are deleted from the parent of the
                                            // backup folder, first on the APP_PATH side and then
                                            // on the INTERNAL_APP_PATH side, and the backup record
                                            // is flagged afterwards.
                                            if (CommonUtils.getInstance().isNeedToRemoveSignature(this)) {
                                                File instancesFolder = new File(backupFolder);
                                                File backupInstanceFolder = instancesFolder.getParentFile();
                                                File[] signature = backupInstanceFolder.listFiles();
                                                boolean isSignatureDeleted = false;
                                                // listFiles returns null when the folder is missing
                                                // or unreadable; that side is then skipped.
                                                if (signature != null) {
                                                    for (int index = 0; index < signature.length; index++) {
                                                        File signatureFile = signature[index];
                                                        if (CommonUtils.getInstance().isSignatureFile(signatureFile.getName())) {
                                                            boolean deleted = signatureFile.delete();
                                                            Log.d(t, "uploadingComplete: delete signature: "
                                                                    + signatureFile.getName() + ":" + deleted);
                                                            isSignatureDeleted = true;
                                                        }

                                                    }
                                                }

                                                // Maps the external backup path to the internal one
                                                // by replacing the APP_PATH prefix text with
                                                // INTERNAL_APP_PATH.
                                                String backupInstanceInternalPath = backupFolder.replace(GlobalConstants.APP_PATH,
                                                        GlobalConstants.INTERNAL_APP_PATH);
                                                File instancesInternalFolder = new File(backupInstanceInternalPath);
                                                File backupInternalInstanceFolder = null;
                                                backupInternalInstanceFolder = instancesInternalFolder.getParentFile();
                                                File[] signatureInternal = backupInternalInstanceFolder.listFiles();
                                                if (signatureInternal != null) {
                                                    for (int index = 0; index < signatureInternal.length; index++) {
                                                        File signatureFile = signatureInternal[index];
                                                        if (CommonUtils.getInstance().isSignatureFile(signatureFile.getName())) {
                                                            boolean deleted = signatureFile.delete();
                                                            Log.d(t, "uploadingComplete: INTERNAL delete signature: "
                                                                    + signatureFile.getName() + ":" + deleted);
                                                            isSignatureDeleted = true;
                                                        }
                                                    }
                                                }

                                                // The flag is set when a signature file was found on
                                                // either side, even if File.delete returned false
                                                // for it.
                                                if (isSignatureDeleted) {
                                                    CommonUtils.getInstance().setLocalRecordNeedToClearSignature(this, backupFolder, true);
                                                }
                                            }

                                        }
                                    } else {
                                        Log.e(t, "folder not exists: " + instancePath);
                                    }

                                } catch (Exception e) {
                                    // Any backup error is logged and skipped; the finally below
                                    // still closes the cursor.
                                    Log.e(t, "backup sent form before deleting error ");
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }

                            }
                        }
                    }
                }
            } finally {
                fda.close();
            }

            // Deletes the folder holding each sent instance file: "/a/instances/f1/f1.xml" gives
            // lastIndexOf 15 and the folder "/a/instances/f1". A path with no "/" makes substring
            // throw, which the outer catch handles.
            for (String instance : uploadedInstances) {
                int indx = instance.lastIndexOf("/");
                String formPath = instance.substring(0, indx);
                FileUtils.deleteFolder(formPath);

                String internalFormPath = formPath.replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
                boolean isDeleted = FileUtils.deleteFolder(internalFormPath);
                Log.i(t, "uploadingComplete: deleteFolder: " + internalFormPath + ":" + isDeleted);

            }

            // A new read-only adapter is opened because the first one was closed, and the cleanup
            // runs after the folders are deleted.
            fda = new FileDbAdapter(this);
            fda.openReadOnly();
            fda.cleanFilesByType(this, "instance");
            fda.close();

            // Checked in this order: a big file wins even when other rows were counted, so
            // RESULT_DIALOG is not shown until the user decides in INFORM_DIALOG.
            if (bIsBigFileFound) {
                showDialog(INFORM_DIALOG);
            } else if (totalCountFailed != 0 || totalCountSuccess != 0) {
                showResults();
                Intent resultData = new Intent();
                resultData.putExtra("success", true);
                resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                setResult(RESULT_OK, resultData);
            } else {
                // Reached when no row was counted either way, for example when every row was
                // cancelled or sent without media.
                List<CustomLayoutUtils.UserVariables> notSynchronizedVariablesList = CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(this);

                if (notSynchronizedVariablesList != null
                        && notSynchronizedVariablesList.size() > 0) {
                    synchronizeVariables(notSynchronizedVariablesList);
                } else {

                    // finish() only schedules closing, so the update-check activity can still be
                    // started after it.
                    finish();
                    // Package the result to be returned - none in this case

                    if (this.checkForUpdatingAfterSent &&
                            MobileSettings.canCheckForUpdates(InstanceUploaderActivity.this)) {
                        Intent toSoftStartActivity = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                        startActivity(toSoftStartActivity);
                    }

                }

            }

        } catch (Exception ex) {
            // Any exception in the handling above, including one from a null result list, counts
            // one more failure and shows the results dialog.
            final String errMsg = "null pointer due to cancelling";
            Log.e(t, errMsg);
            totalCountFailed++;
            showResults();
        } finally {
            // Cleared in every case, so SendPendingDataService can start another run once this one
            // ends.
            if (isSendingPendingRecords) {
                Log.i(t, "Set isSendingPendingRecords = FALSE");
                SendPendingDataService.isSendingPendingRecords = false;
            }
        }
    }

    /**
     * Show the results after the uploading is complete.
     */
    private void showResults() {
        showDialog(RESULT_DIALOG);
    }

    /**
     * Called by the InstanceUploader as it updates each instance.
     */
    @Override
    public void progressUpdate(int progress, int total) {
        // A -1, -1 pair is never shown as progress. The message uses the stored totalCount rather
        // than the total argument; progress 2 with totalCount 5 formats sendingXofYitems with 2
        // and 5.
        if (progress != -1 && total != -1) {
            this.totalCountDone = progress;
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(
                        R.string.sendingXofYitems, progress, this.totalCount));
                Log.i(t, "mInstanceUploaderTask.isCancellable: " + mInstanceUploaderTask.isCancellable);
                // The cancel button is enabled only while the task reports isCancellable.
                mProgressDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(mInstanceUploaderTask.isCancellable);
                mProgressDialog.getButton(Dialog.BUTTON_POSITIVE).invalidate();

            }

        }
        // Completes a cancel the user asked for while the task could not be cancelled: once the
        // cancelling dialog is up and the task sends -1, -1, the task is cancelled.
        if (mProgressDialog2 != null && mProgressDialog2.isShowing() && isCancelled) {
            if (progress == -1 && total == -1) {
                Log.i(t, "upload cancelled !");
                mInstanceUploaderTask.cancel(true);
            }
        }

    }

    /**
     * Builds the managed dialog for each id and records it in mCurrentDlg so onPause and onResume
     * can remove and rebuild it. Every dialog is set not cancelable and gets onKeyDialog; an
     * exception while building returns null, so that dialog is not shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        try {
            switch (id) {
                case PROGRESS_DIALOG:
                    // Progress dialog shown while the task runs; its positive button, labelled
                    // cancel, is handled by loadingButtonListener.
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setTitle(getString(R.string.uploading_data));
                    mProgressDialog.setMessage(getString(R.string.please_wait));
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.cancel),
                            loadingButtonListener);

                    // When the dialog is rebuilt after onPause or a configuration change, it shows
                    // the last reported count instead of the wait message.
                    if (totalCountDone > 0)
                        mProgressDialog.setMessage(getResources().getString(
                                R.string.sendingXofYitems, totalCountDone, this.totalCount));

                    dialog = mProgressDialog;

                    mCurrentDlg = PROGRESS_DIALOG;
                    mProgressDialog.setOnKeyListener(onKeyDialog);

                    // On Android P and later, the message is set again one second after creation
                    // to please_wait followed by a newline and a tab, replacing any progress text
                    // written in that second.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        final Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                mProgressDialog.setMessage(getString(R.string.please_wait) + "\n\t");
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }

                    break;


                case ALERT_DIALOG:
                    // Asked when isGPRSReady is true: Send anyway runs the same steps as the
                    // direct path in startUpload, and Cancel finishes without setting a result.
                    mAlertDialog = new AlertDialog.Builder(this).create();
                    mAlertDialog.setMessage(getString(R.string.slow_speed_connection_msg));

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // BUTTON1 and BUTTON2 are the older names of the positive and
                                // negative buttons that setButton and setButton2 attach.
                                case DialogInterface.BUTTON1: // Yes button
                                    dialog.dismiss();
                                    // Removed rather than only dismissed, so a rebuild cannot
                                    // bring it back; mCurrentDlg then moves on to PROGRESS_DIALOG.
                                    removeDialog(ALERT_DIALOG);
                                    bMediaOk = true;
                                    InstanceUploaderActivity.this.mInstanceUploaderTask
                                            .setMediaSendOK(bMediaOk);

                                    String[] selectedInstances = InstanceUploaderActivity.this.mInstances
                                            .toArray(new String[totalCount]);
                                    CommonUtils.getInstance().setSensorOrientation(InstanceUploaderActivity.this, false);
                                    InstanceUploaderActivity.this.mInstanceUploaderTask
                                            .execute(selectedInstances);
                                    showDialog(PROGRESS_DIALOG);

                                    break;
                                case DialogInterface.BUTTON2: // No button
                                    dialog.dismiss();
                                    finish();
                                    break;
                            }
                        }
                    };
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.setButton(getString(R.string.send_anyway), listener);
                    mAlertDialog.setButton2(getString(R.string.cancel), listener);
                    dialog = mAlertDialog;

                    mCurrentDlg = ALERT_DIALOG;
                    mAlertDialog.setOnKeyListener(onKeyDialog);
                    break;

                case INFORM_DIALOG:
                    // Shown when a result row reports a big file. Each button starts a new task
                    // with an upload action: OK uses ACTION_NO_CHECK_FIRST_BIGFILE, Skip uses
                    // ACTION_CHECK_BIGFILE after dropping a path, and OK all uses
                    // ACTION_OK_ALL_BIGFILE.
                    mAlertDialog = new AlertDialog.Builder(this).create();
                    mAlertDialog.setMessage(getString(R.string.big_send_file_msg, mBigFileSize));

                    DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogs();
                            String uploadAction = "";
                            switch (which) {
                                case DialogInterface.BUTTON1: // OK button
                                    uploadAction = InstanceUploaderTask.ACTION_NO_CHECK_FIRST_BIGFILE;
                                    break;
                                case DialogInterface.BUTTON2: // Skip button
                                    uploadAction = InstanceUploaderTask.ACTION_CHECK_BIGFILE;
                                    // Drops the first outstanding path: ["a", "b"] becomes ["b"]
                                    // and b is resent; ["a"] becomes empty, so the old task is
                                    // cancelled and the activity finishes without starting
                                    // another.
                                    InstanceUploaderActivity.this.mInstances.remove(0);
                                    if (InstanceUploaderActivity.this.mInstances.size() == 0) {
                                        InstanceUploaderActivity.this.mInstanceUploaderTask.cancel(true);
                                        InstanceUploaderActivity.this.mInstanceUploaderTask = null;
                                        finish();
                                        return;
                                    }
                                    break;
                                case DialogInterface.BUTTON3: // OK all button
                                    uploadAction = InstanceUploaderTask.ACTION_OK_ALL_BIGFILE;
                                    break;
                            }
                            // A fresh task replaces the one that already finished. Unlike
                            // startUpload, the listener is set here directly before the task is
                            // executed.
                            InstanceUploaderActivity.this.mInstanceUploaderTask = null;
                            InstanceUploaderActivity.this.mInstanceUploaderTask = new InstanceUploaderTask();
                            // register this activity with the new uploader task
                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .setUploadServer("https://upload-host.example/submission");
                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .setUploaderListener(InstanceUploaderActivity.this);
                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .setActivity(InstanceUploaderActivity.this);
                            bMediaOk = true;

                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .setMediaSendOK(bMediaOk);
                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .setUploadAction(uploadAction);

                            // Sized from the current list, which can be shorter than totalCount
                            // after rows or a skipped path were removed.
                            String[] selectedInstances = InstanceUploaderActivity.this.mInstances
                                    .toArray(new String[InstanceUploaderActivity.this.mInstances
                                            .size()]);
                            CommonUtils.getInstance().setSensorOrientation(InstanceUploaderActivity.this, false);
                            InstanceUploaderActivity.this.mInstanceUploaderTask
                                    .execute(selectedInstances);
                            showDialog(PROGRESS_DIALOG);
                        }
                    };
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.setButton(getString(R.string.ok), listener2);
                    mAlertDialog.setButton2(getString(R.string.skip), listener2);
                    mAlertDialog.setButton3(getString(R.string.ok_all), listener2);
                    dialog = mAlertDialog;
                    mCurrentDlg = INFORM_DIALOG;
                    mAlertDialog.setOnKeyListener(onKeyDialog);
                    break;

                case RESULT_DIALOG:
                    // Summarizes the counts in the custom title. For example, 3 sent and 2 failed
                    // out of 5 gives upload_uccessful_and_failed with 3, 5, 2, 5. With both counts
                    // 0 the message stays empty.
                    View titleView = View.inflate(this, R.layout.no_internet_dialog, null);
                    ((ImageView) titleView.findViewById(R.id.image))
                            .setImageResource(android.R.drawable.ic_dialog_info);
                    TextView titleText = titleView.findViewById(R.id.text);

                    mAlertDialog = new AlertDialog.Builder(this).create();
                    mAlertDialog.setCustomTitle(titleView);

                    String message = "";
                    if (totalCountSuccess > 0 && totalCountFailed > 0) {
                        message = getString(R.string.upload_uccessful_and_failed,
                                totalCountSuccess, totalCount, totalCountFailed, totalCount);
                    } else if (totalCountSuccess > 0 && totalCountFailed == 0) {
                        message = getString(R.string.upload_all_successful, totalCountSuccess, totalCount);
                    }
                    else if (totalCountSuccess == 0 && totalCountFailed > 0) {
                        if (CommonUtils.getInstance().isSendOverWifiOnly(this)) {
                            message = getString(R.string.upload_some_failed_over_wifi_only, totalCountFailed, totalCount);
                        } else {
                            message = getString(R.string.upload_some_failed, totalCountFailed, totalCount);
                        }
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // Automatic retry is on whenever the retry-interval preference is anything
                    // other than "0"; the delayed block below reads it again when it runs.
                    boolean autoRetrySending = !settings
                            .getString(ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl)
                            .equals("0");

                    // With automatic retry on and failed paths queued, the title says they will be
                    // delivered later instead of giving the counts.
                    if (autoRetrySending) {
                        if (totalCountFailed > 0) {
                            if (mFailedInstances != null && mFailedInstances.size() > 0) {
                                titleText.setText(getString(R.string.guaranteed_delivery_send_failed_message));
                            }
                            else {
                                titleText.setText(message);
                            }
                        } else {
                            titleText.setText(message);
                        }

                    } else {
                        titleText.setText(message);

                    }

                    // When getAccountViolator returns "4", violation_msg replaces any message
                    // chosen above.
                    if ("4".equals(CommonUtils.getInstance().getAccountViolator(this))) {
                        titleText.setText(getString(R.string.violation_msg));
                    }

                    // OK button for the manual case: it returns success, whether new or saved
                    // forms may be opened, and the success count, then finishes and may start the
                    // update check.
                    DialogInterface.OnClickListener listener3 = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogs();
                            Intent resultData = new Intent();
                            resultData.putExtra("success", true);

                            if (isCancelledByUser) {
                                resultData.putExtra("canStartNewFormAfterSending", false);
                                resultData.putExtra("canLoadSavedForm", false);
                            }
                            else {
                                resultData.putExtra("canStartNewFormAfterSending", true);
                                resultData.putExtra("canLoadSavedForm", true);
                            }

                            resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                            setResult(RESULT_OK, resultData);
                            finish();

                            if (InstanceUploaderActivity.this.checkForUpdatingAfterSent && MobileSettings
                                    .canCheckForUpdates(InstanceUploaderActivity.this)) {
                                Intent toSoftStartActivity = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                startActivity(toSoftStartActivity);
                            }
                        }
                    };
                    // With failures and no automatic retry, the user gets OK and Details buttons
                    // and stack entries are cleaned up at once. Otherwise the dialog has no
                    // buttons and closes itself after 5 seconds.
                    if (totalCountFailed > 0 && !autoRetrySending) {
                        mAlertDialog.setButton(getString(R.string.ok), listener3);
                        mAlertDialog.setButton2(getString(R.string.upload_error_details), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialogs();
                                showDialog(RESULT_DETAILS_DIALOG);
                            }
                        });

                        // Runs while the dialog is built, before the user presses a button; it
                        // removes form stack entries for failed paths without changing their
                        // status.
                        removeStackFormListById();

                    } else {
                        // After 5 seconds this marks failures pending when automatic retry is on,
                        // closes the dialog, sets the result, then either synchronizes variables
                        // or finishes. Account-specific steps follow.
                        Runnable r = new Runnable() {

                            public void run() {
                                try {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InstanceUploaderActivity.this);
                                    // Read again when the block runs, so a preference change
                                    // during the 5-second wait is honored.
                                    boolean autoRetry = !prefs
                                            .getString(ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl)
                                            .equals("0");
                                    if (autoRetry) {
                                        processForGuaranteeDelivery();
                                    }
                                    try {
                                        // dismissDialog throws when no dialog with this id was
                                        // shown through showDialog; the error is logged and the
                                        // block continues.
                                        dismissDialog(RESULT_DIALOG);
                                    } catch (Exception e) {
                                        Log.e(t, "dismissDialog error");
                                        e.printStackTrace();
                                    }
                                    Intent resultData = new Intent();
                                    resultData.putExtra("success", true);

                                    if (isCancelledByUser) {
                                        resultData.putExtra("canStartNewFormAfterSending", false);
                                        resultData.putExtra("canLoadSavedForm", false);
                                    }
                                    else {
                                        resultData.putExtra("canStartNewFormAfterSending", true);
                                        resultData.putExtra("canLoadSavedForm", true);
                                    }

                                    resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                                    setResult(RESULT_OK, resultData);

                                    // Changed user variables are sent first, and
                                    // synchronizationComplete then finishes; otherwise the
                                    // activity finishes here.
                                    List<CustomLayoutUtils.UserVariables> notSynchronizedVariablesList = CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(InstanceUploaderActivity.this);

                                    if (notSynchronizedVariablesList != null
                                            && notSynchronizedVariablesList.size() > 0) {
                                        synchronizeVariables(notSynchronizedVariablesList);
                                    }
                                    else {
                                        finish();

                                        if (InstanceUploaderActivity.this.checkForUpdatingAfterSent && MobileSettings
                                                .canCheckForUpdates(InstanceUploaderActivity.this)) {
                                            Intent toSoftStartActivity = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                            startActivity(toSoftStartActivity);
                                        }

                                    }

                                    // For the special account type, at least one success with a
                                    // retry interval other than "0" broadcasts pendingvalueevent
                                    // with a true extra so the pending-send service restarts.
                                    if (CommonUtils.getInstance().isBayadaAccount(InstanceUploaderActivity.this)) {
                                        if (totalCountSuccess > 0) {
                                            String timeSettings = prefs
                                                    .getString(ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl);

                                            if (!timeSettings.equals("0")) {
                                                Log.i(t, "uploading complete restart send pending service");

                                                Intent broadcastIntent = new Intent("com.renvorio.doforms.android.services.pendingvalueevent");
                                                broadcastIntent.putExtra("com.renvorio.doforms.android.services.pendingvalueevent", true);
                                                sendBroadcast(broadcastIntent);
                                            }
                                        }
                                    }

                                    InstanceUploaderActivity activity = InstanceUploaderActivity.this;
                                    // For the special account type with auto logout, logout
                                    // happens only when every counted instance succeeded: success
                                    // above 0 and failures at 0.
                                    if (CommonUtils.getInstance().isBayadaAccount(activity)
                                            && CommonUtils.getInstance().isBayadaAutoLogout(activity)) {
                                        Log.i(t, "uploading complete totalCountSuccess:" + totalCountSuccess);
                                        if (totalCountSuccess > 0 && totalCountFailed == 0) {
                                            CommonUtils.getInstance().setLogout(activity);
                                            CommonUtils.getInstance().logoutBayada(activity);
                                        }
                                    }

                                } catch (Exception ex) {
                                    // An exception is only printed; the steps after the one that
                                    // threw are skipped.
                                    ex.printStackTrace();
                                }
                            }
                        };
                        // Each build of RESULT_DIALOG posts its own runnable, including the
                        // rebuild in onResume after onPause removed the dialog.
                        new Handler().postDelayed(r, 5 * 1000); // wait for 5 secs
                    }
                    dialog = mAlertDialog;
                    mCurrentDlg = RESULT_DIALOG;
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.setOnKeyListener(onKeyDialog);
                    break;
                case PROGRESS_DIALOG_2:
                    // Shown while a cancel is in progress; it has no buttons and goes away when
                    // uploadingComplete calls dismissDialogs, since mCurrentDlg then names it.
                    mProgressDialog2 = new ProgressDialog(this);
                    mProgressDialog2.setTitle(getString(R.string.canceling_upload));
                    mProgressDialog2.setMessage(getString(R.string.please_wait));
                    mProgressDialog2.setIndeterminate(true);
                    mProgressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog2.setCancelable(false);

                    dialog = mProgressDialog2;

                    mCurrentDlg = PROGRESS_DIALOG_2;
                    mProgressDialog2.setOnKeyListener(onKeyDialog);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        final Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                mProgressDialog2.setMessage(getString(R.string.please_wait) + "\n\t");
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }
                    break;
                case RESULT_DETAILS_DIALOG:
                    // Lists the collected error lines with a heading; when results is blank the
                    // message is empty.
                    mAlertDialog = new AlertDialog.Builder(this).create();
                    mAlertDialog.setTitle(getString(R.string.send_result));
                    String dialogMessage = "";
                    if (!results.trim().equals("")) {
                        dialogMessage = getString(R.string.error_details)
                                + results;
                    }
                    mAlertDialog.setMessage(dialogMessage);

                    // Unlike the RESULT_DIALOG buttons, this OK always returns
                    // canStartNewFormAfterSending as true and does not set canLoadSavedForm.
                    DialogInterface.OnClickListener clickResultListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogs();

                            Intent resultData = new Intent();
                            resultData.putExtra("success", true);
                            resultData.putExtra("canStartNewFormAfterSending", true);
                            resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                            setResult(RESULT_OK, resultData);
                            finish();

                            if (InstanceUploaderActivity.this.checkForUpdatingAfterSent && MobileSettings
                                    .canCheckForUpdates(InstanceUploaderActivity.this)) {
                                Intent toSoftStartActivity = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
                                startActivity(toSoftStartActivity);
                            }
                        }
                    };
                    mAlertDialog.setButton(getString(R.string.ok), clickResultListener);
                    dialog = mAlertDialog;
                    mCurrentDlg = RESULT_DETAILS_DIALOG;
                    mAlertDialog.setCancelable(false);
                    mAlertDialog.setOnKeyListener(onKeyDialog);
                    break;
            }
        } catch (Exception e) {
            // a dialog that could not be built is not shown
            return null;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the counters and messages saved in onSaveInstanceState. The path lists are not
        // saved, so mInstances is read again from the intent in onCreate with every original path.
        Log.i(t, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        this.totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
        this.totalCountDone = savedInstanceState.getInt(KEY_TOTALCOUNT_DONE);
        this.totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
        this.totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
        this.totalCountCancelled = savedInstanceState.getInt(KEY_TOTALCOUNT_CANCELLED);
        this.results = savedInstanceState.getString(KEY_SEND_RESULTS);
        this.bMediaOk = savedInstanceState.getBoolean(KEY_MEDIA_OK);
        this.mBigFileSize = savedInstanceState.getString(KEY_BIG_FILE_SIZE);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Also saves mCurrentDlg, which onCreate reads back rather than onRestoreInstanceState.
        Log.i(t, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TOTALCOUNT, this.totalCount);
        outState.putInt(KEY_TOTALCOUNT_DONE, this.totalCountDone);
        outState.putInt(KEY_TOTALCOUNT_SUCCESS, this.totalCountSuccess);
        outState.putInt(KEY_TOTALCOUNT_FAILED, this.totalCountFailed);
        outState.putInt(KEY_TOTALCOUNT_CANCELLED, this.totalCountCancelled);
        outState.putString(KEY_SEND_RESULTS, results);
        outState.putBoolean(KEY_MEDIA_OK, this.bMediaOk);
        outState.putString(KEY_BIG_FILE_SIZE, this.mBigFileSize);
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
    }

    /**
     * The task returned here is what getLastNonConfigurationInstance gives startUpload after a
     * configuration change, so the upload continues instead of starting again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.i(t, "onRetainNonConfigurationInstance");
        // pass the thread on restart
        return this.mInstanceUploaderTask;
    }

    /**
     * Clears the static sending flag if this activity set it, even when the activity is destroyed
     * before uploadingComplete runs.
     */
    @Override
    protected void onDestroy() {
        Log.i(t, "onDestroy");

        if (isSendingPendingRecords) {
            Log.i(t, "Set isSendingPendingRecords = FALSE");
            SendPendingDataService.isSendingPendingRecords = false;
        }

        super.onDestroy();
    }

    /**
     * The current dialog is removed so it is not tied to a paused window; mCurrentDlg is kept so
     * onResume can rebuild it.
     */
    @Override
    protected void onPause() {
        Log.i(t, "onPause");
        dismissDialogs();
        super.onPause();
    }

    /**
     * Re-attaches the task's listener, then rebuilds the dialog removed in onPause by calling
     * onCreateDialog again.
     */
    @Override
    protected void onResume() {
        Log.i(t, "onResume");
        // reset the uploader listener
        if (this.mInstanceUploaderTask != null) {
            this.mInstanceUploaderTask.setUploaderListener(this);
        }
        showDialog(mCurrentDlg);
        super.onResume();
    }

    /**
     * Dismiss any dialogs we have put up.
     */
    private void dismissDialogs() {
        // mCurrentDlg is not reset here, so a later onResume shows the same id again unless
        // another dialog has been built in the meantime.
        removeDialog(mCurrentDlg);
    }

    private static final String KEY_CURRENT_DIALOG = "key current dialog";

    private ProgressDialog mProgressDialog;
    private ProgressDialog mProgressDialog2;

    private AlertDialog mAlertDialog;

    /**
     * Cancel button of the progress dialog. A cancellable task is cancelled at once; otherwise
     * isCancelled is set and progressUpdate cancels the task when the -1, -1 pair arrives. Both
     * cases show the cancelling dialog and mark the cancel as the user's.
     */
    DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
            isCancelledByUser = true;
            if (mInstanceUploaderTask.isCancellable) {
                showDialog(PROGRESS_DIALOG_2);
                mInstanceUploaderTask.cancel(true);
            }
            else {
                isCancelled = true;
                showDialog(PROGRESS_DIALOG_2);
            }


        }
    };

    /**
     * Returning true only for the search key consumes it; other keys get the dialog's default
     * handling, where back does nothing because every dialog is not cancelable.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int arg1, KeyEvent event) {
            return arg1 == KeyEvent.KEYCODE_SEARCH;

        }
    };

    /**
     * Marks the failed instances as pending so that they are sent again later.
     */
    private void processForGuaranteeDelivery() {
        // Runs from the delayed RESULT_DIALOG block when automatic retry is on. Each failed path
        // is set to "pending_for_geofence" or "pending", retried once if updateFile returns false,
        // and its form stack entry is removed; isProcessedSuccessfully holds only the last
        // outcome.
        Log.d(t, "processForGuaranteeDelivery - start");

        boolean isProcessedSuccessfully = false;

        if (totalCountFailed > 0) {
            Log.i(t, "processForGuaranteeDelivery - totalCountFailed = " + totalCountFailed);

            if (mFailedInstances != null && mFailedInstances.size() > 0) {

                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();

                for (int index = 0; index < mFailedInstances.size(); index++) {

                    // Geofence-held paths keep their own status, so the pending-send service does
                    // not pick them up like ordinary pending records.
                    if (mPendingForGeofenceInstances.contains(mFailedInstances.get(index))) {
                        isProcessedSuccessfully = fda.updateFile(mFailedInstances.get(index), "pending_for_geofence");
                        Log.i(t, "processForGuaranteeDelivery " + mFailedInstances.get(index) + ":" + isProcessedSuccessfully);
                        if (!isProcessedSuccessfully) {
                            // try once more
                            isProcessedSuccessfully = fda.updateFile(mFailedInstances.get(index), "pending_for_geofence");
                            Log.i(t, "processForGuaranteeDelivery 2nd:" + mFailedInstances.get(index) + ":" + isProcessedSuccessfully);
                        }
                    }
                    else {
                        isProcessedSuccessfully = fda.updateFile(mFailedInstances.get(index), "pending");
                        Log.i(t, "processForGuaranteeDelivery " + mFailedInstances.get(index) + ":" + isProcessedSuccessfully);
                        if (!isProcessedSuccessfully) {
                            // try once more
                            isProcessedSuccessfully = fda.updateFile(mFailedInstances.get(index), "pending");
                            Log.i(t, "processForGuaranteeDelivery 2nd:" + mFailedInstances.get(index) + ":" + isProcessedSuccessfully);
                        }
                    }

                    // Looks up the record by path to get its _id; the stack entry is removed only
                    // when that id matches popStackFormListId, and any error is logged so the loop
                    // goes on.
                    Cursor cursor = fda.fetchFilesByPath(mFailedInstances.get(index), null);
                    try {
                        if (cursor
                                .getCount() > 0) {
                            String formId = cursor.getString(cursor.getColumnIndex("_id"));
                            if (formId.equals(FormEntryActivity.popStackFormListId(InstanceUploaderActivity.this))) {
                                FormEntryActivity.removeStackFormListById(InstanceUploaderActivity.this, formId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(t, "processForGuaranteeDelivery error ");
                        e.printStackTrace();
                    }

                    // A trace entry is written for every failed path, whether or not the status
                    // update succeeded.
                    CommonUtils.getInstance().traceBayadaInfoInAction(this, "Submitted", ", Pending, path:" + mFailedInstances.get(index));
                }

                fda.close();
            }
        }

        Log.d(t, "processForGuaranteeDelivery - END");
    }

    private void removeStackFormListById() {
        // The stack cleanup part of processForGuaranteeDelivery without any status change, used
        // when failures are shown with buttons and automatic retry is off.
        Log.d(t, "removeStackFormListById - start");

        if (totalCountFailed > 0) {
            Log.i(t, "removeStackFormListById - totalCountFailed = " + totalCountFailed);

            if (mFailedInstances != null && mFailedInstances.size() > 0) {

                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();

                for (int index = 0; index < mFailedInstances.size(); index++) {
                    Cursor cursor = fda.fetchFilesByPath(mFailedInstances.get(index), null);
                    try {
                        if (cursor
                                .getCount() > 0) {
                            String formId = cursor.getString(cursor.getColumnIndex("_id"));
                            if (formId.equals(FormEntryActivity.popStackFormListId(InstanceUploaderActivity.this))) {
                                FormEntryActivity.removeStackFormListById(InstanceUploaderActivity.this, formId);
                            }
                        }
                        cursor.close();
                    } catch (Exception e) {
                        Log.e(t, "removeStackFormListById error ");
                        e.printStackTrace();
                    }

                    CommonUtils.getInstance().traceBayadaInfoInAction(this, "Submitted", ", Pending, path:" + mFailedInstances.get(index));
                }

                fda.close();
            }
        }

        Log.d(t, "removeStackFormListById - END");
    }

    /**
     * Built and shown by startUpload when sending is limited to wifi and wifi is off, before any
     * task runs. With automatic retry it shows the delivery message, closes itself after 5
     * seconds, marks every outstanding path pending and finishes. Without it, the user can open
     * details or press OK.
     */
    public AlertDialog createSendOverWifiOnlyAlert(final Context context) {
        View titleView = View.inflate(this, R.layout.no_internet_dialog, null);
        ((ImageView) titleView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
        final TextView titleText = titleView.findViewById(R.id.text);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCustomTitle(titleView);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoRetrySending = !settings
                .getString(ServerPreferences.KEY_RETRY_INTERVAl, ServerPreferences.DEFAULT_RETRY_INTERVAl)
                .equals("0");

        // The retry check is the same as in RESULT_DIALOG: any retry interval other than "0"
        // counts as on.
        if (autoRetrySending) {
            Log.d(t, "createSendOverWifiOnlyAlert - autoRetrySending");

            String message = context.getResources().getString(R.string.guaranteed_delivery_send_failed_message);
            titleText.setText(message);

            final Runnable r = new Runnable() {

                public void run() {
                    alertDialog.dismiss();
                    Log.i(t, "callback for autoRetrySending");

                    FileDbAdapter fda = new FileDbAdapter(InstanceUploaderActivity.this);
                    fda.open();
                    // Nothing has been sent yet, so every path in mInstances is marked; 3 paths
                    // mean 3 updateFile calls.
                    for (int index = 0; index < mInstances.size(); index++) {
                        fda.updateFile(mInstances.get(index), "pending");
                    }
                    fda.close();

                    Intent resultData = new Intent();
                    resultData.putExtra("success", true);
                    resultData.putExtra("canStartNewFormAfterSending", true);
                    resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                    setResult(RESULT_OK, resultData);
                    finish();
                }
            };
            new Handler().postDelayed(r, 5 * 1000); // wait for 5 secs
        } else {
            Log.d(t, "createSendOverWifiOnlyAlert - normal");

            // Both counts are the number of outstanding paths, because none was sent; 4 paths fill
            // the message with 4 and 4.
            String message = getResources().getString(R.string.upload_some_failed_over_wifi_only, mInstances.size(),
                    mInstances.size());
            titleText.setText(message);

            alertDialog.setButton2(getString(R.string.upload_error_details), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // reset error message
                    results = "";
                    // add additional error messages
                    for (int i = 0; i < mInstances.size(); i++) {
                        // results is cleared first, so pressing Details again does not repeat
                        // lines; each path adds one "no Wifi connection" line numbered from 1.
                        results = results
                                + getString(R.string.error_form, i + 1, "no Wifi connection");
                    }
                    showDialog(RESULT_DETAILS_DIALOG);
                }
            });
            alertDialog.setButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent resultData = new Intent();
                    resultData.putExtra("success", true);
                    resultData.putExtra("canStartNewFormAfterSending", true);
                    resultData.putExtra(KEY_IS_SUBMIT_ALL_COUNT_SUCCESS, totalCountSuccess);
                    setResult(RESULT_OK, resultData);
                    finish();
                }
            });
        }

        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * The first result string is the task's status, and a null or empty list counts as
     * "noVariableToSync". On that status or "syncSuccessfully", each local variable's version is
     * stored and its changed flag cleared; any other status leaves them as they were. The activity
     * finishes in every case.
     */
    @Override
    public void synchronizationComplete(ArrayList<String> result, List<CustomLayoutUtils.UserVariables> localVariablesList) {
        String resultString = "";

        // Only the first element is read; any further elements are ignored.
        if (result != null && result.size() > 0) {
            resultString = result.get(0);
        } else {
            resultString = "noVariableToSync";
        }

        // Versions are recorded only on these two statuses, so failed variables stay marked
        // changed for a later synchronization.
        if (resultString.equals("noVariableToSync") || resultString.equals("syncSuccessfully")) {
            if (localVariablesList != null
                    && localVariablesList.size() > 0) {
                for (CustomLayoutUtils.UserVariables variable : localVariablesList) {
                    CustomLayoutUtils.getInstance().setUserVariableValueVer(
                            InstanceUploaderActivity.this,
                            variable.ID,
                            variable.Version);

                    CustomLayoutUtils
                            .getInstance()
                            .setUserVariableChangedValueFlag(
                                    InstanceUploaderActivity.this,
                                    variable.ID,
                                    false);
                }
            }

        }

        if (synchronizingDialog != null && synchronizingDialog.isShowing()) {
            synchronizingDialog.dismiss();
        }

        // The dialog is dismissed first so it does not outlive the activity when finish runs.
        finish();

        if (this.checkForUpdatingAfterSent && MobileSettings
                .canCheckForUpdates(InstanceUploaderActivity.this)) {
            Intent toSoftStartActivity = new Intent(getApplicationContext(), StartUpSignUpActivity.class);
            startActivity(toSoftStartActivity);
        }
    }

    /**
     * Unmanaged progress dialog with its own title view; because mCurrentDlg does not track it,
     * onPause does not remove it.
     */
    private void showSynchronizingDialog() {
        View titleView = View.inflate(this, R.layout.form_update_title, null);
        TextView titleText = titleView.findViewById(R.id.text);
        titleText.setText(R.string.user_variables_synchronizing_message);

        synchronizingDialog = new ProgressDialog(this);
        synchronizingDialog.setCustomTitle(titleView);
        synchronizingDialog.setMessage(getString(R.string.please_wait));
        synchronizingDialog.setIndeterminate(true);
        synchronizingDialog.setCancelable(false);
        synchronizingDialog.show();
    }

    /**
     * Shows the synchronizing dialog, then runs the task with this activity as its listener so
     * synchronizationComplete finishes the activity. An exception is only printed.
     */
    private void synchronizeVariables(List<CustomLayoutUtils.UserVariables> localVariablesList) {
        try {
            showSynchronizingDialog();
            SynchronizationVariablesTask saveTask = new SynchronizationVariablesTask(this);
            saveTask.setLocalVariablesList(localVariablesList);
            saveTask.setListener(this);
            // The task gets a single argument, an empty String array, and the local variables are
            // passed through setLocalVariablesList before it runs.
            saveTask.execute(new Object[]{new String[0]});
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The permission result is only logged: the upload starts whether or not READ_PHONE_STATE was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isPermGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        Log.i(t, "onRequestPermissionsResult READ_PHONE_STATE isPermGranted:" + isPermGranted);

        // startUpload also checks for a retained task, so a call here after a configuration change
        // re-attaches to it instead of starting another.
        startUpload();
    }
}
