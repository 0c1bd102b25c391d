/*
 * Polls the server for dispatch data using a one-shot timer that keeps re-arming itself. Each
 * onStart call reads the dispatch interval from preferences and schedules one mainTask, and every
 * mainTask run schedules the next one through startTimer when it finishes. A run downloads
 * dispatch data, either in full or as entries depending on a CommonUtils setting, and then
 * downloads recall data. When either count is positive, the run plays a notification sound and
 * broadcasts the count under BROADCAST_ACTION. The timer field is static and shared, and onDestroy
 * cancels it and clears it, which stops further scheduling.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Timer;
import java.util.TimerTask;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class DispatchDataService extends Service {

    private static final String TAG = "DispatchDataService";
    public static final String KEY_ITEM_ID = "itemId";
    public static final String KEY_COUNT = "count";
    public static final String KEY_DOWNLOAD_FAILED = "download_failed";
    public static final String KEY_DOWNLOAD_RECORD_COUNT = "download_record_count";

    /**
     * Interval in seconds, read again from preferences on every startTimer call; a value of zero
     * or below disables scheduling.
     */
    public int TIMER_PERIOD = 0;
    Intent intent;
    /**
     * Static, so every instance of the service shares it; onCreate replaces it, and onDestroy
     * cancels it and sets it to null, after which startTimer schedules nothing.
     */
    private static Timer timer = new Timer();
    MediaPlayer player;

	public static final String BROADCAST_ACTION = "com.renvorio.doforms.android.services.displayevent";
	public static final String BROADCAST_VALUE_ACTION = "com.renvorio.doforms.android.services.valueevent";

	/**
	 * Set while a task body runs so that an overlapping run skips the download; the finally block
	 * in mainTask clears it on every exit path.
	 */
	boolean runFlag = false;

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate");
        intent = new Intent(BROADCAST_ACTION);
        timer = new Timer();
        try {
            // If the default notification ringtone cannot be loaded, the bundled raw notification
            // sound is used instead.
            player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }catch (Exception e) {
            e.printStackTrace();
            player = MediaPlayer.create(this, R.raw.notification);
        }
    }

    private void startTimer() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DispatchDataService.this);
        // The preference is stored as a string, so with no value set the default "60" gives a
        // delay of 60 * 1000 = 60000 ms; a non-numeric value throws NumberFormatException here.
        TIMER_PERIOD = Integer.valueOf(sharedPreferences.getString(ServerPreferences.KEY_DISPATCH, "60"));
        if(timer != null && TIMER_PERIOD > 0) {
            Log.d(TAG, "startTimer TIMER_PERIOD(sec): " + TIMER_PERIOD);
            // Schedules a single delayed run rather than a fixed-rate repeat; repetition comes
            // from mainTask calling startTimer again, and each onStart call adds one more pending
            // run.
            timer.schedule(new mainTask(), TIMER_PERIOD * 1000);
        }
    }

	/**
	 * Shows the toast only for a positive download count, and the failed count passed to the
	 * format string is always zero.
	 */
	private void showToast(int downloadedNumber) {
		if (downloadedNumber > 0) {
			final int count = downloadedNumber;
			final int failed = 0;
			
			// Toast needs a thread with a Looper, so it is posted to the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DispatchDataService.this, getString(R.string.dispatch_successfully2, count, failed), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
		runFlag = false;
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.d(TAG, "onStart");
        startTimer();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private class mainTask extends TimerTask
    {
        public void run()
        {
        	try {
        		Log.e(TAG, "Service Task runs: ");
				// If CommonUtils does not report the app as active, the run does nothing, but the
				// next run is still scheduled below.
				if(CommonUtils.getInstance().isdoFormsActive(DispatchDataService.this)) {
					if (!runFlag) {
						runFlag = true;

							int resultCount = 0;
							int downloadData = 0;

							if (CommonUtils.getInstance().isImmediatelyDownloadDispatch(DispatchDataService.this)) {
								downloadData = CommonUtils.getInstance().downloadDispatchData();
							} else {
								downloadData = CommonUtils.getInstance().downloadDispatchEntries(this.getClass().getName(), null);
							}

							// Recall data is downloaded on every active run, whichever dispatch
							// branch was taken above.
							resultCount = CommonUtils.getInstance().downloadRecallDispatchData();

							if (downloadData > 0 || resultCount > 0) {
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

								//send broadcast with the number of downloaded records
								Log.d(TAG, "Send broadcast");
								Intent i = new Intent(BROADCAST_ACTION);
								// The dispatch count takes priority: downloadData 3 with
								// resultCount 5 broadcasts 3, while downloadData 0 with
								// resultCount 5 broadcasts 5.
								i.putExtra(KEY_COUNT, (downloadData > 0 ? downloadData : resultCount));
								sendBroadcast(i);
							}

						Log.d(TAG, "downloadDispatchData: " + downloadData);
					
						// Only the dispatch count reaches the toast, so a run that downloaded
						// nothing but recall data shows no toast.
						showToast(downloadData);	
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			} finally {
				runFlag = false;
			}
            Log.e(TAG, "Service Task done: ");
			
			// Re-arms the timer after every run, including runs that threw or found the app
			// inactive.
			startTimer();
        }
    }
}
