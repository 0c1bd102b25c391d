/*
 * Shows a "Getting Started" or "What's New" tutorial as a slide show in a WebView. It copies the
 * bundled tutorial CSS and JS into app storage, then fetches image lists and images from a server
 * in the background. onCreate checks the slide type, wires the WebView and its JavaScript bridge,
 * and shows the loading dialog; creating that dialog does the copying under FileUtils.SDCARD_LOCK
 * and starts DownloadTask. The task compares server versions with versions saved in the activity
 * preferences, may rebuild index.html, and then loads either that local page or the bundled asset
 * page. The cancelDownload flag is shared by the Skip button, the copy loops, the task and the
 * page-finished callback, and static helpers decide from saved preferences and package versions
 * whether an update should bring up What's New.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.HttpConnUtil;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class WebSlideShow extends Activity {
    public static final String TAG = WebSlideShow.class.getSimpleName();

    private static final String TUTORIAL_ASSET_PATH = "file:///android_asset/html/tutorials/index.html";
    private static final String TUTORIAL_PATH = "tutorials/";
    private static final String INDEX_FILE = "index.html";
    private static final String CSS = "css";
    private static final String JS = "js";
    public static boolean SHOW_ON_START = false;

    /**
     * Keys of boolean intent extras. Both are read with a default of true, so an intent that lacks
     * them asks for confirmation and offers a Skip button.
     */
    public static final String NEEDED_CONFIRM = "Need confirm not show again!";
    public static final String ALLOW_SKIP = "Allow skip on downloading";

    /**
     * Accepted values of the intent extra stored under TAG, compared ignoring case. Any other
     * value, or no value, makes onCreate finish at once.
     */
    public static final String WHATS_NEW = "What's New";
    public static final String GETTING_STARTED = "Getting Started";
    /**
     * Passed whole as the DownloadTask parameters. Index 0 is overwritten with the server query
     * prefix before each run, and indexes 1 and 2 are appended as the TYPE value. SLIDE_PATHS uses
     * the same indexes for the folder that holds each type's images, so the two arrays must stay
     * aligned.
     */
    private static final String[] SLIDE_TYPES = { "", "WHAT_NEW", "GET_START" };
    private static final String[] SLIDE_PATHS = { "", "images/whats_new", "images/getting_started" };

    private String slideType;
    /**
     * Exposed to page scripts as appInjectObj; the generated index.html calls its methods.
     */
    private JsObject jsObj = new JsObject();
    private WebView web;

    /**
     * Query appended to the server base, followed by the upper-cased language and "&TYPE=". For
     * language "en" and type GET_START the request ends in "LANG=EN&TYPE=GET_START".
     */
    private static final String DOWNLOAD_URL = "/mdtadmin/mdtadminsetting?fnId=MOBILE_LOAD&MAN=android&LANG=";
    /**
     * Set by the Skip button or when the tutorial folders cannot be made. It is read by the copy
     * loops, by every stage of DownloadTask and by onPageFinished, which finishes instead of just
     * dismissing the dialog.
     */
    private boolean cancelDownload = false;
    /**
     * Dialog ids for showDialog, onCreateDialog and removeDialog.
     */
    private static final int LOADING_PAGE = 0;
    private static final int SKIPPING_PAGE = 1;
    /**
     * Mirrors the "show again" checkbox; finishSlideShow saves it under the slide key.
     */
    private boolean dontShowAgain = false;

    /**
     * Last activity that passed validation in onCreate; cleanSlideShowVersion uses it to reach the
     * activity's own preferences.
     */
    private static WebSlideShow instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent == null) {
            Log.e(TAG, "Data transfer is null!");
            finish();
            return;
        }
        // The slide type travels in the extra keyed by the class's simple name.
        slideType = intent.getStringExtra(TAG);
        Log.d(TAG, "start slide show type : " + slideType);
        if (!GETTING_STARTED.equalsIgnoreCase(slideType) && !WHATS_NEW.equalsIgnoreCase(slideType)) {
            Log.w(TAG, "There is no slide type! Must be getting_started or whatsnew!");
            finish();
            return;
        }

        // Assigned only after the slide type is accepted, so an activity that finished early never
        // becomes the instance.
        instance = this;

        doFormsActivity.setLocalLanguage(this);
        setContentView(R.layout.web_slide_show);

        web = (WebView) findViewById(R.id.web);
        web.setWebViewClient(new ImageWebClient());
        web.setWebChromeClient(new ImageChromeClient());
        // The bridge name must match the appInjectObj calls written by genIndexFile.
        web.addJavascriptInterface(jsObj, "appInjectObj");
        web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        applySettings(web.getSettings());

        setupView(intent);

        // The first showDialog for an id calls onCreateDialog, and that is where copying and the
        // download start. Showing the dialog is what starts the work, not any other line of
        // onCreate.
        showDialog(LOADING_PAGE);
    }

    /**
     * Key such as "WebSlideShow#Getting Started". It is used as the preference key in
     * finishSlideShow and is compared ignoring case in JsObject.
     */
    private String getKeySlide() {
        return TAG + "#" + slideType;
    }

    /**
     * Makes sure APP_PATH/tutorials and its css, js and language subfolders exist, creating any
     * that are missing. It returns false at the first one that cannot be made, including when that
     * path exists as a plain file.
     */
    private boolean isDataLocationValid() {
        File tutoFolder = new File(GlobalConstants.APP_PATH, TUTORIAL_PATH);

        if ((!tutoFolder.exists() || !tutoFolder.isDirectory()) && !tutoFolder.mkdirs()) {
            Log.w(TAG, "Cannot create tutorials : " + tutoFolder.getPath());
            return false;
        }
        File cssFolder = new File(tutoFolder, CSS);

        if ((!cssFolder.exists() || !cssFolder.isDirectory()) && !cssFolder.mkdirs()) {
            Log.w(TAG, "Cannot create tutorials : " + cssFolder.getPath());
            return false;
        }

        File jsFolder = new File(tutoFolder, JS);
        if ((!jsFolder.exists() || !jsFolder.isDirectory()) && !jsFolder.mkdirs()) {
            Log.w(TAG, "Cannot create tutorials : " + jsFolder.getPath());
            return false;
        }

        // Language folder name from getLang, for example APP_PATH/tutorials/en. DownloadTask
        // writes into this same folder.
        File langFolder = new File(tutoFolder, getLang(this));

        if ((!langFolder.exists() || !langFolder.isDirectory()) && !langFolder.mkdirs()) {
            Log.w(TAG, "Cannot create tutorials : " + langFolder.getPath());
            return false;
        }
        return true;
    }

    /**
     * Copies an asset into parentDir under the last path segment: "html/tutorials/css" becomes
     * parentDir/css. Files that already exist are skipped, so copied files are never overwritten.
     */
    private void copyAssets(String assetPath, File parentDir) throws IOException {
        int beginAt = assetPath.lastIndexOf("/") + 1;
        String fileName = assetPath.substring(beginAt);
        File outputFile = new File(parentDir, fileName);
        if (outputFile.exists() && outputFile.isFile()) {
            Log.d(TAG, "Skip copying " + outputFile);
            return;
        }
        AssetManager mgr = getAssets();
        try {
            // Opening a folder as an asset stream throws FileNotFoundException, and that exception
            // is the signal to treat the path as a folder.
            boolean done = FileUtils.copyStream(mgr.open(assetPath), outputFile);
            if(done)
                Log.d(TAG, "Copied from asset://" + assetPath + " to " + outputFile.getPath());
        } catch (FileNotFoundException e) {
            //this is a folder, we create it, and copy all of the files under it
            Log.d(TAG, assetPath + " is a folder...starting copy folder!");
            if ((!outputFile.exists() || !outputFile.isDirectory()) && !outputFile.mkdirs()) {
                // Thrown from inside a catch block, so the sibling IOException catch does not take
                // it. It propagates to copyAndDownloadData.
                throw new IOException("Cannot create folder " + outputFile.getPath());
            }
            String[] children = mgr.list(assetPath);
            for (String child : children) {
                // Checked before each child, so Skip stops a folder copy between files.
                if (cancelDownload)
                    break;
                copyAssets(assetPath + "/" + child, outputFile);
            }
        } catch (IOException e) {
            // Other read or write failures are only logged, and the copy carries on with the
            // caller's next entry.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread from onCreateDialog. If the folders cannot be made, cancelDownload
     * makes the copy loop stop at once and the task return false, so onPostExecute goes back.
     */
    private void copyAndDownloadData() {
        if (!isDataLocationValid()) {
            cancelDownload = true;
        }

        File tutoFolderPath = new File(GlobalConstants.APP_PATH, TUTORIAL_PATH);

        AssetManager mgr = getAssets();
        try {
            String[] children = mgr.list("html/tutorials");
            for (String child : children) {
                if (cancelDownload)
                    break;
                // The bundled images folder and index.html are not copied. They stay in the
                // assets, where TUTORIAL_ASSET_PATH loads them as the fallback page.
                if (child.equalsIgnoreCase("images") || child.equalsIgnoreCase(INDEX_FILE))
                    continue;
                copyAssets("html/tutorials/" + child, tutoFolderPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // first entry holds the server url, the rest are the slide types to fetch
        SLIDE_TYPES[0] = "https://slides.example" + DOWNLOAD_URL + getLang(this).toUpperCase() + "&TYPE=";

        (new DownloadTask()).execute(SLIDE_TYPES);
    }

    /**
     * Called by showDialog only the first time for each id, because dialogs are cached until
     * removeDialog. Creating LOADING_PAGE therefore starts the copy and the download once per
     * cached dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SKIPPING_PAGE:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setCancelable(false);
            ((ProgressDialog) dialog).setMessage(getString(R.string.skip) + ". " + getString(R.string.please_wait));

            // Closes the activity 60 seconds after Skip even if onPageFinished never arrives.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    removeDialog(SKIPPING_PAGE);
                    finish();
                }
            }, 60 * 1000);

            break;
        case LOADING_PAGE:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setCancelable(false);
            ((ProgressDialog) dialog).setMessage(getString(R.string.please_wait));

            // Skip is offered unless the caller passes ALLOW_SKIP as false.
            boolean needSkip = getIntent().getBooleanExtra(ALLOW_SKIP, true);
            if (needSkip) {
                ((ProgressDialog) dialog).setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.skip),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Cancel press");
                                // Set before the skipping dialog appears. The copy loop, the
                                // task's loop and onPostExecute then stop at their next check.
                                cancelDownload = true;
                                showDialog(SKIPPING_PAGE);
                            }
                        });
            }

            // The lock covers the asset copy and the call that starts the task. execute returns at
            // once, so the task's file work in doInBackground runs outside the lock.
            synchronized (FileUtils.SDCARD_LOCK) {
                Log.d(TAG, "SDCARD_LOCK : Start copy and download data...");
                copyAndDownloadData();
                Log.d(TAG, "SDCARD_LOCK : End copy and download data...");
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (true) when the activity is hosted in NavBarStyleMainActivity, so the
        // parent does not handle it as well. Menu asks that parent to show its menu and then falls
        // through to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (android.os.Build.VERSION.SDK_INT < 5) {
                onBackPressed();
            }
            if (getParent() instanceof NavBarStyleMainActivity) {
                return true;
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            if (getParent() instanceof NavBarStyleMainActivity) {
                NavBarStyleMainActivity navBarStyleMainActivity = (NavBarStyleMainActivity) getParent();
                navBarStyleMainActivity.showMenuDialog();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the chosen language from a preferences file and key that share one name, defaulting to
     * "en" when none is saved.
     */
    private String getLang(Context ac) {
        SharedPreferences sharedPreferences = ac.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED,
                MODE_PRIVATE);
        return sharedPreferences.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en");
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the checkbox when no confirmation is wanted and hides Done inside
     * NavBarStyleMainActivity, then rearranges the layout rules. Without the checkbox the helper
     * text sits left of Done, centered vertically. With it, the text is centered horizontally and
     * the checkbox and Done sit below it.
     */
    private void setupView(Intent intent) {
        CheckBox ckbShowMore = (CheckBox) findViewById(R.id.checkShowAgain);
        TextView txtMore = (TextView) findViewById(R.id.helper);
        Button btnOk = (Button) findViewById(R.id.btnDone);

        if (!intent.getBooleanExtra(NEEDED_CONFIRM, true)) {
            ckbShowMore.setVisibility(View.GONE);
        }

        if (getParent() instanceof NavBarStyleMainActivity) {
            btnOk.setVisibility(View.GONE);
        }

        // Read after the possible GONE above, so the branch follows the intent extra.
        if (!isVisible(ckbShowMore)) {
            // does not show intro again, so move a little left
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtMore.getLayoutParams();

            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);

            params = (RelativeLayout.LayoutParams) btnOk.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            txtMore.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtMore.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // move checkbox
            params = (RelativeLayout.LayoutParams) ckbShowMore.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btnDone);
            params.addRule(RelativeLayout.BELOW, R.id.helper);

            // move button
            params = (RelativeLayout.LayoutParams) btnOk.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.helper);
        }
    }

    boolean isSmallScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width in density-independent pixels. For example, 720 px at density 2.0 gives 360, which
        // is below 480, so the screen counts as small.
        float logicalDensity = metrics.widthPixels / metrics.density;
        return logicalDensity < 480;
    }

    @Override
    public void onBackPressed() {
        // Back saves the checkbox choice the same way as the Done button.
        finishSlideShow(null);
    }

    private void applySettings(WebSettings settings) {
        // JavaScript is needed for the generated PhotoSwipe page and the appInjectObj bridge. The
        // wide viewport lets that page's viewport meta tag take effect.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
    }

    private class ImageWebClient extends WebViewClient {
        /**
         * Fires for both the local index and the asset fallback. It reveals the container, then
         * either closes after a Skip or removes the loading dialog, which also drops it from the
         * dialog cache.
         */
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
            findViewById(R.id.container).setVisibility(View.VISIBLE);

            if (cancelDownload) {
                removeDialog(SKIPPING_PAGE);
                finish();
            } else {
                removeDialog(LOADING_PAGE);
            }
        }
    }

    /**
     * Called from page scripts through appInjectObj.
     */
    protected class JsObject {

        public boolean isGettingStarted() {
            // Compares against the current key, so a slideType switched by isWhatsNew is seen here
            // too.
            boolean ret = (TAG + "#" + GETTING_STARTED).equalsIgnoreCase(getKeySlide());
            Log.d(TAG, "isGettingStarted : " + ret);
            return ret;
        }

        public void loadDefaultSlide() {
            // The generated page calls this when its chosen photo list is empty, switching to the
            // bundled tutorial page.
            web.loadUrl(TUTORIAL_ASSET_PATH);
        }

        /**
         * True for a What's New show. On pre-3.0 builds (R.bool.is_pre_30), the first call per
         * install also asks isAppUpdated. That call is tracked by a default-preferences flag keyed
         * by the package name and defaulting to true. An update switches slideType to WHATS_NEW,
         * so later key checks and the saved slide type reflect it.
         */
        public boolean isWhatsNew() {
            boolean ret = (TAG + "#" + WHATS_NEW).equalsIgnoreCase(getKeySlide());
            Log.d(TAG, "isWhatsNew : " + ret);
            if (!ret && getResources().getBoolean(R.bool.is_pre_30)) {
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(WebSlideShow.this);
                final String firstLaunchKey = WebSlideShow.this.getPackageName();
                if (defaultPreferences.getBoolean(firstLaunchKey, true)) {
                    boolean isAppUpdated = isAppUpdated(WebSlideShow.this);
                    if (isAppUpdated) {
                        ret = isAppUpdated;
                        slideType = WHATS_NEW;
                    }
                    Log.d(TAG, "This is the first installation for version pre3.0...isWhatsNew : " + ret);
                    // Cleared after the first check, so later calls only log that the show came
                    // from help.
                    defaultPreferences.edit().putBoolean(firstLaunchKey, false).commit();
                } else {
                    Log.d(TAG, "Access for version pre3.0! It's called from help");
                }
            }
            return ret;
        }

        /**
         * Called by the generated page's onDisplayImage handler; it does nothing here.
         */
        public void onGoToLastImage() {
        }

    }

    /**
     * Parameters are the server prefix followed by the slide types. The result is true only when a
     * local index.html and at least one subfolder exist after the run.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Columns of a comma-separated list line. In "a.png,x,3,y,link", the name is "a.png", the
         * 1-based order is 3 and the image link is the fifth field.
         */
        private static final int NAME = 0, ORDER = 2, LINK = 4;
        /**
         * Appended to a type's query to ask the server for the version number only.
         */
        private static final String GET_VERSION = "&GET_VERSION=1";

        /**
         * APP_PATH/tutorials/<lang>, the folder that holds index.html and the image folders.
         */
        private File tutoImgPath;
        /**
         * Temporary list file named TAG in the tutorials folder; getInfos deletes it after
         * reading.
         */
        private File downloadedTutorial;

        DownloadTask() {
            tutoImgPath = new File(GlobalConstants.APP_PATH, TUTORIAL_PATH + getLang(WebSlideShow.this));
        }

        /**
         * Runs the request through HttpConnUtil, logs the elapsed uptime in milliseconds and
         * returns the response text.
         */
        private String queryPostServer(String ab) throws IOException {
            String output = null;
            Log.d(TAG, "url = " + ab);

            long start = SystemClock.uptimeMillis();

            HttpConnUtil httpConn = new HttpConnUtil(ab);
            httpConn.excecute();

            long executeTime = SystemClock.uptimeMillis() - start;
            Log.d(TAG, String.format("execute time : %d(ms)", executeTime));
            output = httpConn.getOuputStr();
            return output;
        }

        /**
         * Returns -1 when overriding is off and the file exists. Otherwise it deletes any old
         * file, copies the stream from url.getContent() into it in 1024-byte chunks and returns
         * urlConnection's response code. Failures propagate to the caller.
         */
        private int downloadFile(String fileURL, String fileSavePath, boolean allow_override) throws Exception {
            File file = new File(fileSavePath);
            if (!allow_override && file.exists()) {
                Log.d(TAG, "Don't override existed file!");
                return -1;
            }
            if (file.exists()) {
                Log.d(TAG, "Override existed file!");
                file.delete();
            }
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setReadTimeout(60 * 1000);
            InputStream is = (InputStream) url.getContent();
            OutputStream saveImageOutput = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;

            while ((len = is.read(buf)) > 0) {
                saveImageOutput.write(buf, 0, len);
            }
            saveImageOutput.close();
            is.close();
            return urlConnection.getResponseCode();
        }

        /**
         * Splits every line on commas into an entry. On a read failure it returns an empty list,
         * and the file is deleted in finally either way, so each downloaded list is read once.
         */
        private List<String[]> getInfos(File f) {
            List<String[]> infos = new ArrayList<String[]>();
            String line;
            StringBuilder log = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(f));
                while ((line = reader.readLine()) != null) {
                    infos.add(line.split(","));
                    log.append(line).append(" - ");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (infos != null)
                    infos.clear();
            } catch (IOException e) {
                e.printStackTrace();
                if (infos != null)
                    infos.clear();
            } finally {
                if (reader != null) {
                    try {
                        if (infos != null)
                            reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                f.delete();
                Log.d(TAG, "getInfos : " + log.toString());
            }
            return infos;
        }

        /**
         * Downloads the list for one slide type, then fills an array indexed by slide order with
         * image paths relative to tutoImgPath. Each image is fetched only if it is not already on
         * disk. A cancel at any point returns an empty array.
         */
        private String[] downloadImages(File tutoImgPath, File upcomingFolder, String downloadPath) {
            String[] infoDownloaded = new String[0];
            try {
                int status = downloadFile(downloadPath, downloadedTutorial.getPath(), true);
                Log.d(TAG, "Downloaded " + downloadedTutorial + " : " + status + "-" + downloadPath);
                String imgFileName;
                if (status == -1) {
                    return infoDownloaded;
                }
                List<String[]> infos = getInfos(downloadedTutorial);
                infoDownloaded = new String[infos.size()];

                for (int i = 0; !cancelDownload && i < infos.size(); i++) {
                    String[] info = infos.get(i);
                    imgFileName = info[NAME];
                    File desImgPath = new File(upcomingFolder, imgFileName.trim());
                    // A name such as "../x.png" resolves outside the type's folder, is skipped,
                    // and leaves its slot null.
                    if (!isInsideFolder(upcomingFolder, desImgPath)) {
                        Log.w(TAG, "Skipped image outside of " + upcomingFolder + " : " + imgFileName);
                        continue;
                    }
                    int order;
                    try {
                        // The order is 1-based, so "3" fills slot 2; an unparseable order uses the
                        // loop index. An order outside 1 to the number of entries throws
                        // ArrayIndexOutOfBoundsException, which the outer catch logs, and the
                        // remaining entries are not processed.
                        order = Integer.parseInt(info[ORDER].trim()) - 1;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        order = i;
                    }

                    // For example APP_PATH/tutorials/en/images/whats_new/a.png becomes
                    // "images/whats_new/a.png", which index.html resolves from its own folder.
                    infoDownloaded[order] = desImgPath.getPath().replace(tutoImgPath.getPath() + "/", "");
                    // The folder is created on the first entry that needs it, because
                    // doInBackground may have deleted it after a version change.
                    if (!upcomingFolder.exists() && !upcomingFolder.mkdirs()) {
                        Log.d(TAG, "Cannot create folder " + upcomingFolder);
                    } else if (desImgPath.exists()) {
                        Log.d(TAG, "Skiped download " + desImgPath);
                    } else {
                        CommonUtils.getInstance().downloadFileToTemp(info[LINK], desImgPath.getPath(), null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cancelDownload ? new String[0] : infoDownloaded;
        }

        /**
         * Canonical paths resolve ".." and links before the prefix test. The added separator keeps
         * ".../whats_new2/a.png" from matching the folder ".../whats_new".
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        }

        @Override
        protected void onPreExecute() {
            File parentPath = tutoImgPath.getParentFile();
            downloadedTutorial = new File(parentPath, TAG);
            if (downloadedTutorial.exists()) {
                downloadedTutorial.delete();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (cancelDownload) {
                Log.d(TAG, "Download canceled before starting");
                return false;
            }

            // index and folders are taken before any deletion, so the later "index missing or no
            // folders" test mixes the current index state with the starting folder list.
            File index = new File(tutoImgPath, INDEX_FILE);
            File[] folders = tutoImgPath.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });

            // Only logged; the result does not change the flow.
            boolean createCache = FileUtils.createFolder(GlobalConstants.CACHE_PATH);

            String server = params[0];
            int version = 0;
            // Slot 0 collects What's New (parameter 1) and slot 1 collects Getting Started
            // (parameter 2), matching genIndexFile's listOld and listNew.
            String[][] infoImages = { null, null };
            SharedPreferences saveVersions = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = saveVersions.edit();

            for (int i = 1; !cancelDownload && i < params.length; i++) {
                String url = server + params[i];
                try {
                    String jsonData = queryPostServer(url + GET_VERSION);
                    if (!StringUtils.isNullOrEmpty(jsonData))
                        version = Integer.parseInt(jsonData.trim());
                    else
                        version = 0;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    version = 0;
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                    version = 0;
                }
                // Stored under the folder path plus the type, for example
                // ".../tutorials/enGET_START". The editor is committed only after the loop, so the
                // oldVersion read next still returns the value saved by the previous run.
                if(version > 0) edit.putInt(tutoImgPath.getPath() + params[i], version);

                // clear if index.html file does not exist
                // file to download - file name, order, link

                int oldVersion = saveVersions.getInt(tutoImgPath.getPath() + params[i], 0);
                File upcomingFolder = new File(tutoImgPath, SLIDE_PATHS[i]);
                Log.d(TAG, "index.exists:" + index.exists() + " has folder:" + folders.length + " slidePath:"
                        + upcomingFolder + " createCache:" + createCache + " version:" + oldVersion + " serverVersion:"
                        + version);

                if (cancelDownload) {
                    break;
                }

                // With saved 3 and server 4, the index and that type's images are deleted so they
                // download again. A failed or empty version query yields 0, which never exceeds a
                // saved value, so nothing is deleted.
                if (oldVersion < version) {
                    index.delete();
                    String upcomingPath = upcomingFolder.getPath();
                    FileUtils.deleteFolder(upcomingPath);
                }

                String[] info = downloadImages(tutoImgPath, upcomingFolder, url);

                // Lists are kept only when the index is missing (possibly just deleted above) or
                // there were no folders at the start; otherwise the existing index is left alone.
                if (!index.exists() || folders.length == 0)
                    infoImages[i - 1] = info;
            }

            if (cancelDownload) {
                Log.d(TAG, "Download canceled after starting");
                return false;
            }

            boolean needGenFile = false;
            // The index is rebuilt when at least one type has a non-empty list and its image
            // folder holds files.
            for (int i = 0; i < infoImages.length; i++) {
                if (infoImages[i] != null && infoImages[i].length > 0) {
                    File f = new File(tutoImgPath, SLIDE_PATHS[i + 1]);
                    String[] list = f.list();
                    if (list == null || list.length == 0) {
                        Log.d(TAG, "It seems to be not downloaded images!");
                    } else {
                        needGenFile = true;
                        break;
                    }
                }
            }
            if (needGenFile)
                genIndexFile(tutoImgPath, infoImages[0], infoImages[1]);
            // Committed even when no index is rebuilt, so server versions are remembered after
            // every completed run.
            edit.commit();
            // Folders are listed again here, because downloads may have created them since the
            // first listing.
            if (index.exists() && tutoImgPath.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            }).length > 0)
                return true;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cancelDownload) {
                Log.d(TAG, "Download canceled!");
                onBackPressed();
                return;
            }
            if (result != null && result) {
                File index = new File(tutoImgPath, INDEX_FILE);
                String path = Uri.fromFile(index).toString();
                Log.d(TAG, "Loaded " + path);
                web.clearCache(true);
                web.loadUrl(path);
            } else {
                Log.d(TAG, "Cannot download tutorial in current language, loading default...");
                web.loadUrl(TUTORIAL_ASSET_PATH);
            }
        }

        /**
         * Rewrites index.html in the language folder. It links every file in the sibling css and
         * js folders, lists the What's New and Getting Started image URLs, and lets the page pick
         * a list through appInjectObj.isWhatsNew. Write errors are only logged, and it returns
         * true in every case.
         */
        private boolean genIndexFile(File tutoImgPath, String[] listOld, String[] listNew) {
            File index = new File(tutoImgPath, INDEX_FILE);
            if (index.exists())
                index.delete();

            try {
                StringBuilder fileBody = new StringBuilder();
                BufferedWriter bw = new BufferedWriter(new FileWriter(index));

                fileBody.append("<html>\n").append("<head>\n")
                        .append("<title>Tutorials</title>")
                        .append("<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0;\" name=\"viewport\" />\n")
                        .append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n");

                // add css
                String[] files = new File(tutoImgPath.getParentFile(), CSS).list();
                for (String css : files) {
                    fileBody.append("<link href=\"../css/" + css + "\" type=\"text/css\" rel=\"stylesheet\" />\n");
                }

                files = new File(tutoImgPath.getParentFile(), JS).list();
                // Compares only the length both names share. "code.js" and "code.photoswipe.js"
                // compare as "code.js" against "code.ph", so "code.js" comes first, and a name
                // that prefixes another compares equal and keeps its listed order. Scripts run in
                // the order they are written.
                Arrays.sort(files, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        int length = Math.min(lhs.length(), rhs.length());
                        return lhs.substring(0, length).compareTo(rhs.substring(0, length));
                    }
                });

                // add js
                for (String js : files) {
                    fileBody.append("<script type=\"text/javascript\" src=\"../js/" + js + "\"></script>\n");
                }

                // gen snippet
                fileBody.append("<script type=\"text/javascript\">\n")
                        .append("(function(window, $, PhotoSwipe, Util){\n")
                        .append("$(document).ready(function(){\n").append("var playPhoto = '',\n")
                        .append("WhatsNew = [\n");
                // What's New entries come from infoImages[0]; a null list writes an empty array.
                if (listOld != null) {
                    for (String img : listOld) {
                        fileBody.append("{ url: \"" + img + "\" },\n");
                    }
                }
                fileBody.append("],\n");

                fileBody.append("GettingStarted = [\n");
                if (listNew != null) {
                    for (String img : listNew) {
                        fileBody.append("{ url: \"" + img + "\" },\n");
                    }
                }

                // Getting Started is shown unless the bridge reports What's New.
                fileBody.append("],\n").append("photos = GettingStarted,\n");
                fileBody.append("opts = {\n");
                fileBody.append("loop: false, preventHide: true, allowUserZoom: false, slideshowDelay: 3900, imageScaleMethod: \"fitNoUpscale\",\n");
                fileBody.append("getImageSource: function(obj) { return obj.url; },\n");
                fileBody.append("getImageCaption: function(obj) { return \"\"; },\n");
                fileBody.append("};\n");
                fileBody.append("if (Util.Browser.android && appInjectObj.isWhatsNew())\n")
                        .append("photos = WhatsNew;\n");
                // An empty selected list sends the WebView to the bundled page instead of starting
                // PhotoSwipe.
                fileBody.append("if (photos.length == 0) {\n")
                        .append("if (Util.Browser.android)\n")
                        .append("appInjectObj.loadDefaultSlide();\n")
                        .append("return;\n}");

                // create PhotoSwipe instance
                fileBody.append("playPhoto = PhotoSwipe.attach(photos,opts);\n").append("playPhoto.show(0);\n");

                // Marks the toolbar play button disabled while the slideshow runs and clears the
                // mark when it stops.
                fileBody.append("playPhoto.addEventHandler(PhotoSwipe.EventTypes.onSlideshowStart, function(e){\n");
                fileBody.append("if (!Util.isNothing(this.toolbar.playEl))\n");
                fileBody.append("Util.DOM.addClass(this.toolbar.playEl, 'ps-toolbar-play-disabled');\n").append("});\n");

                fileBody.append("playPhoto.addEventHandler(PhotoSwipe.EventTypes.onSlideshowStop, function(e){\n");
                fileBody.append("Util.DOM.removeClass(this.toolbar.playEl, 'ps-toolbar-play-disabled');\n").append("});\n");

                // On each shown image, calls onGoToLastImage while the index is below the last
                // image. It also keeps the toolbar visible by replacing its fadeOut with an empty
                // function.
                fileBody.append("playPhoto.addEventHandler(\n");
                fileBody.append("PhotoSwipe.EventTypes.onDisplayImage, function(e){\n");
                fileBody.append("$t = e.target.originalImages.length;\n");
                fileBody.append("if(this.currentIndex < $t - 1) {\n");
                fileBody.append("if (Util.Browser.android) // android detection\n");
                fileBody.append("appInjectObj.onGoToLastImage();\n").append("}\n");
                fileBody.append("if (!this.toolbar.isVisible) {\n");
                fileBody.append("this.toolbar.showToolbar();\n");
                fileBody.append("this.toolbar.fadeOut = function() {};\n").append("}\n").append("}\n");
                fileBody.append(");\n");

                fileBody.append("});\n").append("}(window, window.jQuery, window.Code.PhotoSwipe, window.Code.Util));\n");
                fileBody.append("</script>\n");

                fileBody.append("</head>\n").append("<body>\n")
                        .append("<div id=\"MainContent\"></div>\n")
                        .append("</body>\n")
                        .append("</html>");
                // The whole page is built in memory first, then written in one call.
                bw.write(fileBody.toString());
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Records the checkbox state for finishSlideShow and ignores any other view.
     */
    public void toggleChecked(View view) {
        if (!(view instanceof CheckBox))
            return;

        dontShowAgain = ((CheckBox) view).isChecked();
    }

    /**
     * When confirmation is wanted, saves the checkbox choice under the slide key and the slide
     * type under TAG in the preferences named TAG; isPreRelease and isAppUpdated read both values.
     * It then stops loading, returns RESULT_OK with the "next_back" action and finishes.
     */
    public void finishSlideShow(View view) {
        boolean needConfirm = getIntent().getBooleanExtra(NEEDED_CONFIRM, true);
        String key = getKeySlide();
        Log.d(TAG, String.format("finishSlideShow - need_confirm:%1$s dontShowAgain:%2$s key:%4$s slide:%3$s",
                needConfirm, dontShowAgain, slideType, key));


        if (needConfirm) {
            SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editPref = prefs.edit();
            editPref.putBoolean(key, dontShowAgain);
            editPref.putString(TAG, slideType);
            editPref.commit();
        }

        web.stopLoading();
        Intent intent = new Intent().putExtra("action", "next_back");
        setResult(RESULT_OK, intent);

        finish();
    }

    public static final boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so both large and extra-large layouts count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Decides whether an update should show What's New. Pre-3.0 builds use isPreRelease. Otherwise
     * the saved "version code" string is compared with the package versionName, and the current
     * name is saved whenever the end of the method is reached.
     */
    public static final boolean isAppUpdated(Context context) {
        boolean isUpdated = false;
        try {
            // isPreRelease throws Resources.NotFoundException when is_pre_30 is false, which leads
            // into the version comparison below.
            isUpdated = isPreRelease(context);
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, e.getMessage());
            PackageInfo pkgInfo;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editPref = sharedPreferences.edit();
            // Starts as updated: a newer major or minor version, a missing or wrongly typed saved
            // value, or a failing package lookup after a type error all end with true.
            isUpdated = true;
            String KEY_VERSION_CODE = "version code";
            String versionCode = null;
            boolean fixedBugOldVersion = false;
            try {
                versionCode = sharedPreferences.getString(KEY_VERSION_CODE, null);
                // A saved value without a dot is treated as missing.
                if (versionCode != null && !versionCode.contains(".")) {
                    Log.d(TAG, "Wrong version name format, version name : " + versionCode);
                    versionCode = null;
                }
            } catch (ClassCastException e1) {
                // A saved value that is not a String is removed, and the comparison is skipped.
                e1.printStackTrace();
                try {
                    editPref.remove(KEY_VERSION_CODE);
                } finally {
                    fixedBugOldVersion = true;
                }
            } finally {
                if (versionCode == null)
                    editPref.remove(KEY_VERSION_CODE);
            }

            try {
                pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = pkgInfo.versionName;
                Log.d(TAG, "version code:" + versionCode + " ~ new code:" + versionName);
                if (!fixedBugOldVersion) {
                    if (versionCode != null) {
                        String[] currentVersion = versionCode.split("\\.");
                        String[] newVersion = versionName.split("\\.");
                        // A name with fewer than two dot-separated parts returns false without
                        // saving the current name.
                        if (currentVersion.length >= 2 && newVersion.length >= 2) {
                            int lastMajorVersion = 0;
                            try {
                                lastMajorVersion = Integer.parseInt(currentVersion[0]);
                                int newMajorVersion = Integer.parseInt(newVersion[0]);
                                // For example, saved 3.x against current 2.x returns false.
                                if (lastMajorVersion > newMajorVersion)
                                    return false;
                                int lastMinorVersion = Integer.parseInt(currentVersion[1]);
                                int newMinorVersion = Integer.parseInt(newVersion[1]);
                                // Same major and an equal or higher saved minor returns false.
                                // When only the build is newer, for example saved 2.7.1 against
                                // current 2.7.3, the new name is saved first. Saved 2.7.1 against
                                // current 2.8.0 skips this block, saves 2.8.0 and returns true.
                                if (lastMajorVersion == newMajorVersion && lastMinorVersion >= newMinorVersion) {
                                    int lastBuildVersion = Integer.parseInt(currentVersion[2]);
                                    int newBuildVersion = Integer.parseInt(newVersion[2]);
                                    if (lastMinorVersion == newMinorVersion && lastBuildVersion < newBuildVersion) {
                                        isUpdated = false;
                                        editPref.putString(KEY_VERSION_CODE, versionName).commit();
                                    }
                                    return false;
                                }
                            } catch (NumberFormatException e2) {
                                Log.e(TAG, "Version name is in error format, please check it! " + currentVersion + "~"
                                        + newVersion);
                                return false;
                            }
                        } else {
                            Log.e(TAG, "Version name is in error format, please check it!");
                            return false;
                        }
                    } else {
                        // With no saved version, the last slide saved by finishSlideShow decides.
                        // After Getting Started it uses a stored flag that defaults to true, after
                        // any other slide it is false, and with no saved slide it stays true.
                        final String PREF_KEY_VERSION_CODE = "Bug#" + GETTING_STARTED;
                        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        String lastSlide = prefs.getString(TAG, null);
                        Log.d(TAG, "lastSlide : " + lastSlide);
                        if (lastSlide != null) {
                            if (lastSlide.equals(GETTING_STARTED)) {
                                isUpdated = sharedPreferences.getBoolean(PREF_KEY_VERSION_CODE, true);
                                Log.d(TAG, "Fixed bug #14860 all app before 2.7.1 : " + isUpdated);
                            } else {
                                isUpdated = false;
                            }
                        }
                    }
                }
                // Saves the current version and clears the Getting Started flag, so the next call
                // goes through the comparison above.
                editPref.putString(KEY_VERSION_CODE, versionName);
                editPref.putBoolean("Bug#" + GETTING_STARTED, false);
                editPref.commit();
            } catch (PackageManager.NameNotFoundException e2) {
                // If the package cannot be read, only the case where a wrongly typed saved value
                // was removed counts as updated.
                isUpdated = fixedBugOldVersion;
                Log.w(TAG, "Cannot check if app is updated!");
                e2.printStackTrace();
            }
        }
        return isUpdated;
    }

    /**
     * Only for pre-3.0 builds, and it throws otherwise. It reads the versionName of a fixed
     * package name. If the user chose not to see the last saved slide again, it returns false;
     * otherwise it returns true only for major version 2, so "2.9.4" gives true and "3.0.1" gives
     * false. A missing package, a name without a dot or a bad number gives false.
     */
    private static boolean isPreRelease(Context context) throws Resources.NotFoundException {
        boolean ret = false;
        if (context.getResources().getBoolean(R.bool.is_pre_30)) {
            PackageInfo pkgInfo;
            try {
                pkgInfo = context.getPackageManager().getPackageInfo("com.renvorio.doforms.android", 0);
                String versionName = pkgInfo.versionName;
                if (versionName != null && versionName.contains(".")) {
                    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    String lastSlide = prefs.getString(TAG, null);
                    String key = TAG + "#" + lastSlide;
                    boolean dontShowAgain = prefs.getBoolean(key, false);
                    Log.d(TAG, String.format("isPreRelease - slide:%1$s dontShow:%2$s", lastSlide, dontShowAgain));
                    if (dontShowAgain)
                        return false;
                    String[] newVersion = versionName.split("\\.");
                    return Integer.parseInt(newVersion[0]) == 2;
                } else {
                    Log.d(TAG, "Wrong version name format, version name : " + versionName);
                }
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();
            } catch (NumberFormatException e3) {
                e3.printStackTrace();
            }
        } else {
            throw new Resources.NotFoundException("is not pre release version");
        }
        return ret;
    }

    /**
     * Clears the activity preferences where DownloadTask saves per-type versions. The next run
     * then reads saved version 0 and rebuilds when the server reports any positive version. It
     * does nothing if no activity has passed onCreate.
     */
    public static void cleanSlideShowVersion() {
        if (instance == null) {
            Log.d(TAG, "WebSlideShow has not been started!");
            return;
        }
        SharedPreferences sharedPreferences = instance.getPreferences(MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    private class ImageChromeClient extends WebChromeClient {
    }

    /**
     * Every finish() call in this class goes through here, including the ones in onCreate, the
     * dialogs, onPageFinished and finishSlideShow. Inside NavBarStyleMainActivity, none of them
     * closes the activity.
     */
    @Override
    public void finish() {
        // stay open while hosted inside NavBarStyleMainActivity
        if (getParent() instanceof NavBarStyleMainActivity) {
            Log.i(TAG, "finish not exit due to parent is NavBarStyleMainActivity");
        } else {
            super.finish();
        }
    }
}
