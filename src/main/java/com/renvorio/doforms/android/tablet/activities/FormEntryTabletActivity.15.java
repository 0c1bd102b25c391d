package com.renvorio.doforms.android.tablet.activities;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvovan.ptouch.sdk.Paper;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.PrintBuffer;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.doforms.android.zebra.settings.SettingsHelper;
import com.renvorio.doforms.android.zebra.settings.UIHelper;
import com.renvorio.powereqmobile.android.R;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
    private static final String t;

    public FormEntryPrompt mFepForPrinting;
    private PrintBuffer<PrintCallback> mPrintBuffer;


    public boolean mbSingleWidgetBak;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public int mPrintingPage, mSinglePrintPage;
    boolean bRequestBluetoothPerm;

    public enum PrintStatus {
        START,
        PRINTING,
        COMPLETED,
        NONE
    }
    public PrintStatus mPrintStatus;

    /**
     * Checks that the configured Zebra transport has an address before queueing; with no Bluetooth
     * address, or a missing IP or port, an error dialog is shown and nothing is queued.
     */
    public void exportZebra(Vector<String> input) {
        UIHelper helper = new UIHelper(this);
        if (SettingsHelper.isBluetooth(this)) {
            if (StringUtils.isNullOrEmpty(SettingsHelper.getBluetoothAddress(this))) {
                helper.showErrorDialogOnGuiThread("There is no bluetooth address");
                return;
            }
        } else {
            if (StringUtils.isNullOrEmpty(SettingsHelper.getPort(this)) || StringUtils.isNullOrEmpty(SettingsHelper.getIp(this))) {
                helper.showErrorDialogOnGuiThread("There is no ip address or port");
                return;
            }
        }
        processPrint(new PrintCallback(input, this.mFepForPrinting));
    }

    protected boolean isBrotherBluetooth() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String pref_key_port = prefs.getString("port", "");
        boolean ret = false;
        // Any port value other than "NET", including an empty or missing preference, counts as
        // Bluetooth.
        if (!pref_key_port.equalsIgnoreCase("NET"))
            ret = true;
        Log.i(t, "isBrotherBluetooth ret:"+ret+", port:"+pref_key_port);
        return ret;
    }

    protected boolean checkBluetoothPermissions() {
        // Android S(31) start. Need to check BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        boolean perms_bTooth_Scan_Connect = false;
        if (ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) {
            perms_bTooth_Scan_Connect = true;
        }
        boolean ret = false;
        Log.i(t, "checkBluetoothPermissions"
                + " SDK_INT:"+Build.VERSION.SDK_INT
                + ", bRequestBluetoothPerm:"+bRequestBluetoothPerm
                + ", BLUETOOTH_SCAN, BLUETOOTH_CONNECT isPermGranted:"+perms_bTooth_Scan_Connect);

        // Below Android S the runtime Bluetooth scan/connect permissions do not exist, so the
        // check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!perms_bTooth_Scan_Connect)) {
            // The permission dialog is raised at most once per pending request; the flag is
            // cleared in onRequestPermissionsResult so a later print can ask again.
            if (!bRequestBluetoothPerm) { // only once
                bRequestBluetoothPerm = true;
                requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        1 << 5); 
            }
        } else {
            ret = true;
        }
        Log.i(t, "checkBluetoothPermissions ret:"+ret);
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(t, "onRequestPermissionsResult requestCode:"+requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1 << 5: {
                boolean perms_bTooth_Scan_Connect = false;
                if (ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(FormEntryTabletActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {
                    perms_bTooth_Scan_Connect = true;
                }
                Log.i(t, "onRequestPermissionsResult"
                        + " SDK_INT:"+Build.VERSION.SDK_INT
                        + ", BLUETOOTH_SCAN, BLUETOOTH_CONNECT"
                        + " isPermGranted:"+perms_bTooth_Scan_Connect
                        + ", bRequestBluetoothPerm:"+bRequestBluetoothPerm);
                // On grant the queued task is started; on denial every queued print is discarded
                // instead of waiting forever.
                if (perms_bTooth_Scan_Connect) {
                    processPrint(null);
                } else {
                    mPrintBuffer.clear();
                }
                bRequestBluetoothPerm = false;
                break;
            }
        }
    }

    private boolean mIsPrinting;
    private void processPrint(PrintCallback printTask) {
        Log.i(t, "processPrint printTask:"+((printTask==null) ? "null" : printTask.getClass().getSimpleName())
                +", mIsPrinting:"+mIsPrinting);
        // Queue access and the mIsPrinting check-and-set happen under the activity's monitor so
        // two callers cannot both start a print thread.
        synchronized (this) {
            if (printTask != null) {
                // The task is queued before the transport check, so a job waiting on a permission
                // prompt is not lost.
                mPrintBuffer.push(printTask);

                // Switch between BT and WIFI
                boolean isBluetooth = false;
                // Zebra
                if (printTask.getClass().equals(PrintCallback.class)) {
                    isBluetooth = SettingsHelper.isBluetooth(this);
                } else { // Brother
                    isBluetooth = isBrotherBluetooth();
                }

                // Starts a job only when nothing is already printing and, for Bluetooth, both
                // permissions are granted; otherwise the task stays queued and is picked up later
                // through processPrint(null).
                if (!mPrintBuffer.isEmpty() && !mIsPrinting
                        && (!isBluetooth || checkBluetoothPermissions())) {
                    PrintCallback mPrintTask = mPrintBuffer.next();
                    mIsPrinting = true;
                    Log.i(t, "processPrint printTask start ");
                    Thread sexTask = new Thread(mPrintTask);
                    sexTask.start();
                } else {
                    Log.i(t, "processPrint return due to requestPermissions printTask:"
                            +printTask.getClass().getSimpleName());
                }
            } else {
                // A null task means "advance the queue": it is passed after a Bluetooth permission
                // grant, and an empty queue clears mIsPrinting so the next pushed task can start.
                if (mPrintBuffer.isEmpty()) {
                    mIsPrinting = false;
                } else {
                    PrintCallback mPrintTask = mPrintBuffer.next();
                    mIsPrinting = true;
                    Log.i(t, "processPrint printTask start ");
                    Thread sexTask = new Thread(mPrintTask);
                    sexTask.start();
                }
                // A full buffer is dropped as a whole and the busy flag reset, so a stuck queue
                // cannot block later prints.
                if (mPrintBuffer.isFull()) {
                    mPrintBuffer.clear();
                    mIsPrinting = false;
                }
            }
        }
    }

    public void printBrotherTemplate(FormEntryPrompt fepForPrinting) {
        processPrint(new PrintBrotherGetTemplateCallback(fepForPrinting));
    }

    /**
     * Builds the data rows for a Brother template: a start entry carrying the template key,
     * one entry per template field holding its answer, and an end entry.
     */
    public ArrayList<HashMap<String, Object>> fillBrotherTemplateFields(String templateName, FormEntryPrompt mFepForPrinting) {
        Log.i(t, "fillBrotherTemplateFields key: "+templateName);
        ArrayList<HashMap<String, Object>> printerList = new ArrayList<HashMap<String, Object>>();
        String templateFileName = mFepForPrinting.getTemplateFileName();
        ArrayList<HashMap<String, Object>> templateFieldsList = mFepForPrinting.getTemplateFields();

        // Runs exactly once, giving the output: start entry (Type 10020 with the key), one entry
        // per field, end entry (Type 10021).
        for (int i = 0; i < 1; i++) {
            HashMap<String, Object> printerInfo = null;

            printerInfo = new HashMap<String, Object>();
            printerInfo.put("Type", 10020);
            printerInfo.put("key", templateName);
            printerList.add(printerInfo);

            for (HashMap<String, Object> ptouchFieldInfo : templateFieldsList) {
                // Each field map is cloned so writing the answer into "Text" leaves the prompt's
                // own template field list unchanged.
                printerInfo = (HashMap<String, Object>) ptouchFieldInfo.clone();
                // On entry "Text" holds an XPath to the answer, and it is replaced by the
                // formatted answer; a non-path expression or a syntax error leaves an empty
                // string.
                String dataName = (String) printerInfo.get("Text");
                String dataValue = ""; // default
                try {
                    XPathConditional conditional = new XPathConditional(dataName);
                    // select node from answer
                    if (conditional.getExpr() instanceof XPathPathExpr) {
                        XPathPathExpr pathExpr = (XPathPathExpr) conditional.getExpr();
                        TreeReference dataPath = pathExpr.getReference();
                        // Relative paths resolve against the printing prompt's position, so
                        // repeated groups pick the answer from the same repeat instance.
                        TreeReference absolutePathRef = dataPath.contextualize(mFepForPrinting.getIndex().getReference());
                        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(absolutePathRef);
                        FormEntryPrompt fep = CommonUtils.getInstance().getFormEntryPromptByTreeElement(mFormEntryController, element);
                        QuestionView qv = new QuestionView(this, fep, mInstancePath, questionViewChangeListener);
                        // Convert required format.
                        dataValue = ZebraPrintView.getAnswerInFormat(qv, fep);
                    } else {
                        Log.i(t, "fillBrotherTemplateFields dataName is not XPathPathExpr: "+dataName);
                    }
                } catch (XPathSyntaxException e) {
                    e.printStackTrace();
                }

                Log.i(t, "fillBrotherTemplateFields "+dataName+"="+dataValue);
                if (dataValue instanceof String) {
                    printerInfo.put("Text", dataValue);
                } else {
                    printerInfo.put("Text", "");
                }
                printerList.add(printerInfo);
            }

            printerInfo = new HashMap<String, Object>();
            printerInfo.put("Type", 10021);
            printerList.add(printerInfo);
        }
        return printerList;
    }

    public String getBrotherTemplateFile(FormEntryPrompt mFepForPrinting) {
        String file = "";
        // The setting string is split on "|" and the download link is taken from the position
        // given by DOWNLOAD_LINK's ordinal.
        String link = mFepForPrinting.getPTouchttingFileValues().split("\\|")[FormEntryPrompt.PTouchTemplate.DOWNLOAD_LINK.ordinal()];
        Log.i(t, "getBrotherTemplateFile link:"+link);
        String tmpDir = GlobalConstants.FILE_BIN_PATH;
        // The file is cached under the MD5 of its link, so the same link is downloaded only once
        // while the stored file still exists.
        String hashKey = CommonUtils.getMd5Hash(link);

        String path = CommonUtils.getPrinterSettingFilePath(this, hashKey);
        // The returned path comes from the stored mapping before any download, so on first use it
        // is not the newly downloaded file.
        file = GlobalConstants.FILE_BIN_PATH+path;
        if (!new File(file).exists()) {
            try {
                FileUtils.createFolder(tmpDir);

                String destPath = tmpDir + hashKey;
                int iDot = link.lastIndexOf(".");
                // The extension is taken from the last dot in the link; a link with no dot makes
                // substring(-1) throw, which the catch below swallows and no download happens.
                String fileExt = link.substring(iDot);
                destPath+=fileExt;
                if (CommonUtils.getInstance().downloadFileToTemp(link, destPath, null)) {
                    CommonUtils.setPrinterSettingFilePath(this, destPath, hashKey);
                    Log.i(t, "getBrotherTemplateFile link successfully: "+destPath);
                } else {
                    Log.e(t, "getBrotherTemplateFile link failed");
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        } 
        Log.i(t, "getBrotherTemplateFile file: "+file);
        return file;
    }

    protected String getBinFile(FormEntryPrompt mFepForPrinting) {
        String link = mFepForPrinting.getPrinterSettingFileValues();
        String tmpDir = GlobalConstants.FILE_BIN_PATH;
        String hashKey = CommonUtils.getMd5Hash(link);

        String binFile = CommonUtils.getPrinterSettingFilePath(this, hashKey);
        if (!new File(GlobalConstants.FILE_BIN_PATH+binFile).exists()) {
            try {
                FileUtils.createFolder(tmpDir);

                // Setting files are always saved with a ".bin" extension, named by the link's
                // hash.
                String destPath = tmpDir + hashKey + ".bin";
                if (CommonUtils.getInstance().downloadFileToTemp(link, destPath, null)) {
                    CommonUtils.setPrinterSettingFilePath(this, destPath, hashKey);
                    Log.i(t, "getBinFile link successfully: "+destPath);
                } else {
                    Log.e(t, "getBinFile link failed");
                }
            } catch (Exception e ) {
                e.printStackTrace();
            }
        } 
        Log.i(t, "getBinFile binFile: "+binFile);
        return binFile;
    }

    /**
     * Loads the printer setting file into the Brother SDK and returns its paper description, or
     * null when the paper cannot be read or any step throws.
     */
    protected Paper getPaper(FormEntryPrompt mFepForPrinting) {
        Paper paper = null;
        try {
            MsgDialog msgDialog = new MsgDialog(this);
            MsgHandle msgHandle = new MsgHandle(this, msgDialog);
            ImagePrint imgPrint = new ImagePrint(this, msgHandle, msgDialog);
            String binFile = getBinFile(mFepForPrinting);
            imgPrint.setBinFile(binFile);
            imgPrint.setPrinterInfo();
            paper = imgPrint.getPrinter().getPaper();
            if (paper != null) {
                Log.i(t, "getPaper binFile: "+binFile
                        +", printerModel:"+imgPrint.getPrinterInfo().printerModel
                        +", mPaperId:"+paper.mPaperId
                        +", mLabelType:"+(int) paper.mLabelType
                        +", mPaperName:"+paper.mPaperName
                        +", mPaperNameInch:"+paper.mPaperNameInch
                        +", mPaperWidth:"+paper.mPaperWidth
                        +", mPaperHeight:"+paper.mPaperHeight
                        +", mPaperWidthDot:"+paper.mPaperWidthDot
                        +", mPaperHeightDot:"+paper.mPaperHeightDot
                        +", mImageAreaWidthDot:"+paper.mImageAreaWidthDot
                        +", mImageAreaHeightDot:"+paper.mImageAreaHeightDot
                        +", mPhysicalOffsetXDot:"+paper.mPhysicalOffsetXDot
                        +", mPhysicalOffsetYDot:"+paper.mPhysicalOffsetYDot
                        +", mLabelWidth:"+paper.mLabelWidth
                        +", mLabelLength:"+paper.mLabelLength
                        +", mPinOffsetLeft:"+paper.mPinOffsetLeft
                        +", mPinOffsetRight:"+paper.mPinOffsetRight
                        );
            } else {
                Log.i(t, "getPaper binFile: "+binFile
                        +", printerModel:"+imgPrint.getPrinterInfo().printerModel
                        +", paper null");

            }
        } catch (Exception e) {e.printStackTrace();}
        return paper;
    }

    public void printFileToZebra(FormEntryPrompt mFepForPrinting) {
        Log.i(t, "printFileToZebra ref:"+mFepForPrinting.getIndex().getReference());
        // The prompt is stored so that exportZebra, called later, builds its task from this same
        // prompt.
        this.mFepForPrinting = mFepForPrinting; // fix prompt for the first print
        // The action parameter is a comma list of "FORMAT|path" pairs, e.g.
        // "PNG|/data/photo,ZPL|/data/label"; entries without exactly one "|" are skipped.
        String[] params = mFepForPrinting.getActionParam().split(",");
        try {
            for (String param : params) {
                String pair[] = param.split("\\|");
                if (pair.length != 2)
                    continue;
                String dataFormat = pair[0];
                String dataName = pair[1];
                Object answer = getAnswerValueFromPath(dataName, mFepForPrinting.getIndex().getReference());
                if (answer instanceof String) {
                    String value = (String) answer;
                    String pdfPath = downloadFileForPrint(value);
                    if (!StringUtils.isNullOrEmpty(param)) {
                        // PDF is only printed on Brother RJ/TD models; for other printers it is
                        // logged and skipped.
                        if ("PDF".equals(dataFormat)) { // print PDF file during print with Brothers

                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                // The return value is ignored; the call is made so the printer
                                // setting file is downloaded and loaded before printing.
                                getPaper(mFepForPrinting);
                                Log.i(t, "printFileToZebra Brother add:"+dataFormat+" | "+pdfPath);
                                sendPdfToPrinter(pdfPath);
                            } else {
                                Log.i(t, "printFileToZebra return due to [Not support PDF]");
                            }
                        } else if ("PNG".equals(dataFormat)) { // png
                            Vector<String> input = new Vector<String>();
                            input.add(pdfPath);
                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                getPaper(mFepForPrinting);
                                Log.i(t, "printFileToZebra Brother add:"+dataFormat+" | "+pdfPath);
                                processPrint(new PrintBrotherCallback(input, mFepForPrinting));
                            } else {
                                Log.i(t, "printFileToZebra add:"+dataFormat+" | "+pdfPath);
                                processPrint(new PrintCallback(input, mFepForPrinting));
                            }
                        } else if ("ZPL".equals(dataFormat)) {
                            Vector<String> input = new Vector<String>();
                            input.add(pdfPath);
                            Log.i(t, "printFileToZebra add:"+dataFormat+" | "+pdfPath);
                            processPrint(new PrintZebraZPLCallback(input, mFepForPrinting));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void displaySettings(Connection connection) {
        try {
            NetworkDiscoverer.localBroadcast(new DiscoveryHandler() {
                @Override
                public void foundPrinter(DiscoveredPrinter printer) {

                }

                @Override
                public void discoveryFinished() {

                }

                @Override
                public void discoveryError(String message) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per rendered page: it prints the current page, then either moves to the next
     * page or ends the run and restores the form position.
     */
    public void printPDF() {
        try{
            if (mPrintStatus==PrintStatus.START || mPrintStatus==PrintStatus.PRINTING) {
                LinearLayout container = (LinearLayout)this.findViewById(R.id.full_widget_container);
                Log.i(t, "printPDF page:"+mPrintingPage+", status:"+mPrintStatus+", mSinglePrintPage:"+mSinglePrintPage+", child count:"+container.getChildCount());
                // No child views yet means the page has not been laid out, so the call returns and
                // printing is retried when the view is ready.
                if(container.getChildCount()==0){
                    Log.i(t, "printPDF return to wait for view generated");
                }else{
                    Log.i(t, "printPDF mPrintStatus:"+mPrintStatus);
                    // In the START state nothing is printed; the run only moves on to the first
                    // page.
                    if (mPrintStatus==PrintStatus.PRINTING) {
                        // Export the page's views to bitmaps
                        ViewGroup lastLayout = (ViewGroup)this.findViewById(R.id.inside_widget_container);
                        Vector<String> input = new Vector<String>();
                        exportFormViewToBitmaps(lastLayout, input);

                        if (CommonUtils.getInstance().isZebraPrinting(this)) { 
                            Log.i(t, "printPDF exportZebra");
                            exportZebra(input);
                        } else {
                            if (CommonUtils.getInstance().isBrotherRJ_TDModel(this)) {
                                getPaper(mFepForPrinting);
                                processPrint(new PrintBrotherCallback(input, mFepForPrinting));
                            } else {
                                String pdfPath = exportPdfNew(input);
                                if (pdfPath != null) {

                                    sendPdfToPrinter(pdfPath);
                                }
                            }
                        }
                    }

                    // The list of page breaks is built on first use so the page count below is
                    // known.
                    if (mPageBreakList.size()==0)
                    {
                        getAllBreakPageQuestions(mFormEntryController);
                    }
                    // Stops after the last page, or right away when a single page was chosen; e.g.
                    // with 3 pages the pages 0, 1 and 2 are printed, then it finishes.
                    if (mPrintingPage!=mSinglePrintPage && mPrintingPage<mPageBreakList.size()-1)
                    {
                        Log.i(t, "printPDF Step #1: Show FV in printing mode for each page");
                        // 1.set status printing
                        mPrintStatus = PrintStatus.PRINTING;
                        // 2.increase print page and jump
                        mCurrentPage = ++mPrintingPage;
                        showPage(AnimationType.FADE);
                    } else {
                        // reset all print page params after finishing print
                        mPrintStatus = PrintStatus.COMPLETED;
                        mPrintingPage = 0;
                        mSinglePrintPage = 0;
                        mCurrentPage = 0;
                        ZebraPrintView.cleanUp();
                        // 2.reset index to QuestionPageIndex when to print in FV
                        Log.i(t, "printPDF mJumpAfterScanIndex "+mJumpAfterScanIndex);
                        // A saved jump index takes priority over the current index, and it is used
                        // only once.
                        if (mJumpAfterScanIndex!=null)
                        {
                            mCurrentIndex = mJumpAfterScanIndex;
                            mJumpAfterScanIndex = null;
                        }
                        Log.i(t, "printPDF mCurrentIndex: "+mCurrentIndex);
                        // jump to latest question for controller
                        if (mFormEntryController!=null) {
                            this.mFormEntryController.jumpToIndex(mCurrentIndex);
                            // The single-question view is restored only if it was the mode in use
                            // before printing.
                            if(mbSingleWidgetBak){
                                swithToQV();
                            }else{
                                refreshCurrentPage();
                            }

                        } else {
                            Log.i(t, "printPDF mFormEntryController = null ");
                        }
                        // 3.remove print progress dialog
                        removeDialog(23);

                        Log.i(t, "printPDF "+PrintStatus.COMPLETED);
                    }
                }
            }
        }catch (Error e2){
            e2.printStackTrace();
            removeDialog(23);
        }catch (Exception e){
            e.printStackTrace();
            removeDialog(23);
        }
    }
}
