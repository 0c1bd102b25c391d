/*
 * Uploads completed form instances on a timer and reports the outcome. onCreate reads the send
 * interval from preferences and schedules one mainTask. When the app is active, each run collects
 * auto-upload file paths from FileDbAdapter, locks the sending files and starts an asynchronous
 * InstanceUploaderTask with this service as its listener. uploadingComplete then updates each
 * file's status from the result rows, deletes the folders of successful uploads, unlocks the
 * files, reports the counts by toast and broadcast, and schedules the next run. When no upload
 * starts, uploadCompletedData schedules the next run itself.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;
import com.renvorio.doforms.android.utilities.WifiUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendCompletedDataService extends Service implements InstanceUploaderListener {

    public static final String BROADCAST_SEND_ACTION = "com.renvorio.doforms.android.services.send.displayevent";
    public static final String KEY_COUNT = "count";

    private static final String TAG = "SendCompletedDataService";
	private InstanceUploaderTask mInstanceUploaderTask;
    /**
     * Read only once, in onCreate; the default "0" skips the first schedule, so with no preference
     * set no upload run ever happens.
     */
    public int TIMER_PERIOD = 0;
    Intent intent;
    /**
     * Replaced by a fresh Timer before each reschedule; onDestroy cancels only the instance held
     * at that moment.
     */
    private static Timer timer = new Timer();
    MediaPlayer player;

	/**
	 * Set to true at the end of onCreate and to false in onDestroy; mainTask uploads only while it
	 * is true.
	 */
	boolean runFlag = false;

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        intent = new Intent(BROADCAST_SEND_ACTION);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SendCompletedDataService.this);
        // A stored value of "30" schedules the first run 30 * 1000 = 30000 ms after creation.
        TIMER_PERIOD = Integer.valueOf(sharedPreferences.getString(ServerPreferences.KEY_SEND_COMPLETED_DATA, "0"));
        try {
            player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }catch (Exception e) {
            e.printStackTrace();
            player = MediaPlayer.create(this, R.raw.notification);
        }
        timer = new Timer();
        Log.d(TAG, "onCreate TIMER_PERIOD(sec): " + TIMER_PERIOD);

        if(TIMER_PERIOD>0) {
            timer.schedule(new mainTask(), TIMER_PERIOD*1000);
        }
		runFlag = true;
    }

	private void uploadCompletedData() {
		// Cleared first so that, after the try block, a null value means no upload was started and
		// this method must reschedule the timer itself.
		mInstanceUploaderTask = null;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		
		int resultCount = 0;
		try {			
			// skip upload on slow wifi or when GPRS is ready
			if((!WifiUtils.getInstance().isWifiEnabled(this) 
					|| WifiUtils.getInstance().getLinkSpeed(this) >= 2)
					&& !TelephonyUtils.getInstance().isGPRSReady(this)) {

				Cursor cursor = fda.fetchAvailableAutoUploadFiles();
				try {
					if (cursor != null && cursor.getCount() > 0) {
						String[] paths = new String[cursor.getCount()];
						int i = 0;
						while (!cursor.isAfterLast()) {
							String path = cursor.getString(cursor.getColumnIndex("path"));
							paths[i] = path;
							cursor.moveToNext();
							i++;
						}
	
						// Files are locked before the upload starts and are unlocked only in
						// uploadingComplete.
						fda.lockSendingFile();
						// With both counts at zero, this shows no toast and sends only the bare
						// broadcast before the upload begins.
						sendBroadcast(resultCount, 0);
	
						mInstanceUploaderTask = new InstanceUploaderTask();
						String url = "https://forms-server.example/submission";
						mInstanceUploaderTask.setUploadServer(url);
						mInstanceUploaderTask.setMediaSendOK(true);
						mInstanceUploaderTask.setUploaderListener(this);
						mInstanceUploaderTask.setActivity(this);
						// execute returns immediately; results arrive later through
						// uploadingComplete, which also reschedules the timer.
						mInstanceUploaderTask.execute(paths);
					} else {
						Log.i(TAG, "uploadCompletedData: there is no completed record !");
					} 
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				Log.i(TAG, "uploadCompletedData: no wifi or slow speed");
			}
		} catch (OutOfMemoryError e) {
			mInstanceUploaderTask = null;
			e.printStackTrace();
		} catch (StackOverflowError e) {
			mInstanceUploaderTask = null;
			e.printStackTrace();
		} catch (Exception e) {
			mInstanceUploaderTask = null;
			e.printStackTrace();
		} finally {
			fda.close();
		}
		
		// The task is null here when conditions blocked the upload, no files were found or an
		// error was caught, so the next run is scheduled here instead of in uploadingComplete.
		if(mInstanceUploaderTask==null) {
			Log.i(TAG, "uploadCompletedData done: ");
			timer = new Timer();
	        timer.schedule(new mainTask(), TIMER_PERIOD*1000);
		}
	}

	/**
	 * Chooses the message from the counts: (2, 1) uses send_successfully_failed, (2, 0) uses
	 * send_successfully, (0, 1) uses send_failed, and (0, 0) shows no toast; the broadcast carries
	 * no extras and is sent in every case.
	 */
	private void sendBroadcast(int success, int failed) {
		String info = "";
		if(success>0 && failed>0) {
			info = this.getString(R.string.send_successfully_failed, success, failed);
		} else if(success>0 && failed==0) {
			info = this.getString(R.string.send_successfully, success);
		} else if(success==0 && failed>0) {
			info = this.getString(R.string.send_failed, failed);
		}
		if(!info.equals("")) {
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
		}
		sendBroadcast(new Intent(BROADCAST_SEND_ACTION));
	}

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
		if(mInstanceUploaderTask!=null) {
			mInstanceUploaderTask.cancel(true);
		}
		// With runFlag false, any scheduled run that still fires skips the upload.
		runFlag = false;
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.d(TAG, "onStart");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class mainTask extends TimerTask {
        public void run() {
			Log.d(TAG, "Service Task runs: ");
			try {
				if (CommonUtils.getInstance().isdoFormsActive(SendCompletedDataService.this)	&& runFlag) {
					uploadCompletedData();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Service Task done: ");
        }
    }

	@Override
	public void progressUpdate(int progress, int total) {

	}

	@Override
	public void uploadingComplete(final ArrayList<String[]> result) {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		
		int nSuccess = 0;
		int nFailed = 0;
		try {
			if (mInstanceUploaderTask != null) {
				// Detaches the listener so the task does not call back into this service again.
				mInstanceUploaderTask.setUploaderListener(null);
			}

			if (result != null && result.size() > 0) {		
				int total = result.size();
				ArrayList<String> deletedItems = new ArrayList<String>();
				for (int i = 0; i < total; i++) {
					// Non-media-sent, big-file and cancelled rows count toward neither total;
					// deleted, failed and media-failed rows count as failures.
					if (result.get(i)[1].equals(InstanceUploaderTask.NON_MEDIA_SENT)){
						fda.updateFile(result.get(i)[0], "submitted_non_media", result.get(i)[2]);
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)){
						fda.updateFile(result.get(i)[0], "complete", "");
						nFailed ++;
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_BIGFILE)){
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_CANCELLED)){
						fda.updateFile(result.get(i)[0], "complete", result.get(i)[2]);
					} else if (result.get(i)[1].equals(InstanceUploaderTask.ACTION_UPLOAD_FAILDED)){
						nFailed ++;
					} else if (result.get(i)[1].equals(InstanceUploaderTask.MEDIA_SENT_FAILED)){
						fda.updateFile(result.get(i)[0], "complete", result.get(i)[2]);
						nFailed ++;
					} else {
						// Any unmatched action counts as a successful upload: the status is
						// cleared and the file's folder is queued for deletion.
						deletedItems.add(result.get(i)[0]);	
						fda.updateFile(result.get(i)[0], "", result.get(i)[2]);
						nSuccess++;
					}
				}
				
				for(String path : deletedItems) {
					// Deletes the parent folder of the file, so a path "/forms/a/b.xml" removes
					// "/forms/a".
					int last = path.lastIndexOf("/");
					FileUtils.deleteFolder(path.substring(0, last));
				}
			}
		} catch (Exception e) {
			// An exception here stops processing of the remaining rows, but the files are still
			// unlocked and the timer is still rescheduled below.
			Log.e(TAG, "null pointer due to cancelling");
		}
		
		fda.unlockSendingFile();

		fda.close();

		Log.e(TAG, "Service Task done: at uploadingComplete");
		
		if(nSuccess>0 || nFailed>0) {
			try {
				player.start();// play notification sound
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(nSuccess, nFailed);

		// The next run is scheduled after every completed upload, even when the result list was
		// empty.
		timer = new Timer();
        timer.schedule(new mainTask(), TIMER_PERIOD*1000);
	}
}
