// Stand-in for the label-printer sample app's TemplatePrint: fills a printer template from the print data items
// (Type 10020 starts the template given by "key", 10024 puts "Text" at "Index", 10021 prints it).
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplatePrint extends BasePrint {
    private static final int START = 10020, END = 10021, REPLACE_TEXT = 10024;
    private String mEncoding;
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

    public TemplatePrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public void setPrintData(ArrayList<HashMap<String, Object>> data) {
        mData = data;
    }

    @Override
    protected void doPrint() {
        for (HashMap<String, Object> item : mData) {
            int type = ((Number) item.get("Type")).intValue();
            if (type == START) {
                int key;
                try {
                    key = Integer.parseInt(String.valueOf(item.get("key")).trim());
                } catch (NumberFormatException e) {
                    mPrintResult = new PrinterStatus(PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST);
                    return;
                }
                if (!mPrinter.startTemplatePrint(key, mEncoding)) {
                    mPrintResult = new PrinterStatus(PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST);
                    return;
                }
            } else if (type == REPLACE_TEXT) {
                mPrinter.replaceText(Integer.parseInt(String.valueOf(item.get("Index")).trim()), String.valueOf(item.get("Text")));
            } else if (type == END) {
                mPrintResult = mPrinter.flushTemplatePrint();
            }
        }
    }
}
