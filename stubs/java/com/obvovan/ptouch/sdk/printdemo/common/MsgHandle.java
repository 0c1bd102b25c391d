// Stand-in for the label-printer sample app's MsgHandle: brings the end of a print job to the main thread's MsgDialog.
package com.obvovan.ptouch.sdk.printdemo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvovan.ptouch.sdk.PrinterStatus;

public class MsgHandle extends Handler {
    private static final int FUNC_END = 1;
    private final MsgDialog mDialog;

    public MsgHandle(Context context, MsgDialog dialog) {
        super(Looper.getMainLooper());
        mDialog = dialog;
    }

    public void printEnd(PrinterStatus status) {
        sendMessage(obtainMessage(FUNC_END, status));
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == FUNC_END) mDialog.onPrintEnd((PrinterStatus) msg.obj);
    }
}
