/*
 * Uploads device log archives on a repeating delay and then sends a status ping to a settings
 * server. On creation the delay, in hours, is read from the server, falling back to the value
 * saved in shared preferences, and converted to milliseconds. Each start schedules one delayed
 * mainTask, which zips and uploads two logs through SendSupportLogTask. Each upload's completion
 * callback calls sendHeartBeat. sendingFlag is the shared state that stops rounds from overlapping
 * and lets sendHeartBeat schedule the next run only once, so the timer works as a chain of
 * one-shot schedules.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.obvovan.sdk.lmprinter.R;
import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ZipFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class BayadaHeartBeatService extends Service {
	private static final String TAG = "BayadaHeartBeatService";
	public final static String BAYADA_HEARTBEAT_PREFS_NAME = "BAYADA_HEARTBEAT";
	/**
	 * Shared by all instances: onCreate replaces it, and onDestroy cancels and nulls it, after
	 * which startTimer does nothing.
	 */
	private static Timer timer = new Timer();
	
	/**
	 * Delay in milliseconds, taken from getHeartBeat's hour count; zero or a negative value means
	 * nothing is scheduled.
	 */
	public  int TIMER_PERIOD = 0;
	/**
	 * Set when a round begins and cleared by the first sendHeartBeat call of that round.
	 */
	boolean sendingFlag = false;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		timer = new Timer();
		
		// The period is fixed for the life of this instance; a new server value is read only on
		// the next onCreate.
		TIMER_PERIOD = getHeartBeat();
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		
		// Each start call adds another one-shot schedule to the same timer.
		startTimer();
		
	}

	private void startTimer() {

		if(timer != null && TIMER_PERIOD > 0){
			Log.d(TAG, "startTimer TIMER_PERIOD (hour): " + TIMER_PERIOD );
			// This runs once; it repeats only because mainTask or sendHeartBeat call startTimer
			// again.
			timer.schedule(new mainTask(), TIMER_PERIOD);
		}

	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		sendingFlag = false;
	}
	

	private class mainTask extends TimerTask {
		@Override
		public void run() {
			boolean bSendLogSucc = true; 
			try {

				Log.e(TAG, "Service Task runs: ");
				
				// Skips the round if one is already in flight, if the app is not active or if the
				// user is logged out.
				if(!sendingFlag
						&& CommonUtils.getInstance().isdoFormsActive(BayadaHeartBeatService.this)
						&& !CommonUtils.getInstance().isLogout(BayadaHeartBeatService.this)){
					
					sendingFlag = true;
					
					// Only the support log result is checked; the action log's return value is
					// ignored.
					bSendLogSucc = sendSupportLog();
					sendBayadaActionLog();
				}
			
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "Service Task bSendLogSucc: " + bSendLogSucc);
			// A false result means the support upload never started, so no callback will arrive;
			// the heartbeat is sent here with blank log fields, and because the flag is already
			// set, sendHeartBeat schedules the next run.
			if(!bSendLogSucc){
				String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
				sendHeartBeat(timeDate, " ", " ");
			}else{
				// The flag is still false only when the round was skipped for an inactive or
				// logged-out app, or an exception came before it was set; a round already in
				// flight leaves rescheduling to its callback.
				if (!sendingFlag) {
					startTimer();
				}
			}
			
		}     
	}
	
	/**
	 * Returns true as soon as the upload task has been started, not when it ends; any exception
	 * while zipping or setting up gives false.
	 */
	private boolean sendSupportLog(){
		boolean bSendLogOK = false;
		try{
			String errorPath = GlobalConstants.APP_PATH + "error.txt";
			String logcatPath = GlobalConstants.LOGCAT_PATH + getString(R.string.app_name) + "_logcat.log";
			final String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			// The timestamp in the name gives each round a distinct archive, and the same time is
			// passed to the heartbeat.
			final String zipFile = GlobalConstants.LOGCAT_PATH + "copy_of_" + getString(R.string.app_name) + "_logcat_" + timeDate+ ".zip";
			final String[] filesToUpload = {zipFile};
			
			ZipFileUtils zf = ZipFileUtils.getInstance();
			String[] files = {logcatPath, errorPath};
			
			zf.zip(files, zipFile);
			
			SendSupportLogTask sstask = new SendSupportLogTask();
			sstask.setUploadServer("https://support-logs.example/submissionlog");
			sstask.setApproxDateTime(new Date());
			
			String caregiverID = CommonUtils.getInstance().getCaregiverID(BayadaHeartBeatService.this);
			String imeiOrMac  = CommonUtils.getInstance().getIMEIOrMACFForBayadaAccount(this);
			String encodedCode = "-1";
			// Without a device identifier the account code stays "-1".
			if(imeiOrMac != null && ! imeiOrMac.equals("")) {
				encodedCode = CommonUtils.getInstance().getEncodedBayadaAccount(this, imeiOrMac); 
			}
			sstask.setDescription("Heartbeat, " + encodedCode + ", "  + caregiverID);
			sstask.setContactEmail("");
			sstask.setLogType(SendSupportLogTask.LOG_TYPE_HEART_BEAT);
			sstask.setActivity(BayadaHeartBeatService.this);
			sstask.setSendSupportLogListener(new SendSupportLogListener() {
				
				@Override
				public void sendComplete(ArrayList<String> urlList) {
					
					String logID = " ";
					
					// Index 1 of the returned list is used as the log ID; with fewer than two
					// entries a single space is sent instead.
					if(urlList.size() > 1){
						logID = urlList.get(1);
					}
					
					Log.i(TAG, "sendSupportLog logID:" + logID);
					
					// The completion callback passes this round's timestamp and archive path on to
					// the heartbeat.
					sendHeartBeat(timeDate, logID, zipFile);
				}
			});			
			sstask.execute(filesToUpload);
			bSendLogOK = true;
			
			Log.i(TAG, "sendSupportLog zipFile:" + zipFile);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return bSendLogOK;
	
	}
	
	/**
	 * Same flow as sendSupportLog, but only the action log is zipped.
	 */
	private boolean sendBayadaActionLog(){
		boolean bSendLogOK = false;
		try{
			String logcatPath = GlobalConstants.LOGCAT_PATH + getString(R.string.app_name) + "_action_logcat.log";
			
			final String timeDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			final String zipFile = GlobalConstants.LOGCAT_PATH + "copy_of_" + getString(R.string.app_name) + "_action_logcat_" + timeDate+ ".zip";
			final String[] filesToUpload = {zipFile};
			
			ZipFileUtils zf = ZipFileUtils.getInstance();
			String[] files = {logcatPath};
			zf.zip(files, zipFile);
			
			SendSupportLogTask sstask = new SendSupportLogTask();
			sstask.setUploadServer("https://support-logs.example/submissionlog");
			sstask.setApproxDateTime(new Date());
			
			String caregiverID = CommonUtils.getInstance().getCaregiverID(BayadaHeartBeatService.this);
			String imeiOrMac  = CommonUtils.getInstance().getIMEIOrMACFForBayadaAccount(this);
			String encodedCode = "-1";
			if(imeiOrMac != null && ! imeiOrMac.equals("")) {
				encodedCode = CommonUtils.getInstance().getEncodedBayadaAccount(this, imeiOrMac); 
			}
			sstask.setDescription("Heartbeat, " + encodedCode + ", "  + caregiverID);
			sstask.setContactEmail("");
			sstask.setLogType(SendSupportLogTask.LOG_TYPE_HEART_BEAT);
			sstask.setActivity(BayadaHeartBeatService.this);
			sstask.setSendSupportLogListener(new SendSupportLogListener() {
				
				@Override
				public void sendComplete(ArrayList<String> urlList) {
					
					String logID = " ";
					
					if(urlList.size() > 1){
						logID = urlList.get(1);
					}
					
					Log.i(TAG, "sendBayadaActionLog logID:" + logID);
					
					// Both uploads call sendHeartBeat, so one round can send two heartbeats; only
					// the first one finds the flag set and reschedules.
					sendHeartBeat(timeDate, logID, zipFile);
				}
			});			
			sstask.execute(filesToUpload);
			bSendLogOK = true;
			
			Log.i(TAG, "sendBayadaActionLog zipFile:" + zipFile);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return bSendLogOK;
	
	}
	
	/**
	 * Sends the account code, caregiver ID, time, and Base64 log ID and log name as URL path
	 * segments, and saves the reply to a report file; it ends the round whether the ping succeeds
	 * or fails.
	 */
	private void sendHeartBeat(String timeDate, String logID, String logName){
		Log.d(TAG, "sendHeartBeat");
		
		try{					

			FileUtils.createFolder(GlobalConstants.REPORT_PATH);
			String filePath = GlobalConstants.REPORT_PATH + "sendhearbeat.xml";
			File file = new File(filePath);
			// Removes the previous reply before a new download goes to the same path.
			if ( file.exists())
				file.delete();

			String caregiverID = CommonUtils.getInstance().getCaregiverID(BayadaHeartBeatService.this);
			String imeiOrMac  = CommonUtils.getInstance().getIMEIOrMACFForBayadaAccount(this);
			String encodedCode = "-1";
			if(imeiOrMac != null && ! imeiOrMac.equals("")) {
				encodedCode = CommonUtils.getInstance().getEncodedBayadaAccount(this, imeiOrMac); 
			}
			
			Log.d(TAG, "sendHeartBeat  caregiverID:" + caregiverID + ", ImeiOrMac:" + encodedCode
					+ ", timeDate:" + timeDate
					+ ", logID:" + logID
					+ ", logName:" + logName
					);
			
			// Base64.DEFAULT wraps long output and ends with a newline; stripping "\n" keeps each
			// segment on one line, e.g. the blank " " becomes "IA==".
			String url = "http://device-settings.example/api/DeviceSettingApi/DeviceHeartbeat2/" + 
					encodedCode + "/" + caregiverID 
					+ "/" + timeDate
					+ "/" + Base64.encodeToString(logID.getBytes(), Base64.DEFAULT).replace("\n", "")
					+ "/" + Base64.encodeToString(logName.getBytes(), Base64.DEFAULT).replace("\n", "");
			
			
			Log.i(TAG, "sendHeartBeat url:" + url);

			boolean ret = CommonUtils.getInstance().downloadFileToTemp(url, filePath, null);
			
			Log.i(TAG, "sendHeartBeat ret:" + ret);
			

		} catch (Exception e) {
			Log.e(TAG, "sendHeartBeat error :");
			e.printStackTrace();	
		}
		// Sits outside the try, so a failed ping still resumes the schedule.
		if (sendingFlag) {
			sendingFlag = false;
			startTimer();
		}
		Log.e(TAG, "Service Task done: ");
	
	} 
	
	/**
	 * Stores the raw string under a key equal to the preferences name; commit writes it
	 * synchronously.
	 */
	public void setHeartBeat(String heartbeatValue){
		SharedPreferences preference = this.getSharedPreferences(BAYADA_HEARTBEAT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preference.edit();
		prefEditor.putString(BAYADA_HEARTBEAT_PREFS_NAME, heartbeatValue);
		prefEditor.commit();
		
	}
	
	/**
	 * Returns the period in milliseconds; the server value wins, and the saved value is used when
	 * the download or parse fails.
	 */
	public int getHeartBeat(){
		SharedPreferences preference = this.getSharedPreferences(BAYADA_HEARTBEAT_PREFS_NAME, Context.MODE_PRIVATE);
		String heartBeatStr = preference.getString(BAYADA_HEARTBEAT_PREFS_NAME, "");
		
		String url = "http://device-settings.example/api/DeviceSettingApi";

		Log.i(TAG, "getHeartBeat url:" + url);
		
		try{					

			FileUtils.createFolder(GlobalConstants.REPORT_PATH);
			String filePath = GlobalConstants.REPORT_PATH + "hearbeat.xml";
			File file = new File(filePath);
			// Deletes the old reply so only this download's data is parsed.
			if ( file.exists())
				file.delete();

			boolean ret = CommonUtils.getInstance().downloadFileToTemp(url, filePath, null);
			
			if(ret){
				try{
					file = new File(filePath);
					FileInputStream fIn = new FileInputStream(file);

					String textJson;
					StringBuffer buffer = new StringBuffer("");
					byte[] buff = new byte[1024];     
					int byteReader;
					while ((byteReader = fIn.read(buff)) != -1) {
						buffer.append(new String(buff, 0, byteReader));
					}
					textJson = buffer.toString();
					
					Log.i(TAG, "getHeartBeat textJson:" + textJson);
					// The reply is expected to be a JSON array; wrapping it under key "aaa" lets
					// JSONObject parse it and getJSONArray take it out. A non-array reply throws,
					// is caught below, and the saved value is kept.
					String  jsonStrings = "{ \"aaa\" :" + textJson +  "}";

					JSONObject oneObject = new JSONObject(jsonStrings);

					JSONArray oneObjArray = oneObject.getJSONArray("aaa");


					// Only the first element with a non-null heartbeatInterval is used, and it is
					// saved as the fallback for later calls.
					for(int i =0; i < oneObjArray.length(); i++){
						JSONObject jsonObject2 = oneObjArray.getJSONObject(i);
						if( ! jsonObject2.isNull("heartbeatInterval")){

							heartBeatStr = jsonObject2.getString("heartbeatInterval").trim();
							Log.d(TAG, "getHeartBeat heartBeatStr:" + heartBeatStr);
							setHeartBeat(heartBeatStr);
							break;
						}	

					}
				}catch(Exception e){	
					e.printStackTrace();
				}	
			}
		} catch (Exception e) {
			Log.e(TAG, "getHeartBeat acme error :");
			e.printStackTrace();	
		}
		
		Log.d(TAG, "getHeartBeat heartBeatStr:" + heartBeatStr);
		int timerPeriod = 0;
		try{
			// An empty value (none saved and no reply) or a non-numeric one gives 0, which
			// disables scheduling. Example: "2" gives 2 × 3,600,000 = 7,200,000 ms; above 596
			// hours the int product overflows.
			if(!"".equals(heartBeatStr)){
				timerPeriod = Integer.parseInt(heartBeatStr.trim());
				//hours to milliseconds
				timerPeriod = timerPeriod * 1000 * 60 * 60;
			}
		}catch(NumberFormatException ne){
			timerPeriod = 0;
		}	
		
		return timerPeriod;
	}
	
}
