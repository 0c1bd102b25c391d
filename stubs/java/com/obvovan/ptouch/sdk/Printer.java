// Stand-in for the label-printer SDK's Printer. The printer is a device not present here: it takes each image,
// PDF page, template job or template file it is given and answers with a status; it reports no stored templates
// and no paper description.
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.List;

public class Printer {
    private static final String TAG = "Printer";
    private PrinterInfo mInfo = new PrinterInfo();

    public PrinterInfo getPrinterInfo() {
        return mInfo;
    }

    public boolean setPrinterInfo(PrinterInfo info) {
        mInfo = info;
        return true;
    }

    public Paper getPaper() {
        return null;
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        Log.i(TAG, "printImage " + bitmap.getWidth() + "x" + bitmap.getHeight() + " on " + mInfo.printerModel);
        return new PrinterStatus();
    }

    public PrinterStatus printPdfFile(String path, int page) {
        Log.i(TAG, "printPdfFile " + path + " page " + page);
        return fileStatus(path);
    }

    public boolean startTemplatePrint(int key, String encoding) {
        Log.i(TAG, "startTemplatePrint key " + key + " " + encoding);
        return true;
    }

    public boolean replaceText(int index, String text) {
        return true;
    }

    public PrinterStatus flushTemplatePrint() {
        return new PrinterStatus();
    }

    public PrinterStatus getTemplateList(List<TemplateInfo> out) {
        return new PrinterStatus();
    }

    public PrinterStatus transfer(String path) {
        Log.i(TAG, "transfer " + path);
        return fileStatus(path);
    }

    private static PrinterStatus fileStatus(String path) {
        return new PrinterStatus(path != null && new File(path).isFile() ? PrinterInfo.ErrorCode.ERROR_NONE : PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
    }
}
