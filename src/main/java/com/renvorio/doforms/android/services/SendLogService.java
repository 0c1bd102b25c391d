package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;
import com.renvorio.doforms.android.utilities.ZipFileUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Sends the error log to support when automatic sending of support logs is on: the error log and
 * the app's log are zipped and uploaded as a "Crash" log, and the error log is cleared once the
 * server has it. The service stops itself when there is nothing (more) to send.
 */
public class SendLogService extends Service implements SendSupportLogListener {

	private static final String TAG = "SendLogService";

	private SendSupportLogTask mTask;
	private String mZipFile;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// One upload at a time; starts that arrive while a task runs are ignored.
		if (mTask != null) {
			return START_NOT_STICKY;
		}
		boolean autoSend = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, true);
		File errorLog = errorLog();
		// A missing or empty error log means nothing to send.
		if (!autoSend || !errorLog.exists() || errorLog.length() == 0) {
			Log.i(TAG, "nothing to send, autoSend: " + autoSend);
			stopSelf();
			return START_NOT_STICKY;
		}
		List<String> files = new ArrayList<String>();
		files.add(errorLog.getAbsolutePath());
		File appLog = new File(GlobalConstants.LOGCAT_PATH + getString(R.string.app_name) + "_logcat.log");
		// The app's log is added only if it exists.
		if (appLog.exists()) {
			files.add(appLog.getAbsolutePath());
		}
		// The folder must exist before the zip is written into it.
		FileUtils.createFolder(GlobalConstants.LOGCAT_PATH);
		// The timestamp is to the second, which keeps the zip names of separate sends apart.
		mZipFile = GlobalConstants.LOGCAT_PATH + "copy_of_" + getString(R.string.app_name) + "_crash_"
				+ new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".zip";
		ZipFileUtils.getInstance().zip(files.toArray(new String[files.size()]), mZipFile);

		mTask = new SendSupportLogTask();
		mTask.setUploadServer("https://support-logs.example/submissionlog");
		mTask.setApproxDateTime(new Date());
		// Left empty because no user is asked for a description or contact.
		mTask.setDescription("");
		mTask.setContactEmail("");
		mTask.setLogType(SendSupportLogTask.LOG_TYPE_CRASH);
		mTask.setActivity(this);
		mTask.setSendSupportLogListener(this);
		mTask.execute(mZipFile);
		return START_NOT_STICKY;
	}

	/** An empty first entry means the server took the log. */
	@Override
	public void sendComplete(ArrayList<String> result) {
		Log.i(TAG, "sendComplete " + result);
		// Any other result, including an empty list, keeps the error log for the next start.
		if (!result.isEmpty() && "".equals(result.get(0))) {
			errorLog().delete();
		}
		// The zip is deleted whether or not the upload succeeded.
		FileUtils.deleteFile(mZipFile);
		mTask = null;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mTask != null) {
			// The listener is detached first so the cancelled task cannot call back into a
			// destroyed service.
			mTask.setSendSupportLogListener(null);
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	private File errorLog() {
		return new File(GlobalConstants.APP_PATH + "error.txt");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
}
