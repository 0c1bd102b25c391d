/*
 * Keeps push registration and dispatch download state in static fields that every caller shares.
 * executeRegistering shows a wait dialog. setRegistrationId, or a timeout, dismisses that dialog,
 * and its dismiss listener then reports success or failure. On failure it also turns the use_gcm
 * preference off and refreshes or restarts the calling screen. getMobileKey loads the mobile key
 * lazily and sends it with the registration id to the server on a background thread.
 * downloadDispatchData starts DownloadDispatch tasks that share requestCount, downloadedCount and
 * totalDownloads; the last task to finish posts a summary notification and resets those counters.
 */
package com.renvorio.doforms.android.utilities;

import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.tablet.activities.FormEntryHSActivity;
import com.renvorio.powereqmobile.android.R;

public class GCMUtils {	
	
	public static final String GCM_REGISTER_ACTION = "com.renvorio.doforms.android.utilities.GCMUtils";
	public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	/**
	 * Fixed id for the notification that cannot be cleared, posted while downloads are incomplete;
	 * a later one replaces it instead of adding another.
	 */
	public static final int UNCLEAR_NOTI_ID = 1; 
	
	private static final String TAG = GCMUtils.class.getSimpleName();
	/**
	 * Milliseconds (30 s) before executeRegistering dismisses its own dialog, which runs the
	 * dismiss listener as if registration had ended.
	 */
	private static final long TIMEOUT = 30000;
	private static final String REG_URL = "/mobileunit/mobileUnit?fnId=EDIT_PN_DEVICE_ID";
	/**
	 * Starts at 3, apart from UNCLEAR_NOTI_ID, and is incremented after each clearable
	 * notification, so each completed batch gets its own notification id.
	 */
	private static int notificationId = 3;
	
	/**
	 * Set by generateNotification when fewer records were downloaded than expected; read back
	 * through isNeededReDownload.
	 */
	private static boolean bFailed;
	private static int downloadedCount;
	private static int totalDownloads;
	private static int recalledCount;
	
	/**
	 * Count of DownloadDispatch tasks started and not yet finished: onPreExecute increments it,
	 * onPostExecute decrements it, and a null result resets it to 0.
	 */
	private static int requestCount;
	/**
	 * Stays empty until setRegistrationId runs; the dialog's dismiss listener treats an empty
	 * value as a failed registration.
	 */
	private static String registrationId = "";
	private static ProgressDialog loading;
	/**
	 * Cached key; null or empty makes getMobileKey load it again, and notifyMobileKeyChanged
	 * clears it to force that.
	 */
	private static String mobileKey;
	

	public static void unregisterGoogle(Context ctx) {
		GCMRegistrar.unregister(ctx);
	}

	/**
	 * Both values must be non-empty, otherwise the call only logs. The request is a GET sent
	 * through get, so the caller never sees the server's response.
	 */
	public static void registerToServer(String registrationId, String mobileKey) {		
		if(StringUtils.isNullOrEmpty(mobileKey)) {
			Log.d(TAG, "mobileKey is invalid: " + mobileKey);
			return;
		}

		if (StringUtils.isNullOrEmpty(registrationId)) {
			Log.d(TAG, "regId is null or empty!");
			return;
		}
		String url = "https://server.example" + REG_URL
		+ "&mobileUnitKey=" + mobileKey + "&PN_DEVICE_ID=" + registrationId;

		get(url);
	}
	
	public static void notifyMobileKeyChanged() {
		mobileKey = null;
	}
	
	public static String getMobileKey(Context ctx) {
		// The class lock stops two threads that both find the cache empty from loading the key and
		// sending the registration twice. If registrationId is still empty, registerToServer sends
		// nothing.
		synchronized (GCMUtils.class) {
			if (StringUtils.isNullOrEmpty(mobileKey)) {
				mobileKey = CommonUtils.getInstance().getMobileKey(ctx);
				registerToServer(registrationId, mobileKey);				
			}
			
			return mobileKey;
		}
	}
	
