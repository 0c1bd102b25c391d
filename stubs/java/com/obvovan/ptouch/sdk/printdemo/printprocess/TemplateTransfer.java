// Stand-in for the label-printer sample app's TemplateTransfer: sends a template file to the printer.
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;

import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

public class TemplateTransfer extends BasePrint {
    private String mFile;

    public TemplateTransfer(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setFile(String file) {
        mFile = file;
    }

    public void transfer() {
        print();
    }

    @Override
    protected void doPrint() {
        mPrintResult = mPrinter.transfer(mFile);
    }
}
