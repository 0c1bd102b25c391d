/*
 * Uploads pending form submissions in the background on a repeating retry timer. Each run clears
 * the pending locks, checks connectivity and the send-over-Wi-Fi-only setting, collects the
 * pending paths, locks them and commits, then hands the paths to an InstanceUploaderTask.
 * uploadingComplete receives the per-file results, updates each database row, backs up and deletes
 * successfully sent folders, unlocks, broadcasts, plays a sound and schedules the next run. The
 * static isSendingPendingRecords flag stops a second run from starting while one is in progress.
 * Every path that ends a run or starts no upload clears that flag, and every path that starts no
 * upload schedules the next run.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendPendingDataService extends Service implements
        InstanceUploaderListener {

    private static final String TAG = "SendPendingDataService";
    /**
     * Shared by all instances and replaced with a new Timer on each reschedule; onDestroy cancels
     * and nulls whichever one is current.
     */
    private static Timer timer = new Timer();
    /**
     * An AsyncTask executes only once, so uploadingComplete replaces this after each upload.
     */
    private InstanceUploaderTask mInstanceUploaderTask;

    public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.pendingvalueevent";
    public static final String BROADCAST_SEND_ACTION = "com.renvorio.doforms.android.services.send.displayevent";
    public static final String KEY_COUNT = "count";

    /**
     * Set by mainTask before an upload starts and cleared on every path that ends a run, including
     * onDestroy, so runs never overlap.
     */
    public static boolean isSendingPendingRecords = false;

    Intent intent;
    /**
     * Retry interval in seconds; onCreate sets it from the preference in minutes, for example 5
     * minutes gives 300.
     */
    public int TIMER_PERIOD = 60 * 0;

    /**
     * Gate checked by mainTask; onDestroy clears it so a task already queued on the timer does
     * nothing.
     */
    boolean runFlag = false;

    MediaPlayer player;


    /**
     * Runs the first upload attempt right away instead of waiting for the timer; later attempts
     * are chained by rescheduling at the end of each run.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mInstanceUploaderTask = new InstanceUploaderTask();

        // Get preference value
        String period = (PreferenceManager.getDefaultSharedPreferences(this)
                .getString(ServerPreferences.KEY_RETRY_INTERVAl,
                        ServerPreferences.DEFAULT_RETRY_INTERVAl));
        // A non-numeric preference value makes Integer.valueOf throw NumberFormatException here,
        // which aborts onCreate.
        int minutes = Integer.valueOf(period);
        TIMER_PERIOD = 60 * minutes; // in sec

        // Notification player
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // If resolving or creating the default notification sound throws, the bundled raw
            // sound is used instead.
            player = MediaPlayer.create(SendPendingDataService.this,
                    notification);
        } catch (Exception e) {
            e.printStackTrace();
            player = MediaPlayer.create(SendPendingDataService.this,
                    R.raw.notification);
        }

        timer = new Timer();
        Log.d(TAG, "onCreate TIMER_PERIOD(sec): " + TIMER_PERIOD);

        // With an interval of 0 (or less) the first run is skipped and nothing ever schedules one,
        // so this instance uploads nothing.
        if (TIMER_PERIOD > 0) {
            runFlag = true;
            // run() is called directly rather than scheduled, so this first attempt executes
            // synchronously on the thread calling onCreate.
            new mainTask().run();
        }
        runFlag = true;
    }

    /**
     * Returns null, so clients cannot bind and the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only logs; starting the service again does not trigger an extra upload.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Cancelling the unfinished uploader keeps it from running on after the service is gone.
        if (mInstanceUploaderTask != null
                && mInstanceUploaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            mInstanceUploaderTask.cancel(true);
        }

        runFlag = false;

        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
        isSendingPendingRecords = false;
    }

    /**
     * One upload attempt; queued runs execute on the Timer's thread, and the first one runs on the
     * thread calling onCreate.
     */
    private class mainTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Service Task runs: ");

            try {
                if (runFlag) {
                    Log.i(TAG, "isSendingPendingRecords = "
                            + isSendingPendingRecords);
                    // Setting the flag before uploadPendingData closes the window in which a
                    // second run could start; uploadPendingData or uploadingComplete clears it
                    // again.
                    if (!isSendingPendingRecords) {
                        Log.i(TAG, "Set isSendingPendingRecords = TRUE");
                        isSendingPendingRecords = true; // should be turned off
                        // when all transfer is
                        // done
                        uploadPendingData();
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "Service Task done: ");
        }
    }

    /**
     * Holds one transaction from the unlock through the lock so the set of locked files matches
     * the paths sent. bFinalized records that the adapter was already committed and closed, which
     * tells the catch and finally blocks to leave it alone.
     */
    private void uploadPendingData() {
        Cursor cursor = null;
        FileDbAdapter fda = new FileDbAdapter(this);
        boolean bFinalized = false; // set once the DB has been committed and closed
        boolean bUploadStarted = false;
        boolean bInTransaction = false; // set once BeginTransaction has returned
        try {
            fda.open();
            fda.BeginTransaction();
            bInTransaction = true;
            Log.i(TAG, "uploadPendingData: unlockPendingFiles");
            fda.unlockPendingFiles();

            // When isGPRSReady returns true the run stops with the records still pending, and the
            // timer retries later.
            if (TelephonyUtils.getInstance().isGPRSReady(this)) {
                Log.i(TAG, "uploadPendingData: no wifi or slow speed");

                Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                isSendingPendingRecords = false;
            } else if (CommonUtils.getInstance().isCellularEnabled(this)
                    && CommonUtils.getInstance().isSendOverWifiOnly(this)) {
                // Cellular enabled but sending restricted to Wi-Fi:
                // leave the records pending, whatever the current connection
                Log.i(TAG,
                        "uploadPendingData: not send due to [SendOverWifiOnly]");
                Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                isSendingPendingRecords = false;
            } else {
                // Paths are copied into an array and the files locked before the commit, so the
                // uploader works from a fixed list while the database is closed.
                cursor = fda.fetchPendingFiles(false);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        Log.i(TAG, "uploadPendingData: pending count: " + cursor.getCount());
                        String[] projectStringArray = new String[cursor.getCount()];
                        int counter = 0;
                        // Reads from the cursor's current position until isAfterLast; the array is
                        // sized by getCount, so each row fills exactly one slot.
                        while (!cursor.isAfterLast()) {
                            projectStringArray[counter] = cursor.getString(cursor
                                    .getColumnIndex("path"));
                            counter++;
                            cursor.moveToNext();
                        }

                        // lock all pending files
                        fda.lockPendingFiles();
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }

                        Log.i(TAG, "uploadPendingData: Locked Pending files ");

                        // The adapter is committed and closed before the upload starts;
                        // uploadingComplete opens its own adapter to record the results.
                        fda.CommitTransaction();
                        fda.EndTransaction();
                        fda.close();
                        fda = null;
                        bFinalized = true;

                        Log.i(TAG, "uploadPendingData: finalize DB");

                        mInstanceUploaderTask
                                .setUploadServer("https://forms-server.example/submission");
                        mInstanceUploaderTask.setMediaSendOK(true);

                        mInstanceUploaderTask.setUploaderListener(this);
                        mInstanceUploaderTask.setActivity(this);

                        mInstanceUploaderTask.execute(projectStringArray);
                        // From here rescheduling is left to uploadingComplete, so the block at the
                        // end of this method does not queue a second run.
                        bUploadStarted = true;

                        Log.i(TAG, "uploadPendingData: Done");

                    } else {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                            cursor = null;
                        }

                        Log.i(TAG, "uploadPendingData: there is no pending record !");
                        Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                        isSendingPendingRecords = false;// in case of having NO pending
                        // records
                    }
                } catch (Error ex) {
                    Log.i(TAG, "uploadPendingData: Exception " + ex.toString());
                    // Only a failure before finalizing still owns the transaction; it undoes this
                    // run's locks and commits, and the finally block then ends and closes it.
                    if (!bFinalized) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        fda.unlockPendingFiles();
                        fda.CommitTransaction();
                        Log.i(TAG, "uploadPendingData: finalize DB 2A");
                    }
                    // After finalizing, for example if execute throws, bUploadStarted stays false,
                    // so the method still reschedules.
                    Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                    isSendingPendingRecords = false;
                } catch (Exception ex) {
                    Log.i(TAG, "uploadPendingData: Exception " + ex.toString());
                    if (!bFinalized) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        fda.unlockPendingFiles();
                        fda.CommitTransaction();
                        Log.i(TAG, "uploadPendingData: finalize DB 2B");
                    }
                    Log.i(TAG, "Set isSendingPendingRecords = FALSE");
                    isSendingPendingRecords = false;
                }
            }
        } catch (Error ex) {
            ex.printStackTrace();
            isSendingPendingRecords = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            isSendingPendingRecords = false;
        } finally {
            // Closes the transaction and adapter on every path that did not already finalize,
            // including the no-network and no-pending paths; a failed open or begin leaves no
            // transaction to end.
            if (bFinalized == false) {
                // A failure in open or BeginTransaction leaves bInTransaction false, so
                // EndTransaction is skipped and only close runs.
                if (bInTransaction) {
                    fda.EndTransaction();
                }
                fda.close();

                Log.i(TAG, "uploadPendingData: finalize DB 3");
            }
        }

        // re-schedule timer to run uploadPendingData when no upload was started
        if (!bUploadStarted) {
            Log.i(TAG, "uploadCompletedData done: ");
            timer = new Timer();
            timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        }
    }

    /**
     * Shows a toast only when something succeeded: both counts positive give the mixed message,
     * success only gives the success message, and failures alone show nothing.
     * BROADCAST_SEND_ACTION is sent in every case, even when both counts are 0.
     */
    private void sendBroadcast(int successCount, int failedCount) {
        String message = "";

        if (successCount > 0 && failedCount > 0) {
            message = getString(R.string.send_successfully_failed,
                    successCount, failedCount);
        } else if (successCount > 0 && failedCount == 0) {
            message = getString(R.string.send_successfully, successCount);
        }

        if (!message.equals("")) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(BROADCAST_SEND_ACTION);
        sendBroadcast(intent);

    }

    // Callback from the uploader task once the pending files have been processed
    @Override
    public void uploadingComplete(ArrayList<String[]> result) {
        InstanceUploaderTask t;
        int successCount = 0, failedCount = 0;

        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        fda.BeginTransaction();
        try {
            t = mInstanceUploaderTask;
            // Detaching the listener prevents a second callback from this finished task.
            if (t != null)
                t.setUploaderListener(null);

            if (result != null && result.size() > 0) {
                ArrayList<String> deleteFiles = new ArrayList<String>();
                for (int i = 0; i < result.size(); i++) {
                    // Non-media sent, cancelled and big-file results are not counted; deleted,
                    // invalid-data, upload-failed, completed-failed and media-send-failed results
                    // add to failedCount.
                    if (result.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT)) {
                        fda.updateFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)) {
                        fda.updatePedingFile(result.get(i)[0], "complete", "");
                        failedCount++;
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE)) {
                        // big files are left untouched
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED)) {
                        fda.updateFile(result.get(i)[0], "complete", result.get(i)[2]);
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_INVALID_DATA)) {
                        Log.d(TAG, "uploadingComplete ACTION_INVALID_DATA path:" + result.get(i)[0]);
                        fda.updateFile(result.get(i)[0], "complete", result.get(i)[2]);
                        failedCount++;
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED)) {
                        // A plain upload failure changes no row, so after the unlock below the
                        // file is pending again for the next run.
                        failedCount++;
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED)) {
                        fda.updatePedingFile(result.get(i)[0], "complete", result.get(i)[2]);
                        failedCount++;
                    } else if (result.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED)) {
                        fda.updatePedingFile(result.get(i)[0], "complete", result.get(i)[2]);
                        failedCount++;
                    } else {
                        // result OK
                        deleteFiles.add(result.get(i)[0]);
                        fda.updateFile(result.get(i)[0], "", result.get(i)[2]);
                        successCount++;

                        // check grant setting for backup folder
                        boolean needToBackup = false;
                        // The backup copy is made inside this loop, before the deletion loop below
                        // removes the source folder.
                        needToBackup = CommonUtils.getInstance().isNeedToBackup(this);

                        // backup
                        if (needToBackup) {
                            try {
                                String path = result.get(i)[0];
                                String newPath = null;

                                // Builds the backup row from the sent row's project and form
                                // columns, with status backup; any failure is logged and the loop
                                // continues with the next result.
                                Cursor cursor = fda.fetchFilesByPath(path, null);
                                if (cursor.getCount() > 0) {
                                    newPath = CommonUtils.getInstance()
                                            .createNewInstanceFolder(path,
                                                    GlobalConstants.BACKUP_INSTANCES_PATH);
                                    if (newPath != null) {
                                        String projectID = cursor
                                                .getString(cursor
                                                        .getColumnIndex("project_id"));
                                        String projectName = cursor
                                                .getString(cursor
                                                        .getColumnIndex("project_name"));
                                        String formID = cursor
                                                .getString(cursor
                                                        .getColumnIndex("form_id"));
                                        String formName = cursor
                                                .getString(cursor
                                                        .getColumnIndex("form_name"));
                                        String jrformid = cursor
                                                .getString(cursor
                                                        .getColumnIndex("form_key"));
                                        String status = "backup";

                                        fda.createFile(newPath, status, "",
                                                projectID, projectName, formID,
                                                formName, jrformid, "");

                                        // Only accounts that pass this check get
                                        // updateBayadaCaregiverInfo applied to the new path.
                                        if (CommonUtils.getInstance()
                                                .isBayadaAccount(this)) {
                                            fda.updateBayadaCaregiverInfo(path,
                                                    newPath);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "folder not exists: " + path);
                                }

                                cursor.close();
                            } catch (Exception e) {
                                Log.e(TAG, "backup sent form before deleting error ");
                                e.printStackTrace();
                            }
                        }
                    }
                }

                for (String path : deleteFiles) {
                    // delete folder
                    String theFolder = path.substring(0, path.lastIndexOf("/"));
                    FileUtils.deleteFolder(theFolder);
                }

                fda.cleanFilesByType(this, "instance");
            }
        } catch (Exception e) {
            Log.e(TAG, "null pointer due to cancelling");
        }

        try {
            // Unlocking runs after the result updates, so files left pending can be picked up by
            // the next run.
            fda.unlockPendingFiles();
            fda.CommitTransaction();
        } finally {
            // The finally block ends the transaction, closes the adapter and clears the flag even
            // if the unlock or commit throws.
            fda.EndTransaction();
            fda.close();

            Log.i(TAG, "Set isSendingPendingRecords = FALSE");
            isSendingPendingRecords = false;
        }

        Log.e(TAG, "Service Task done: " + "at uploadingComplete success: "
                + successCount + ", failed: " + failedCount);
        // When either count is positive, BROADCAST_SEND_ACTION goes out here and again in
        // sendBroadcast below, so receivers get it twice.
        if (successCount > 0 || failedCount > 0) {
            try {
                sendBroadcast(new Intent(BROADCAST_SEND_ACTION));

                // Playback failures, including a null player, are caught and printed so they
                // cannot stop the rescheduling below.
                player.start();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (StackOverflowError ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        sendBroadcast(successCount, failedCount);

        // re-schedule timer to run uploadPendingData
        timer = new Timer();
        timer.schedule(new mainTask(), TIMER_PERIOD * 1000);

        mInstanceUploaderTask = new InstanceUploaderTask(); // an AsyncTask runs only once
    }

    @Override
    public void progressUpdate(int progress, int total) {
        // progress is not shown by this service
    }

}