	/**
	 * Needs a thread with a Looper, since it creates a Handler and shows UI. Any earlier dialog is
	 * dismissed first. The outcome is decided when the new dialog is dismissed, either by
	 * setRegistrationId or by the TIMEOUT handler.
	 */
	public static void executeRegistering(Context ctx) {
		Toast popup = Toast.makeText(ctx, R.string.gcm_reg_success, Toast.LENGTH_SHORT);
		
		if(loading != null) {
			loading.dismiss();
			loading = null;
		}
		
		loading = ProgressDialog.show(ctx, "", ctx.getString(R.string.please_wait));
		loading.setCancelable(false);
		loading.setOnDismissListener(new DialogInterface.OnDismissListener() {				
			@Override
			public void onDismiss(DialogInterface dialog) {
				Activity activity = null;
				// An empty id when the dialog is dismissed means registration failed or timed out.
				// The failure text replaces the success text, and use_gcm is set to false, which
				// makes validate return 3 from then on.
				if(StringUtils.isNullOrEmpty(registrationId)) {
					popup.setText(R.string.gcm_reg_unsuccess);
					
					if(ctx instanceof Activity) {
						activity = (Activity) ctx;
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor edit = prefs.edit();
					
					edit.putBoolean("use_gcm", false);
					edit.commit();
					
				}
				
				popup.show();
				
				// Reached with an activity only on failure, because activity is assigned only in
				// that branch and only when ctx is an Activity.
				if(activity != null) {
					String appVersion = CommonUtils.getInstance().getAppVersion(activity);
					try {
						// For example, version "3.1.2" gives major 3, so the parent tab host is
						// refreshed and the screen is not restarted, while "2.9" falls through to
						// the restart below. A non-numeric first part is caught and also leads to
						// the restart.
						int major = Integer.parseInt(appVersion.split("\\.")[0]);
						if (major >= 3) {
							Log.d(TAG, "Refresh all tabs from SettingsTab for " + appVersion);
							Activity a = activity.getParent();
							if(a != null && a instanceof NavBarStyleMainActivity) {
								NavBarStyleMainActivity parent = (NavBarStyleMainActivity) a;
								parent.refreshAllTabs("PreferenceActivity");
							}
							// Returns for major version 3 and above even when the parent is not a
							// NavBarStyleMainActivity, in which case nothing is refreshed.
							return;
						}
					} catch (NumberFormatException e) {
					}
					
					// The screen restarts by relaunching its own intent from the application
					// context, which is why NEW_TASK is added.
					Intent intent = activity.getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					Context aplCtx = activity.getApplicationContext();
					activity.finish();
					aplCtx.startActivity(intent);
				}
			}
		});
		
		Handler handler = new Handler();
		// If setRegistrationId has not dismissed the dialog within TIMEOUT, dismissing it here
		// runs the listener with the empty id. When the window is gone, dismiss throws
		// IllegalArgumentException and only the reference is dropped.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(loading != null) {
					try {
						loading.dismiss();
					} catch (IllegalArgumentException e) {
						Log.w(TAG, "Registration dialog window is no longer attached", e);
						loading = null;
					}
				}
				
			}
		}, TIMEOUT);
	}
	
	public static void downloadDispatchData(Context ctx) {
		Log.d(TAG, "downloadDispatchData - Enqueue downloading dispatch data ... " + requestCount);
		// Each call starts a new task; the count logged above is the value before this task's
		// onPreExecute runs.
		DownloadDispatch task = new DownloadDispatch(ctx);
		task.execute();
	}

	/**
	 * The request runs on a new thread so it does not block the caller. The response is only
	 * logged, and any exception is printed and swallowed.
	 */
	private static void get(final String reqUrl) {
		new Thread(new Runnable() {

			public void run() {
				try {
					HttpConnUtil util = new HttpConnUtil(reqUrl, HttpConnUtil.METHOD.GET);
					util.excecute();

					Log.d(TAG, util.getReponseCode() + ":" + util.getOuputStr());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	/**
	 * Builds a notification from a custom layout, opens it on a target chosen from the running
	 * tasks, and picks its id and flags by whether every expected record was downloaded.
	 */
	private static void generateNotification(Context context, String message) {
		String title = context.getString(R.string.app_name);			
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification;
		String channelId = context.getPackageName() + "ChannelId";
		String channelName = context.getPackageName() + "ChannelName";

		BitmapFactory.decodeResource(context.getResources(),
				R.drawable.notification_icon);
		RemoteViews contentView;
		// On Android 12 (S) and later a separate layout is used, and the builder below sets only
		// the custom view, with no title or text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification_custom2);
		}else {
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
		}
		contentView.setTextViewText(com.obvovan.sdk.lmprinter.R.id.title, title);
		contentView.setTextViewText(com.obvovan.sdk.lmprinter.R.id.message, message);
		// From Android 8 (O) a channel is required; its id and name come from the package name, so
		// every call uses the same channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				notification = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.notification_icon)
						.setCustomContentView(contentView).build();
			}else {
				notification = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(title).setCustomContentView(contentView)
						.setContentText(message).build();
			}

			notificationManager.createNotificationChannel(notificationChannel);
		}else {
			notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_icon)
					.setContentTitle(title).setCustomContentView(contentView)
					.setContentText(message).build();
		}
		notification.when = System.currentTimeMillis();
		notification.tickerText = message;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Intent notificationIntent = new Intent(context, StartUpSignUpActivity.class);
		
		boolean flag = false;
		// On O and later, up to 10 running tasks are scanned. If a task of this app has
		// NavBarStyleMainActivity or FormEntryHSActivity on top, a tap opens that activity instead
		// of StartUpSignUpActivity. A later match overrides an earlier one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			List<ActivityManager.RunningTaskInfo> rl = activityManager.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo runningTaskInfo : rl) {
				Log.i(TAG, "generateNotification numActivities:" + runningTaskInfo.numActivities + ", baseActivity:" + runningTaskInfo.baseActivity.getPackageName() + ", topActivity:" + runningTaskInfo.topActivity.getClassName());
				if(runningTaskInfo.baseActivity.getPackageName().equals(context.getPackageName()) && runningTaskInfo.topActivity.getClassName().contains("NavBarStyleMainActivity")){
					flag = true;
					notificationIntent = new Intent(context, NavBarStyleMainActivity.class);
				} else if (runningTaskInfo.baseActivity.getPackageName().equals(context.getPackageName()) && runningTaskInfo.topActivity.getClassName().contains("FormEntryHSActivity")) {
					flag = true;
					notificationIntent = new Intent(context, FormEntryHSActivity.class);
				}
			}
		}
		if (flag) {
			Log.i(TAG, "generateNotification notificationIntent:" + notificationIntent.getComponent().getClassName());
		}
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// With SINGLE_TOP, an instance already at the top of its task receives the intent instead
		// of a new one being created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		notification.contentIntent = intent;
		notification.defaults = Notification.DEFAULT_ALL;
		
		int id = notificationId;
		// For example, 3 of 5 downloaded posts under UNCLEAR_NOTI_ID with NO_CLEAR and sets
		// bFailed, replacing any earlier such notice. 5 of 5 posts an auto-cancelling notice under
		// the next notificationId and clears bFailed.
		if(downloadedCount < totalDownloads) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
			id = UNCLEAR_NOTI_ID;
			bFailed = true;
		} else {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationId++;
			bFailed = false;
		}
		
		notificationManager.notify(id, notification);
	}
	
	public static int getDownloadTimes() {
		return requestCount;
	}
	
	public static String getDownloadingStatus() {
		// Empty when no records are expected, otherwise "downloaded/total", for example "3/5".
		return (totalDownloads == 0 )? "" :  (downloadedCount + "/" + totalDownloads);
	}
	
	public static void addDownloadedTotal(int count) {
		// Sets the total to the downloaded count plus count rather than adding to the old total:
		// with 4 downloaded and count 6 the total becomes 10, whatever it was before.
		totalDownloads = downloadedCount + count;
		Log.d(TAG, "Adding more "+ count +" records to download queue. Totals : " + totalDownloads);
	}

	/**
	 * Returns "" whenever validate is non-zero; otherwise returns the stored id, which may itself
	 * still be empty.
	 */
	public static String getRegistrationId(Context context) {
		int rc = validate(context);
		if (rc == 1) {
			Log.w(TAG, "GCM is not available now! Make sure your sdk version is greater or equal to 8."); 
			return "";
		} else if(rc == 2) {
			Log.w(TAG, "Please check your application context! It's null now!!!");
			return "";
		} else if (rc == 3) {
			Log.w(TAG, "You don't allow use GCM now, please change app settings!");
			return "";
		}
		
		return registrationId;
	}

	/**
	 * Checks run in this order: 1 means GCM is off in Config, 2 means a null context, 3 means the
	 * use_gcm preference is false (true when unset), and 0 means usable.
	 */
	public static int validate(Context context) {
		if(!Config.isGCMAvailable()) {
			return 1;
		}
		
		if(context == null) {
			return 2;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean gcm = prefs.getBoolean("use_gcm", true);
		if(!gcm) {
			return 3;
		}
		
		return 0;
	}

	public static void setRegistrationId(String id) {
		// The id is stored before the dialog is dismissed because the dismiss listener reads
		// registrationId to decide between success and failure.
		registrationId = id;	
		if(loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	public static boolean isNeededReDownload() {
		return bFailed;
	}

	private static class DownloadDispatch extends AsyncTask<Void, Void, Integer> {
		private Context ctx;
		/**
		 * 1-based place of this task among the tasks pending when it started; used only in log
		 * lines.
		 */
		private int position;
		
		public DownloadDispatch(Context ctx) {
			this.ctx = ctx;
			CommonUtils.setGlobalContext(ctx);
		}
		
		protected void onPreExecute() {
			// When no other task is pending, the expected total is reset before this task is
			// counted.
			if(requestCount == 0) {
				totalDownloads = 0;
			}
			
			requestCount ++;
			position = requestCount;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Every task locks on the same PROJECT_ID string, so the background parts run one at a
			// time.
			synchronized (PROJECT_ID) {
				// Downloads only while more tasks are pending than records are expected, otherwise
				// it yields 0. For example, requestCount 2 with totalDownloads 0 downloads, but
				// requestCount 2 after addDownloadedTotal raised the total to 5 skips.
				if(requestCount > totalDownloads) {
					Log.d(TAG, "doInBackground - Downloading data at execution of " + position);
					int result;
					if(CommonUtils.getInstance().isImmediatelyDownloadDispatch(ctx)) {
						result =  CommonUtils.getInstance().downloadDispatchData();
					} else {
						result = CommonUtils.getInstance().downloadDispatchEntries(this.getClass().getName(), null);
					}
					// Shared static value; each task that downloads overwrites it, so
					// onPostExecute sees the latest recall result.
					recalledCount = CommonUtils.getInstance().downloadRecallDispatchData();
					Log.d(TAG, "doInBackground - Downloading recalledCount: " + recalledCount);
					return result;
				}
			
				Log.d(TAG, "doInBackground - Skip downloading at execution " + position);
				return 0;
			}
		}
		
		protected void onPostExecute(Integer result) {
			// The decrement comes first, so the task that brings the count to 0 runs the final
			// summary below. A null result resets the count and skips the bookkeeping.
			requestCount --;

			Log.d(TAG, "onPostExecute - Finish downloading at " + position);
			if(result == null) {
				requestCount = 0;
				return;
			}
			downloadedCount += result;
			
			if (downloadedCount > 0 || recalledCount > 0) {
				Intent intent = new  Intent("com.renvorio.doforms.android.services.displayevent");
				// The cumulative download count is sent when positive, otherwise the recall count;
				// for example, 0 downloaded and 2 recalled sends 2.
				intent.putExtra("count", downloadedCount > 0? downloadedCount : recalledCount);
				ctx.sendBroadcast(intent);		
				
				if(recalledCount > 0) {
					if(!CommonUtils.getInstance().isdoFormsActive(ctx)) {
						CommonUtils.getInstance().showAcknowlegdeMessage(ctx);
					}
				}
			}
			
			// Only the last pending task notifies, and only when records were expected; the
			// counters are then zeroed so the next batch starts fresh.
			if (requestCount == 0) { //Execute last task				
				String dstatus = GCMUtils.getDownloadingStatus();
				Log.d(TAG, "Dispatch download finish: " + dstatus);
				if(totalDownloads != 0) {
					GCMUtils.generateNotification(ctx, ctx.getString(R.string.dispatch_successfully2, dstatus));
				}

				downloadedCount = totalDownloads = 0;
			}
		}
		
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "DownloadDispatch onCancelled");
		}
	}
}
