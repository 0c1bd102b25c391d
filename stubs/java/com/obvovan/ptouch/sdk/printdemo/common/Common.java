// Stand-in for the label-printer sample app's Common: where custom paper files are kept.
package com.obvovan.ptouch.sdk.printdemo.common;

import android.os.Environment;

public class Common {
    public static final String CUSTOM_PAPER_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/customPaper/";
}
