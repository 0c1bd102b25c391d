package com.renvorio.doforms.android.utilities;

import android.util.Log;

import com.renvorio.doforms.android.app.App;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * Copies the device log into a file in the background. Texts that were encrypted for sending are
 * written in their encrypted form, so the log holds none of them in plain. A file over 1 MB is
 * moved aside as name_<time>.bak and a new one begun; a new one is begun too, its folder made again,
 * when the file has been deleted under it (a new device's connect deletes the app's folders).
 */
public class LogCat {

    /** Plain text -> its encrypted form, filled by the encryption helpers. */
    public static final Map<String, String> encryptedDataHash = new ConcurrentHashMap<String, String>();

    /**
     * This is 1,048,576 bytes. The size is checked before each line is written, so a file can end
     * up to one line over it.
     */
    static final long MAX_FILE_SIZE = 1024 * 1024;

    private final String mPath;
    private final String mTag;
    private Thread mThread;
    private volatile Process mProcess;

    /**
     * The log is kept where the support log and crash reports take it from: the logcat folder, in a
     * file named after the app, "<app name>_logcat.log" for the app's own log (app.log) and
     * "<app name>_<name>_logcat.log" for another (tracking.log).
     */
    public LogCat(String path, String tag) {
        String name = new File(path).getName().replaceFirst("\\.log$", "");
        mPath = GlobalConstants.LOGCAT_PATH + App.getContext().getString(R.string.app_name)
                + ("app".equals(name) ? "" : "_" + name) + "_logcat.log";
        mTag = tag;
    }

    /** Starts the capture unless it is already running; returns at once. */
    public synchronized void start() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "LogCat-" + mTag);
        mThread.start();
    }

    public synchronized void stop() {
        // Destroying the logcat process ends the blocking readLine. An interrupt alone does not
        // wake a thread blocked reading a stream.
        if (mProcess != null) {
            mProcess.destroy();
        }
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private void capture() {
        BufferedReader reader = null;
        Writer out = null;
        try {
            File file = new File(mPath);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Without -d, logcat keeps running and readLine waits for new lines. "-v time" puts
            // the date and time on each line.
            mProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
            reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            // Opened for appending, so a capture started again carries on in the same file.
            out = new FileWriter(file, true);
            String line;
            while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                // A deleted file reports a length of 0, so only the exists check notices it.
                // Renaming a missing file just fails, and the new FileWriter creates the file.
                if (file.length() > MAX_FILE_SIZE || !file.exists()) {
                    out.close();
                    file.renameTo(new File(backupName(mPath)));
                    file.getParentFile().mkdirs();
                    out = new FileWriter(file, true);
                }
                // Masked before writing, so the plain text of a known entry never reaches the
                // file.
                out.write(mask(line));
                out.write('\n');
                out.flush();
            }
        } catch (IOException e) {
            Log.w(mTag, "LogCat capture ended: " + e);
        } finally {
            try {
                if (reader != null) reader.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            // Also reached after an IOException, so the logcat process never outlives the thread.
            if (mProcess != null) {
                mProcess.destroy();
            }
        }
    }

    /**
     * Keys are replaced in the map's iteration order, which is not fixed. An entry added while a
     * line is being masked may or may not apply to that line.
     */
    static String mask(String line) {
        for (Map.Entry<String, String> e : encryptedDataHash.entrySet()) {
            if (line.contains(e.getKey())) {
                line = line.replace(e.getKey(), e.getValue());
            }
        }
        return line;
    }

    /**
     * "/logs/A_logcat.log" becomes "/logs/A_logcat_<yyyy-MM-dd_HH-mm-ss>.bak". A dot counts as the
     * extension only after the last '/'. Two rotations in the same second get the same name.
     */
    private static String backupName(String path) {
        int dot = path.lastIndexOf('.');
        String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
        return base + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".bak";
    }
}
