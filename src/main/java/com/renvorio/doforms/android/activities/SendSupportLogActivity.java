/*
 * Collects the app's log files from around a user-chosen time, zips them and hands the zips to a
 * background upload task, then reports the outcome in a dialog. The send button checks
 * connectivity, shows a progress dialog and runs sendSupportLog on a worker thread. That method
 * copies the error, start and logcat files, zips the copies (splitting them into groups when the
 * zip is over the task's size limit), deletes the copies and starts SendSupportLogTask with the
 * zip paths. The task reports back through the listener, which shows the result dialog and deletes
 * the zips. Any Cancel or Close button sets bCancelled, which the worker polls between steps.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ZipFileUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendSupportLogActivity extends doFormsActivity implements
        SendSupportLogListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog; showDialog, dismissDialog and
     * removeDialog all refer to them.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int INFORM_DIALOG = 2;
    private static final int RESULT_DIALOG = 3;
    private static final int INFORM_DIALOG2 = 4;

    private ProgressDialog mProgressDialog;
    private AlertDialog mInformDialog;
    private AlertDialog mResultDialog;

    /**
     * Upload task; replaced on each run and also read back from the object retained across a
     * configuration change.
     */
    private SendSupportLogTask mSendSupportLogTask;
    private Button mSendButton;

    /**
     * Result list from the last upload, set by sendComplete and read only when the result dialog
     * is built.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<String> mArrResult = null;

    /**
     * Set on the UI thread by the shared Cancel/Close handler and reset by the send button; the
     * worker checks it between copy steps and stops at the next check.
     */
    boolean bCancelled;

    /**
     * Paths of the zip files handed to the upload task; cleared at the start of each run and
     * emptied after sendComplete deletes the files.
     */
    private List<String> temporaryLogFiles = new ArrayList<String>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set custom layout
        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.send_support_log);
        CommonUtils.getInstance().setdoFormsTitle(this,
                getString(R.string.server_preferences));

        ((TimePickerAdvanced) findViewById(R.id.time_occurred))
                .setIs24HourView(true);

        // Presets the time picker's hour to one before the current hour.
        Date d = new Date();
        ((TimePickerAdvanced) findViewById(R.id.time_occurred))
                .setCurrentHour(d.getHours() - 1);
        // The contact setting may hold several addresses separated by commas; with two or more,
        // the second one fills the field, otherwise the only one does, and null or empty leaves
        // the field blank.
        String emails = CommonUtils.getInstance().getContactEmail(this);
        Log.i(SendSupportLogActivity.class.getSimpleName(), "onCreate: emails: " + emails);
        if (emails != null && !emails.equals("")) {
            String[] arrEmail = emails.split(",");
            if (arrEmail.length > 1) {
                ((EditText) findViewById(R.id.contact_email_edit))
                        .setText(arrEmail[1]);
            } else {
                ((EditText) findViewById(R.id.contact_email_edit))
                        .setText(arrEmail[0]);
            }
        }

        mSendButton = (Button) findViewById(R.id.sendsupportlog_button);
        mSendButton.setOnClickListener(sendSupportLogListener);

        // Opens the file database read-only just to log its SQLite version; the finally block
        // closes it even if the query throws.
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.openReadOnly();

		try {
			String now = fda.getVersionSQLite();
			Log.i(SendSupportLogActivity.class.getSimpleName(), "onCreate: " + now);
		} finally {
			fda.closeReadOnly();
		}

        // Picks up the object the previous instance retained across a configuration change; if
        // that upload already finished, the progress dialog is dismissed. dismissDialog throws
        // IllegalArgumentException when the dialog was never shown, which is caught and ignored.
        mSendSupportLogTask = (SendSupportLogTask) getLastNonConfigurationInstance();
        if (mSendSupportLogTask != null
                && mSendSupportLogTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                dismissDialog(PROGRESS_DIALOG);

            } catch (IllegalArgumentException e) {
                e.getStackTrace();
            }
        }

    }

    /**
     * Handles the send button: after the same finished-task check as onCreate, it shows an
     * informational dialog and stops when there is no connection; otherwise it shows progress and
     * runs sendSupportLog off the UI thread, since that method copies and zips files.
     */
    private final View.OnClickListener sendSupportLogListener = new Button.OnClickListener() {
        public void onClick(View v) {
            mSendSupportLogTask = (SendSupportLogTask) getLastNonConfigurationInstance();
            if (mSendSupportLogTask != null
                    && mSendSupportLogTask.getStatus() == AsyncTask.Status.FINISHED) {
                try {
                    dismissDialog(PROGRESS_DIALOG);

                } catch (IllegalArgumentException e) {
                    e.getStackTrace();
                }
            }

            if (!CommonUtils.getInstance().isInternetReady(
                    SendSupportLogActivity.this)) {
                // Open dialog if internet connection is not available
                showDialog(INFORM_DIALOG);
                return;
            }

            showDialog(PROGRESS_DIALOG);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Clears any cancel left from an earlier attempt before the worker starts
                        // polling the flag.
                        bCancelled = false;
                        sendSupportLog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }
    };

    /**
     * Shared by the progress dialog's Cancel, both informational dialogs' Close and the result
     * dialog's Cancel. It raises the cancel flag for the worker, cancels the upload task with
     * interruption and detaches this activity as its listener, restores sensor-driven orientation,
     * and closes the activity with RESULT_CANCELED.
     */
    DialogInterface.OnClickListener closeButtonOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Log.i(SendSupportLogActivity.class.getSimpleName(), "closeButtonOnClickListener cancel task");
            bCancelled = true;

            if(mSendSupportLogTask != null) {
                mSendSupportLogTask.cancel(true);
                mSendSupportLogTask.setSendSupportLogListener(null);
            }

            CommonUtils.getInstance().setSensorOrientation(
                    SendSupportLogActivity.this, true);
            setResult(RESULT_CANCELED, null);
            finish();

        }
    };

    /**
     * Runs on a worker thread, in this order: validate the e-mail, check there is something to
     * send, build the time window, copy the error, start and matching logcat files, zip, then
     * start the upload. The invalid-e-mail and no-file paths post their dialogs through
     * runOnUiThread.
     */
    void sendSupportLog() {
        // Reset so zips from a previous run are not sent again.
        temporaryLogFiles.clear();
        Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog Start");
        EditText contactEdit = (EditText) findViewById(R.id.contact_email_edit);
        String contactMail = contactEdit.getText().toString();
        // A nonzero result from isValidEmail rejects the address. This runs on the background
        // thread started by the send button, so the message is shown on the UI thread.
        if (CommonUtils.getInstance().isValidEmail(contactMail) != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissDialog(PROGRESS_DIALOG);
                    CommonUtils.getInstance().showCustomToast(SendSupportLogActivity.this,
                            getString(R.string.email_invalid));
                }
            });
            return;
        }

        // listFiles returns null when the directory is missing or unreadable; further down that
        // case is treated like an empty directory.
        File dirLogcat = new File(GlobalConstants.LOGCAT_PATH);
        File[] logFiles = dirLogcat.listFiles();

        File errorLog = new File(GlobalConstants.APP_PATH + "error.txt");

        // Only the logcat directory and error.txt decide this early exit; the start log alone does
        // not count, and whether anything falls inside the time window is checked later.
        if ((logFiles == null || logFiles.length == 0) && !errorLog.exists()) {
            Log.e(SendSupportLogActivity.class.getSimpleName(), "There is no file to send");
            showInformDialog2();
            Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog End");
            return;
        }
        if (logFiles == null) {
            logFiles = new File[0];
        }

        DatePicker date_date = (DatePicker) findViewById(R.id.date_occurred);
        TimePickerAdvanced time_time = (TimePickerAdvanced) findViewById(R.id.time_occurred);
        // Starts from now and overwrites the date and time fields with the pickers' values through
        // the Date setters, so the result is in the device's local time zone.
        Date approxDateTime = new Date();
        approxDateTime.setYear(date_date.getYear() - 1900); //substract 1900 because year start from 1900
        approxDateTime.setMonth(date_date.getMonth());      //month start from 0 -> 11
        approxDateTime.setDate(date_date.getDayOfMonth());
        approxDateTime.setHours(time_time.getCurrentHour());
        approxDateTime.setMinutes(time_time.getCurrentMinute());
        approxDateTime.setSeconds(time_time.getCurrentSecond());

        // 86400000 ms is 24 hours, so the window spans a day on each side: a chosen time of 14:00
        // collects files modified after 14:00 the day before and before 14:00 the day after, with
        // both ends exclusive.
        Date fromDt = new Date(approxDateTime.getTime() - (long) 86400000);
        Date toDt = new Date(approxDateTime.getTime() + (long) 86400000);

        Log.d(SendSupportLogActivity.class.getSimpleName(), "Collect log From: "
                + fromDt.toString() + " To: " + toDt.toLocaleString());

        List<String> fileList = new ArrayList<String>();

        // Add error log
        if (errorLog.exists()) {
            Log.e(SendSupportLogActivity.class.getSimpleName(), "Add error log");
            // The copy carries the current time in its name, as error_<yyyy-MM-dd_HH-mm-ss>.txt,
            // and only the copy is zipped and later deleted, not error.txt itself.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String logTimestamp = dateFormat.format(new Date());

            File errorLogCopy = new File(GlobalConstants.APP_PATH + "error_"
                    + logTimestamp + ".txt");
            FileUtils.copyFile(errorLog, errorLogCopy);
            fileList.add(errorLogCopy.getPath());
        }

        // The start log is copied the same way with a start_ prefix; like the error log, it is not
        // filtered by the time window.
        File startLog = new File(GlobalConstants.FILE_START_LOG);
        if (startLog.exists()) {
            Log.e(SendSupportLogActivity.class.getSimpleName(), "Add start log");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String logTimestamp = dateFormat.format(new Date());

            File startLogCopy = new File(GlobalConstants.APP_PATH + "start_"
                    + logTimestamp + ".txt");
            FileUtils.copyFile(startLog, startLogCopy);
            fileList.add(startLogCopy.getPath());
        }

        // Sort files in descending order
        FileUtils.sortFilesDesc(logFiles);

        // First cancel checkpoint, before any logcat file is copied; the error and start copies
        // are already made by now.
        if (bCancelled) {
            Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog return due to cancel 1");

            return;
        }

        // Add log file
        for (int i = 0; i < logFiles.length; i++) {
            File log = logFiles[i];
            // A log is taken only if it is a non-empty regular file whose name starts with the app
            // name and ends in .log or .bak, and only if its modification time lies inside the
            // window.
            if (log.isFile() && log.length() > 0L
                    && log.getName().startsWith(getString(R.string.app_name))
                    && (log.getName().endsWith(".log") || log.getName().endsWith(".bak"))) {

                // The default copy name just prefixes copy_of_ and stays in the logcat directory.
                String fileName = GlobalConstants.LOGCAT_PATH + "copy_of_"
                        + log.getName();

                Date lastModified = new Date(log.lastModified());

                if (fromDt.before(lastModified) && toDt.after(lastModified)) {
                    Log.d(SendSupportLogActivity.class.getSimpleName(), "Add File: "
                            + log.getAbsolutePath());

                    // The live logcat file also gets its modification time in the name, so
                    // <app_name>_logcat.log becomes
                    // copy_of_<app_name>_logcat_<yyyy-MM-dd_HH-mm-ss>.log; this name check ignores
                    // case.
                    if (log.getName().equalsIgnoreCase(getString(R.string.app_name) + "_logcat.log")) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        String logTimestamp = dateFormat.format(log.lastModified());

                        fileName = GlobalConstants.LOGCAT_PATH + "copy_of_" + log.getName().substring(0, log.getName().lastIndexOf(".")) + "_" + logTimestamp + ".log";
                    }

                    File cpy_log = new File(fileName);
                    FileUtils.copyFile(log, cpy_log);
                    fileList.add(cpy_log.getPath());
                }
            }

            // Checked after each file, so a cancel stops the loop once the current copy has
            // finished.
            if (bCancelled) {
                Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog break 1");

                break;
            }

        }

        if (bCancelled) {
            Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog return due to cancel");

            return;
        }

        // An empty list means no file passed the filters, which ends with the same no-file dialog
        // as the early check.
        if (fileList.size() > 0) {
            EditText descriptionEdit = (EditText) findViewById(R.id.short_description_edit);

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

            // One zip of every copy, named <app_name>_logs_<timestamp>.zip in the logcat
            // directory; its size decides whether it is uploaded as is.
            String sourcePath = GlobalConstants.LOGCAT_PATH
                    + getString(R.string.app_name) + "_logs_"
                    + sdf.format(cal.getTime()) + ".zip";
            ZipFileUtils.getInstance().zip(
                    fileList.toArray(new String[fileList.size()]), sourcePath);

            // Upload the zip file; if it is too large, split the files into several zip files
            File zipFile = new File(sourcePath);
            long zipSize = zipFile.length();
            Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog zipFile: " + sourcePath + ", zipSize: " + zipSize + ", total file: " + fileList.size());
            if (zipSize > SendSupportLogTask.MAX_BYTES) {
                // A group is closed when i % 30 == 0 or at the last file, so with 65 files the
                // zips hold file 0, files 1–30, files 31–60 and files 61–64. The trailing _idx
                // keeps the names distinct when they share the same second.
                int numOfFileInGrp = 30;
                List<String> logFileGrp = new ArrayList<>();
                Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog split zip numOfFileInGrp: " + numOfFileInGrp);
                //Delete old zip file
                FileUtils.deleteFile(sourcePath);

                int idx = 0;
                for (int i = 0; i < fileList.size(); i++) {
                    logFileGrp.add(fileList.get(i));
                    if (i % numOfFileInGrp == 0 || i == fileList.size() - 1) {
                        idx++;
                        String splitZipFile = GlobalConstants.LOGCAT_PATH
                                + getString(R.string.app_name) + "_logs_"
                                + sdf.format(Calendar.getInstance().getTime()) + "_" + idx + ".zip";
                        ZipFileUtils.getInstance().zip(
                                logFileGrp.toArray(new String[logFileGrp.size()]), splitZipFile);
                        File splZipFile =new File(splitZipFile);
                        Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog splitZipFile: " + splitZipFile + ", zipSize: " + splZipFile.length());

                        // Each part is queued for upload in place of the deleted full zip.
                        temporaryLogFiles.add(splitZipFile);
                        logFileGrp.clear();
                    }
                }

            } else {
                temporaryLogFiles.add(sourcePath);
            }

            // Delete all copied files
            for (int i = 0; i < fileList.size(); i++) {
                // Only the copies are removed here; the zips stay until sendComplete deletes them
                // after the upload.
                FileUtils.deleteFile(fileList.get(i));
            }

            String[] filePaths = temporaryLogFiles.toArray(new String[temporaryLogFiles.size()]);

            // A new task is made on each run, since an AsyncTask can execute only once; it gets
            // the chosen time, the description and the typed e-mail, and reports back to this
            // activity as its listener.
            mSendSupportLogTask = new SendSupportLogTask();

            mSendSupportLogTask.setUploadServer("https://support-log.example/submissionlog");
            mSendSupportLogTask.setApproxDateTime(approxDateTime);

            mSendSupportLogTask.setDescription(descriptionEdit.getText()
                    .toString());

            mSendSupportLogTask.setContactEmail(contactEdit.getText()
                    .toString());
            mSendSupportLogTask.setSendSupportLogListener(this);
            mSendSupportLogTask.setActivity(SendSupportLogActivity.this);

            // The zip paths become the task's parameters.
            mSendSupportLogTask.execute(filePaths);

        } else {
            Log.e(SendSupportLogActivity.class.getSimpleName(), "There is no file to send");
            showInformDialog2();
        }

        Log.d(SendSupportLogActivity.class.getSimpleName(), "sendSupportLog End");

    }

    /** Shows the no-file message on the UI thread in place of the progress dialog. */
    private void showInformDialog2() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissDialog(PROGRESS_DIALOG);
                showDialog(INFORM_DIALOG2);
            }
        });
    }

    /**
     * Listener callback with the task's result list. It stores the list for the result dialog and
     * drops the progress dialog with removeDialog, so a fresh one is built next time. It then
     * shows the result, deletes every zip recorded for this run and restores sensor-driven
     * orientation.
     */
    public void sendComplete(ArrayList<String> values) {
        Log.i(SendSupportLogActivity.class.getSimpleName(), "sendComplete " + values + ", bCancelled: " + bCancelled);

        try {
            mArrResult = values;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                removeDialog(PROGRESS_DIALOG);
            }
            showDialog(RESULT_DIALOG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Deletion runs even when showing the dialog failed, because the first try block
            // catches its own errors.
            for (int i = 0; i < temporaryLogFiles.size(); i++) {
                FileUtils.deleteFile(temporaryLogFiles.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (temporaryLogFiles != null)
                temporaryLogFiles.clear();
        }

        CommonUtils.getInstance().setSensorOrientation(
                SendSupportLogActivity.this, true);

    }

    /**
     * Attached to the result dialog: returning true for Search and Back consumes them, so the user
     * must pick one of its buttons; other keys pass through.
     */
    DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {

                return true; // Consumed
            } else {
                // Back key is consumed too
                return keyCode == KeyEvent.KEYCODE_BACK;
            }

        }
    };

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog is called for that
        // id.
        Dialog dialog = null;
        Log.i(SendSupportLogActivity.class.getSimpleName(), "onCreateDialog id:" + id);
        switch (id) {
            case PROGRESS_DIALOG:
                mProgressDialog = new ProgressDialog(this);

                mProgressDialog.setTitle(getString(R.string.sendsupportlog_title));
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setIndeterminate(true);
                // Not cancelable, so Back cannot hide it; its Cancel button runs the shared close
                // handler and ends the activity.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(getString(R.string.cancel),
                        closeButtonOnClickListener);

                // only apply Android 9+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // One second after creation, on Android 9 and above, the message is replaced
                    // with the same text plus a newline and a tab.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.setMessage(getString(R.string.please_wait) + "\n" + "\t");
                        }

                    }, 1000);
                }
                dialog = mProgressDialog;

                break;
            // No-connection dialog; Close ends the activity through the shared handler.
            case INFORM_DIALOG:
                View view = View.inflate(this, R.layout.no_internet_dialog,
                        null);
                ((ImageView) view.findViewById(R.id.image))
                        .setImageResource(android.R.drawable.ic_dialog_info);
                ((TextView) view.findViewById(R.id.text))
                        .setText(getString(R.string.send_error_log_no_internet_msg));
                mInformDialog = (new AlertDialog.Builder(this)).create();

                mInformDialog.setCancelable(false);
                mInformDialog.setCustomTitle(view);
                mInformDialog.setButton(getString(R.string.close),
                        closeButtonOnClickListener);
                dialog = mInformDialog;
                break;
            // Same layout as the no-connection dialog but with the no-file text; both cases write
            // mInformDialog.
            case INFORM_DIALOG2:
                view = View.inflate(this, R.layout.no_internet_dialog, null);
                ((ImageView) view.findViewById(R.id.image))
                        .setImageResource(android.R.drawable.ic_dialog_info);
                ((TextView) view.findViewById(R.id.text))
                        .setText(getString(R.string.send_error_log_no_file));
                mInformDialog = (new AlertDialog.Builder(this)).create();

                mInformDialog.setCancelable(false);
                mInformDialog.setCustomTitle(view);
                mInformDialog.setButton(getString(R.string.close),
                        closeButtonOnClickListener);
                dialog = mInformDialog;
                break;
            // Built from mArrResult when created; the retry path removes it, so the next result
            // builds a new one.
            case RESULT_DIALOG:
                dialog = createReusltAlertDialog();
                break;
        }

        return dialog;

    }

    /**
     * Builds the result dialog from mArrResult. On success, OK saves the remote-access checkbox
     * into the auto-send preference and finishes. On failure, the message depends on the first
     * entry and the dialog offers Cancel and Retry.
     */
    private Dialog createReusltAlertDialog() {
        Log.i(SendSupportLogActivity.class.getSimpleName(), "createReusltAlertDialog");
        // Dismisses the progress dialog if it is still up when the result dialog is built.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissDialog(PROGRESS_DIALOG);
        }

        View view = View.inflate(this, R.layout.send_support_log_result_dialog,
                null);
        ((ImageView) view.findViewById(R.id.image))
                .setImageResource(android.R.drawable.ic_dialog_info);
        mResultDialog = (new AlertDialog.Builder(this)).create();

        mResultDialog.setCancelable(false);
        mResultDialog.setCustomTitle(view);
        mResultDialog.setOnKeyListener(onKeyDialog);
        TextView message = (TextView) view.findViewById(R.id.text);

        CheckBox autoSendSupportLog = (CheckBox) view.findViewById(R.id.enable_remote_support_log_access);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Auto-send defaults to true when never saved; the second preference, also true by
        // default, decides whether the user may change the checkbox.
        boolean isAutoSend = sp.getBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, true);
        if (autoSendSupportLog != null) {
            autoSendSupportLog.setChecked(isAutoSend);
            boolean allowMobileUserChange = sp.getBoolean("assSupportAllowMobileUserChange", true);
            autoSendSupportLog.setEnabled(allowMobileUserChange);
        }

        // The empty-string test compares contents, so an empty first entry built at run time is
        // treated as success.
        if (mArrResult == null || mArrResult.size() <= 0
                || "".equals(mArrResult.get(0))) {
            message.setText(getString(R.string.sendsupportlog_successful));
            mResultDialog.setButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        	// The checkbox is looked up again on the dialog at click time; if it
                        	// is absent, the preference is left unchanged.
                        	CheckBox cb = (CheckBox) mResultDialog.findViewById(R.id.enable_remote_support_log_access);
                        	if(cb != null){
                                boolean isChecked = cb.isChecked();
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SendSupportLogActivity.this);
                                SharedPreferences.Editor e = sp.edit();
                                e.putBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, isChecked);
                                e.commit();
                        	}
                        	
                            finish();
                        }
                    });
        } else {

            // A first entry of 2 shows the timeout text, 3 shows the could-not-connect text, and
            // any other value shows the generic failure text.
            if (mArrResult.get(0).equals("2")) {
                message.setText(getString(R.string.send_error_log_connection_timeout_msg));
            } else if (mArrResult.get(0).equals("3")) {
                message.setText(getString(R.string.could_not_connect));
            }else {
                message.setText(getString(R.string.sendsupportlog_failed));
            }
            mResultDialog.setButton(getString(R.string.cancel),
                    closeButtonOnClickListener);
            // The check on BUTTON2 makes this handler act only for the Retry button.
            mResultDialog.setButton2(getString(R.string.retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            if (i == DialogInterface.BUTTON2) {
                                // Removes the result dialog so the next result rebuilds it, shows
                                // progress again and reruns the whole collection on a worker
                                // thread; unlike the send button, this path neither resets
                                // bCancelled nor checks the connection.
                                removeDialog(RESULT_DIALOG);
                                showDialog(PROGRESS_DIALOG);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(
                                            Void... params) {
                                        try {
                                            sendSupportLog();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }
                                }.execute();
                            }
                        }
                    });

        }

        return mResultDialog;

    }

}
