/*
 * Prints a list of image files, repeating the whole list a set number of times, after choosing a
 * custom paper file. setCustomPaper copies a chosen bin file into the custom paper folder and
 * records its name before calling the base method. doPrint decodes each file to a bitmap, prints
 * it and frees it. setFiles must be called before doPrint, which reads the list's size.
 */
package com.obvovan.ptouch.sdk.printdemo.printprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.printdemo.common.Common;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.util.ArrayList;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class ImagePrint extends BasePrint {
	private final static String LOG_TAG = ImagePrint.class.getSimpleName();
	Context mContext;
	private ArrayList<String> mImageFiles;
	private String binFile = "";

	/**
	 * Number of passes over the whole file list; zero or a negative value prints nothing.
	 */
	int mCount = 1;

	public ImagePrint(Context context, MsgHandle mText, MsgDialog mMsg) {
		super(context, mText, mMsg);
		mContext = context;
		customSetting = "";
	}

	public void setCount(int value) {
		this.mCount = value;
	}

	public ArrayList<String> getFiles() {
		return mImageFiles;
	}

	public void setFiles(ArrayList<String> value) {
		mImageFiles = value;
	}

	public void setBinFile(String value) {
		binFile = value;
	}

	@Override
	protected BasePrintResult setCustomPaper() {
		// An empty name falls back to the default file, which is not copied here.
		if (!"".equals(binFile)) {
			// copy bin file from FILE_BIN_PATH to CUSTOM_PAPER_FOLDER
			this.customSetting = binFile;
			FileUtils.copyFile(new File(GlobalConstants.FILE_BIN_PATH + binFile), new File(Common.CUSTOM_PAPER_FOLDER
					+ binFile));
		} else {
			customSetting = "dc2x1in2.bin";
		}

		BasePrintResult result = super.setCustomPaper();

		Log.i(LOG_TAG, "setCustomPaper " + customSetting);
		File customFile = new File(Common.CUSTOM_PAPER_FOLDER + customSetting);
		// Logs the file length, or "empty" when the file is absent after the copy.
		Log.i(LOG_TAG, "setCustomPaper " + customSetting + ", " + (customFile.exists() ? customFile.length() : "empty"));

		return result;
	}

	@Override
	protected void doPrint() {
		// The size is read once, so later changes to the list do not change the loop bounds.
		int size = mImageFiles.size();

		Log.i(LOG_TAG, "doPrint start mCount:" + mCount + ", align:" + mPrinter.getPrinterInfo().align + ", customPaper:"
				+ getPrinterInfo().customPaper);
		copies:
		for (int c = 0; c < mCount; c++) {
			for (int index = 0; index < size; index++) {
				String image = mImageFiles.get(index);
				Bitmap bitmap = CommonUtils.getInstance().decodeFile(image);
				if (bitmap != null) {
					mPrintResult = mPrinter.printImage(bitmap);
					// Freeing each bitmap right after it prints keeps at most one decoded image in
					// memory.
					bitmap.recycle();
				}
				// The break leaves both loops, so after an error no further copy pass
				// starts. A file that fails to decode is skipped, and the previous result is
				// checked again.
				if (mPrintResult.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
					break copies;
				}
			}
		}

		Log.i(LOG_TAG, "doPrint done " + mPrintResult.errorCode);

	}

}
