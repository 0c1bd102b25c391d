/*
 * Asks the user to confirm a database restore and, if they confirm, runs FileDbAdapter's
 * corruption check and restore on a background thread behind a spinner, then closes. Both dialogs
 * go through the managed showDialog/onCreateDialog mechanism. The confirmation is shown from
 * onCreate, and its restore button removes it and shows the progress dialog, whose instance is
 * kept in mProgressDialog so the task can dismiss it. Cancel closes the screen without touching
 * the database.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;

public class RestoreDatabaseActivity extends Activity {

    private static String logTag = "RestoreDatabaseActivity";

    private ProgressDialog mProgressDialog;
    private AlertDialog mResultDialog;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog switches on them and returns null
     * for any other id.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int ALERT_DIALOG = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.empty_layout);

        // The activity shows only an empty layout, so all interaction happens in this dialog.
        showDialog(ALERT_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.i(logTag, "onCreateDialog id:" + id);
        Dialog dialog = null;
        switch (id) {
            case ALERT_DIALOG:
                // Since it is not cancelable, the dialog can only be left through one of its two
                // buttons.
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setMessage(getString(R.string.db_corruption_confirm));
                DialogInterface.OnClickListener dialogListener = new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON1 is the button attached through setButton below, labelled for
                            // restoring.
                            case AlertDialog.BUTTON1:

                                // removeDialog, rather than dismiss, discards the managed
                                // instance, so onCreateDialog builds it again if it is shown
                                // later.
                                removeDialog(ALERT_DIALOG);

                                showDialog(PROGRESS_DIALOG);
                                // The restore runs off the UI thread, so the spinner keeps
                                // turning until it is done; the screen keeps its orientation
                                // meanwhile, as the task finishes this instance.
                                CommonUtils.getInstance().setSensorOrientation(
                                        RestoreDatabaseActivity.this, false);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        // The adapter is opened, asked to restore if corrupted,
                                        // and closed, all on the background thread, so no database
                                        // work runs on the UI thread.
                                        FileDbAdapter fda = new FileDbAdapter(
                                                RestoreDatabaseActivity.this);
                                        fda.open();
                                        fda.restoreDBIfCorrupted();
                                        fda.close();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // mProgressDialog is set when PROGRESS_DIALOG is created
                                        // by the showDialog above, before this task runs.
                                        mProgressDialog.dismiss();
                                        Log.i(logTag, "dismissDialog mProgressDialog");
                                        // Finishing comes only after the dismiss, so the activity
                                        // does not close while the spinner is still attached to
                                        // its window.
                                        RestoreDatabaseActivity.this.finish();
                                    }
                                }.execute();
                                break;
                            // BUTTON2 is the button attached through setButton2 below.
                            case AlertDialog.BUTTON2: // cancel

                                RestoreDatabaseActivity.this.finish();
                                break;
                        }
                    }
                };

                ad.setCancelable(false);
                ad.setButton(getString(R.string.db_corruption_confirm_restore), dialogListener);
                ad.setButton2(getString(R.string.cancel), dialogListener);
                dialog = ad;
                break;

            case PROGRESS_DIALOG:
                // Indeterminate and not cancelable, so it stays up until onPostExecute dismisses
                // it.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                dialog = mProgressDialog;
                break;
        }

        return dialog;
    }
}
