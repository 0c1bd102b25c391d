/*
 * Lets any thread show an error dialog on the UI thread of the activity given at construction. The
 * one-argument form shows a plain OK dialog. The three-argument form adds Retry and Cancel buttons
 * that run the caller's callbacks, and it routes a cancel of the dialog to the cancel callback.
 */
package com.renvorio.doforms.android.zebra.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Shows printing errors from any thread on the activity's screen. */
public class UIHelper {

    private final Activity mActivity;

    public UIHelper(Activity activity) {
        mActivity = activity;
    }

    public void showErrorDialogOnGuiThread(String message) {
        showErrorDialogOnGuiThread(message, null, null);
    }

    /**
     * With callbacks the dialog offers Retry and Cancel and runs the one chosen (Cancel also on
     * back); without them it only has OK.
     */
    public void showErrorDialogOnGuiThread(final String message, final Runnable retry, final Runnable cancel) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is built for an activity that is going away, so in that case the
                // message is dropped without notice.
                if (mActivity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(mActivity)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(message);
                // With both callbacks null the dialog gets only OK, which closes it and runs
                // nothing.
                if (retry == null && cancel == null) {
                    b.setPositiveButton(android.R.string.ok, null);
                } else {
                    // Both buttons appear when either callback is given, and the null checks make
                    // the button without a callback simply close the dialog.
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (retry != null) {
                                retry.run();
                            }
                        }
                    });
                    b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancel != null) {
                                cancel.run();
                            }
                        }
                    });
                    // Back, or any other cancel of the dialog without a button, runs the same
                    // callback as the Cancel button, so the caller is told either way.
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancel != null) {
                                cancel.run();
                            }
                        }
                    });
                }
                b.show();
            }
        });
    }
}
