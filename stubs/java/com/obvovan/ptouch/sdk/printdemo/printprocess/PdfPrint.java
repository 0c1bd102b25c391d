// Stand-in for the label-printer sample app's PdfPrint: sends the chosen pages of a PDF file to the printer.
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;

import java.io.File;

public class PdfPrint extends BasePrint {
    private String mFile;
    private int mStartPage = 1;
    private int mEndPage = 1;

    public PdfPrint(Context context, MsgHandle handle, MsgDialog dialog) {
        super(context, handle, dialog);
    }

    public void setFiles(String file) {
        mFile = file;
    }

    public void setPrintPage(int start, int end) {
        mStartPage = start;
        mEndPage = end;
    }

    /** The page count from the framework's PdfRenderer; 0 when the file can't be read. */
    public int getPdfPages(String file) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            return renderer.getPageCount();
        } catch (Exception e) {
            Log.w("PdfPrint", "getPdfPages " + file + ": " + e);
            return 0;
        }
    }

    @Override
    protected void doPrint() {
        for (int page = mStartPage; page <= mEndPage; page++) {
            mPrintResult = mPrinter.printPdfFile(mFile, page);
            if (mPrintResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) break;
        }
    }
}
