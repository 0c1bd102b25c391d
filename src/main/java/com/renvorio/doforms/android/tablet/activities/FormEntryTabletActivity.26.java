package com.renvorio.doforms.android.tablet.activities;

import android.graphics.Bitmap;
import android.location.LocationListener;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.doforms.android.zebra.settings.SettingsHelper;
import com.renvorio.doforms.android.zebra.settings.UIHelper;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import java.util.Date;
import java.util.Vector;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {

    private static final String t;
    private ElapseTime mElapseTimeForPrint;


    /**
     * Wall-clock stopwatch: start() captures the current time and end() logs the seconds since
     * then, so end() can be called more than once against the same start.
     */
    private class ElapseTime {
        String functionName;
        Date ellapedTime;

        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void start() {
            ellapedTime = new Date();
        }

        public void end() {
            Date now = new Date();
            long newTimeInMilis = now.getTime();
            long ellapedTimeInMilis = ellapedTime.getTime();
            // Divides milliseconds by 1000 as a float so fractions survive, e.g. 1500 ms logs as
            // 1.5 second(s).
            float ellapedT = ((float) (newTimeInMilis - ellapedTimeInMilis)) / 1000;
            Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + ellapedT + " second(s)");
        }
    }

    /**
     * Sends every image in fileNames to the configured Zebra printer num_of_copy times. It runs on
     * a worker thread that gets its own Looper, so dialogs and later callbacks can be queued to
     * it.
     */
    private class PrintCallback implements Runnable {
        private final String className = PrintCallback.class.getSimpleName();
        /**
         * After a run, the connection is closed DELAY_TO_CLOSE ms after the last write, then the
         * thread waits DELAY_TO_NEXT ms before the next print or the retry/cancel handling.
         */
        public long DELAY_TO_NEXT = 5000;
        public long DELAY_TO_CLOSE = 500;
        public FormEntryPrompt mFormEntryPrompt;
        Vector<String> fileNames;

        @Override
        public void run() {
            // setup the print
            Log.i(className, "run print for ref:" + toString());
            UIHelper mHelper = new UIHelper(FormEntryTabletActivity.this);
            boolean bBT = SettingsHelper.isBluetooth(FormEntryTabletActivity.this);
            Connection connection = null;
            // the failure cleanup only runs when the printing did not complete
            boolean printDone = false;
            try {
                for (String fileName : fileNames) {
                    Log.i(className, "exportZebra Start fileNames " + fileName);
                }
                // Looper.prepare() throws if this thread already has a Looper, so each thread can
                // run this callback only once.
                Looper.prepare();
                // Logs the time since the previous print finished, because the stopwatch is
                // recreated after each close.
                if (mElapseTimeForPrint != null) {
                    mElapseTimeForPrint.end();
                }
                if (bBT) {
                    connection = new BluetoothConnection(SettingsHelper.getBluetoothAddress(FormEntryTabletActivity.this));
                } else {
                    // A non-numeric port setting lands in the NumberFormatException handler, which
                    // shows the retry/cancel dialog.
                    int port = Integer.parseInt(SettingsHelper.getPort(FormEntryTabletActivity.this));
                    connection = new TcpConnection(SettingsHelper.getIp(FormEntryTabletActivity.this), port);
                }
                connection.open();
                String device_product_name;
                device_product_name =  SGD.GET("device.product_name", connection);
                Log.i(className, "exportZebra device.product_name: "+device_product_name );
                Log.i(className, "exportZebra connection " + connection + ", fileNames.size():" + fileNames.size());
                FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(mFormEntryPrompt.getIndex());
                String printType;
                printType = fep.getPrintType();
                String displayWidth;
                displayWidth = fep.getPaperLength();
                int rotateAngle = 0;
                int width;
                // An explicit paper length on the question takes priority over the width derived
                // from the print type.
                if ( !"".equals(displayWidth)) {
                    width = ZebraPrintView.getPaperLength(displayWidth);
                } else {
                    width = ZebraPrintView.getPrinterWidth(printType);
                }
                int paddingLeft = ZebraPrintView.getPaddingLeft(printType);
                ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);

                String current_media_type = fep.getPrintMediaType();
                String current_sense_mode = fep.getPrintPaperStyle();
                String print_width = SGD.GET("ezpl.print_width", connection);
                String label_length = SGD.GET("zpl.label_length", connection);
                String mediaType = SGD.GET("ezpl.media_type", connection);
                String ezpl_media_type = SGD.GET("media.type", connection);
                String sense_mode = SGD.GET("media.sense_mode", connection);
                String media_printmode = SGD.GET("media.printmode", connection);
                String cd = SGD.GET("display.orientation", connection);

                Log.i(className, "exportZebra Before " + printType + ", print_width " + print_width + ", media.type: " + ezpl_media_type + ", media.sense_mode: "
                        + sense_mode + ", media.printmode: " + media_printmode + ", mediaType:" + mediaType + ", label_length: " + label_length + ", display.orientation: "
                        + cd +", paddingLeft:"+paddingLeft);
                // Becomes true only when at least one SET was confirmed by reading the value back,
                // so the save command is sent only for settings that actually took effect.
                boolean bChanged = false;
                if (!current_media_type.equals(ezpl_media_type)) {
                    SGD.SET("media.type", current_media_type, connection);
                    bChanged |= current_media_type.equals(SGD.GET("media.type", connection));
                }
                if (!current_sense_mode.equals(sense_mode)) {
                    SGD.SET("media.sense_mode", current_sense_mode, connection);
                    bChanged |= current_sense_mode.equals(SGD.GET("media.sense_mode", connection));
                }
                if (!"tear off".equals(media_printmode)) {
                    SGD.SET("media.printmode", "tear off", connection);
                    bChanged |= "tear off".equals(SGD.GET("media.printmode", connection));
                }
                if (!"normal".equals(cd)) {
                    SGD.SET("display.orientation", "normal", connection);
                    bChanged |= "normal".equals(SGD.GET("display.orientation", connection));
                }
                if (bChanged) {
                    String setup_cmds;
                    // Writes the changed media settings to the printer's stored configuration in
                    // one ZPL format.
                    setup_cmds = "~JC^XA^JUS^XZ";
                    connection.write(setup_cmds.getBytes());
                }


                // These values are read again after the possible save so that the "After" log
                // shows what the printer now reports.
                sense_mode = SGD.GET("media.sense_mode", connection);
                ezpl_media_type = SGD.GET("media.type", connection);
                media_printmode = SGD.GET("media.printmode", connection);
                cd = SGD.GET("display.orientation", connection);
                Log.i(className, "exportZebra After " + printType + ", print_width " + print_width + ", media.type: " + ezpl_media_type + ", media.sense_mode: "
                        + sense_mode + ", media.printmode :" + media_printmode + ", display.orientation: " + cd + ", bChanged " + bChanged);
                int num_of_copy = fep.getPrintNumOfCopy();
                for (int i = 0; i < num_of_copy; i++) {
                    for (String fn : fileNames) {
                        Log.i(className, "exportZebra fileNames " + fn);
                        if (fn == null) continue;
                        Bitmap bmp = CommonUtils.getInstance().decodeFile(fn);
                        if (bmp == null) continue;
                        if (fep.getTreeElement().isZebraPrinterPNG()) {
                            // Throws NumberFormatException if the printer returns a non-numeric
                            // print width; for a PNG, an image wider than the printer is scaled
                            // down to that width. For example, with pwidth 576 an 800 px image
                            // becomes 576 px wide.
                            int pwidth = Integer.parseInt(print_width);
                            if (pwidth < bmp.getWidth()){
                                int orgWidth = bmp.getWidth();
                                Bitmap sBmp = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bmp),pwidth,0);
                                // The scaler may return the same bitmap, so the original is
                                // recycled only when a new one was created.
                                if (bmp != sBmp) {
                                    bmp.recycle();
                                    bmp = sBmp;
                                }
                                Log.i(className, "exportZebra scale width PNG file: "+orgWidth + " -->" + bmp.getWidth());
                            }
                        }
                        // Horizontal print swaps the roles: the image height becomes the print
                        // width and the paper width becomes the label length, and the image is not
                        // rotated.
                        if (fep.isHorizontalPrint()){
                            int height = bmp.getHeight();
                            SGD.SET("ezpl.print_width", height, connection);
//ZD420 cannt change label_length
                            if ("ZD420".equals(device_product_name)) {
                                Log.i(className,"exportZebra not set label length due to ZD420 (1)");
                            } else {
                                SGD.SET("zpl.label_length", String.valueOf(width), connection);
                            }
                            Log.i(className, "exportZebra not rotate and swap width and length" );
                        } else {
                            SGD.SET("ezpl.print_width", String.valueOf(width), connection);
//ZD420 cannt change label_length
                            if ("ZD420".equals(device_product_name)) {
                                Log.i(className,"exportZebra not set label length due to ZD420 (2)");
                            } else {
                                SGD.SET("zpl.label_length", bmp.getHeight(), connection);
                            }
                            // The normal vertical path rotates the image 180 degrees and keeps the
                            // upright bitmap only when the print is marked inverted. If rotation
                            // returns null, the unrotated image is printed.
                            if (fep.isInvertedPrint()){
                                Log.i(className,"exportZebra not rotate");
                            } else {
                                // rotateAngle is never reset, so once set it stays 180 for the
                                // rest of the loop.
                                rotateAngle = 180;
                                Bitmap rotatedBmp = ImageUtils.rotateBitmap(bmp, rotateAngle);
                                Log.i(className, "exportZebra rotatedBmp " + rotatedBmp + ", rotateAngle:" + rotateAngle);
                                if (rotatedBmp != null) {
                                    bmp.recycle();
                                    bmp = rotatedBmp;
                                }
                            }
                        }
                        // print_width is overwritten here, so the next PNG scaling check uses the
                        // width just set for this image, not the value read before the loop.
                        String labelLength = SGD.GET("zpl.label_length", connection);
                        print_width = SGD.GET("ezpl.print_width", connection);
                        Log.i(className, "exportZebra Printing " + printType + ", print_width " + print_width + ", label_length " + labelLength );
                        // printImage receives the image at its own size, offset by paddingLeft
                        // dots from the left edge.
                        printer.printImage(new ZebraImageAndroid(bmp), paddingLeft, 0, bmp.getWidth(), bmp.getHeight(), false);
                        bmp.recycle();
                    }
                }
                printDone = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.e(className, "exportZebra port invalid: " + SettingsHelper.getPort(FormEntryTabletActivity.this));
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (ConnectionException e) {
                e.printStackTrace();
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
                mHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On failure the connection is closed if it was opened. The thread then enters
                // Looper.loop() so the retry/cancel callbacks posted from the dialog can run on
                // it; loop() blocks until the looper is quit.
                if (!printDone) {
                    if (connection != null) {
                        try {
                            Thread.sleep(DELAY_TO_CLOSE);
                            connection.close();
                            // Restarts the stopwatch so the next run can log how long the gap
                            // between prints was.
                            mElapseTimeForPrint = new ElapseTime("PrintCallback");
                            Thread.sleep(DELAY_TO_NEXT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (String fileName : fileNames) {
                        Log.i(className, "exportZebra Failed -> Retry/Cancel fileNames " + fileName);
                    }

                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }
            // Runs only when every copy was sent. connection is non-null here because open()
            // succeeded before printDone could be set.
            if (printDone) {
                try {
                    Thread.sleep(DELAY_TO_CLOSE);
                    connection.close();
                    mElapseTimeForPrint = new ElapseTime("PrintCallback");
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // printNext() is called before loop() so anything it posts to this thread's Looper
                // is handled by the loop that follows.
                printNext();
                Looper.loop();
                Looper.myLooper().quit();
            }
        }
    }

}
