// Stand-in for the label-printer sample app's BasePrint: print() takes the printer settings from the preferences
// (see Activity_Settings), runs the job's doPrint() on a worker thread and reports its status on the main thread.
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.printdemo.common.Common;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

import java.io.File;

public abstract class BasePrint {

    public static class BasePrintResult {
        public final boolean success;
        public final String errorMessage;

        BasePrintResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    protected final Context mContext;
    protected final MsgHandle mHandle;
    protected final MsgDialog mDialog;
    protected Printer mPrinter = new Printer();
    protected PrinterInfo mPrinterInfo = new PrinterInfo();
    protected PrinterStatus mPrintResult = new PrinterStatus();
    protected String customSetting = "";
    private BluetoothAdapter mBluetoothAdapter;

    public BasePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        mContext = context;
        mHandle = handle;
        mDialog = dialog;
        new File(Common.CUSTOM_PAPER_FOLDER).mkdirs();
    }

    protected abstract void doPrint();

    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    public void setNumberOfCopies(int copies) {
        mPrinterInfo.numberOfCopies = copies;
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public PrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    public PrinterStatus getPrintResult() {
        return mPrintResult;
    }

    /** Reads the printer, its link and the custom paper, and gives them to the printer. */
    public void setPrinterInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            mPrinterInfo.printerModel = PrinterInfo.Model.valueOf(prefs.getString("printerModel", mPrinterInfo.printerModel.name()));
        } catch (IllegalArgumentException e) {
            Log.w("BasePrint", "Unknown printer model " + prefs.getString("printerModel", ""));
        }
        mPrinterInfo.port = "NET".equalsIgnoreCase(prefs.getString("port", "")) ? PrinterInfo.Port.NET : PrinterInfo.Port.BLUETOOTH;
        mPrinterInfo.ipAddress = prefs.getString("address", "");
        mPrinterInfo.macAddress = prefs.getString("macAddress", "");
        setCustomPaper();
        mPrinter.setPrinterInfo(mPrinterInfo);
    }

    protected BasePrintResult setCustomPaper() {
        File paper = new File(Common.CUSTOM_PAPER_FOLDER + customSetting);
        mPrinterInfo.customPaper = paper.getPath();
        return paper.isFile() ? new BasePrintResult(true, null) : new BasePrintResult(false, "No paper file " + paper);
    }

    public void print() {
        mDialog.onPrintStart();
        new Thread(new Runnable() {
            public void run() {
                setPrinterInfo();
                Log.i("BasePrint", getClass().getSimpleName() + " on " + mPrinterInfo.printerModel + " via " + mPrinterInfo.port
                        + (mPrinterInfo.port == PrinterInfo.Port.BLUETOOTH ? " " + mPrinterInfo.macAddress + ", adapter " + mBluetoothAdapter : " " + mPrinterInfo.ipAddress));
                mPrintResult = new PrinterStatus();
                try {
                    doPrint();
                } catch (RuntimeException e) {
                    Log.e("BasePrint", "print failed", e);
                    mPrintResult = new PrinterStatus(PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR);
                }
                mHandle.printEnd(mPrintResult);
            }
        }, "BasePrint").start();
    }
}
