// Stand-in for the label-printer sample app's TemplateRemove, used here to ask the printer for its template list;
// the listener hears the answer on the print worker thread.
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;

import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

import java.util.ArrayList;
import java.util.List;

public class TemplateRemove extends BasePrint {

    public interface TemplateRemoveListener {
        void finish(PrinterStatus status, List<TemplateInfo> templates);
    }

    private TemplateRemoveListener mListener;

    public TemplateRemove(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void getTemplateList(TemplateRemoveListener listener) {
        mListener = listener;
        print();
    }

    @Override
    protected void doPrint() {
        List<TemplateInfo> templates = new ArrayList<TemplateInfo>();
        mPrintResult = mPrinter.getTemplateList(templates);
        if (mListener != null) mListener.finish(mPrintResult, templates);
    }
}
