// Stand-in for the label-printer sample app's MsgDialog: when a job ends it runs the "completed" callback, or on an
// error asks whether to retry (runs "retry") or cancel (runs "completed").
package com.obvovan.ptouch.sdk.printdemo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;

public class MsgDialog {
    private final Context mContext;
    private Runnable mCompleted;
    private Runnable mRetry;
    private BasePrint mTask;
    /** The result of the last job, null while one runs. */
    private PrinterStatus mResult;

    public MsgDialog(Context context) {
        mContext = context;
    }

    /** Callbacks may be set after the job has ended; a job that ended well then completes at once. */
    public void setCompletedCallback(Runnable completed, Runnable retry) {
        boolean endedWell;
        synchronized (this) {
            mCompleted = completed;
            mRetry = retry;
            endedWell = mResult != null && mResult.errorCode == PrinterInfo.ErrorCode.ERROR_NONE;
        }
        if (endedWell && completed != null) new Handler(Looper.getMainLooper()).post(completed);
    }

    public void setPrintTask(BasePrint task) {
        mTask = task;
    }

    public synchronized void onPrintStart() {
        mResult = null;
    }

    void onPrintEnd(PrinterStatus status) {
        Runnable completed;
        synchronized (this) {
            mResult = status;
            completed = mCompleted;
        }
        if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
            showError(status);
        } else if (completed != null) {
            completed.run();
        }
    }

    private void showError(PrinterStatus status) {
        String model = mTask != null ? mTask.getPrinterInfo().printerModel + ": " : "";
        AlertDialog.Builder b = new AlertDialog.Builder(mContext).setTitle("Print").setMessage(model + status.errorCode).setCancelable(false);
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mCompleted != null) mCompleted.run();
            }
        });
        if (mRetry != null) {
            b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mRetry.run();
                }
            });
        }
        b.show();
    }
}
